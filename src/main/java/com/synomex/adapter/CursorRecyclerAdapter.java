/*
 * Feeds a RecyclerView from a database cursor that must carry an _id column, and plugs into
 * CursorFilter through its callback methods. setCursor, called from the constructor, and
 * swapCursor attach a data-set observer and a content observer to the current cursor. dataValid is
 * set from whether a cursor is present and from those observers, and it gates getItemCount,
 * getItemId and onBindViewHolder. Subclasses fill rows in bindViewHolder after the cursor has been
 * moved to the row, and may react to content changes by overriding onContentChanged.
 */
package com.synomex.adapter;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import com.synomex.utils.LogUtils;
import com.synomex.utils.KinsisLogger;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Filterable,CursorFilter.CursorFilterCallback {
    private Cursor cursor;
    private boolean dataValid;
    private int idColumn;
    private CursorFilter filter;
    private FilterQueryProvider filterQueryProvider;
    private DataSetObserver dataSetObserver;
    private CursorContentObserver contentObserver;

    public CursorRecyclerAdapter(Cursor c){
        setCursor(c);
    }

    @Override
    public Cursor getCursor(){
        return cursor;
    }

    /**
     * Moves an open cursor to the given row and returns it; a closed or null cursor is returned
     * unmoved, and an exception from moving is logged and the cursor is still returned.
     */
    public Cursor getCursorAt(int position) {

        try {
            if (this.cursor != null){

                if (!this.cursor.isClosed()) {
                    this.cursor.moveToPosition(position);
                }
            }
            return this.cursor;
        }catch (Exception e) {
            KinsisLogger.logDebug("CursorRecyclerAdapter :: getItem :: "+e.getMessage());
            LogUtils.debug("Logging :: "+e.getMessage() + " :: "+ this.cursor.getCount() + " :: "+position);
        }
        return this.cursor;
    }

    @Override
    public Cursor getFilterCursor(CharSequence constraint) {
        // Without a query provider the filter gets the current cursor back, which publishResults
        // then leaves in place.
        if (filterQueryProvider != null) {
            return filterQueryProvider.runQuery(constraint);
        }
        return cursor;
    }

    @Override
    public CharSequence convertToString(Cursor c) {
        if (c == null) {
            return "";
        } else {
            return c.toString();
        }
    }

    public abstract void bindViewHolder (VH viewHolder, Cursor cursor);

    public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider) {
        this.filterQueryProvider = filterQueryProvider;
    }

    protected void onContentChanged() {}

    @Override
    public void changeCursor(Cursor cursor) {
        // Unlike swapCursor, this closes the replaced cursor; swapCursor returns null when the
        // cursor is unchanged, so the cursor in use is not closed.
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    void setCursor(Cursor c) {
        boolean cursorPresent = c != null;
        cursor = c;
        dataValid = cursorPresent;
        // getColumnIndexOrThrow throws IllegalArgumentException when there is no _id column, so
        // every cursor given here needs one.
        idColumn = cursorPresent ? c.getColumnIndexOrThrow(BaseColumns._ID) : -1;
        // The content observer's Handler binds to the calling thread's looper, so this must run on
        // a thread that has a looper, such as the main thread.
        contentObserver = new CursorRecyclerAdapter.CursorContentObserver();
        dataSetObserver = new CursorRecyclerAdapter.CursorDataSetObserver();
        if (cursorPresent) {
            if (contentObserver != null) {
                c.registerContentObserver(contentObserver);
            }
            if (dataSetObserver != null) {
                c.registerDataSetObserver(dataSetObserver);
            }
        }
    }

    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }

        Cursor oldCursor = cursor;
        if (oldCursor != null) {
            if (contentObserver != null) {
                oldCursor.unregisterContentObserver(contentObserver);
            }
            if (dataSetObserver != null) {
                oldCursor.unregisterDataSetObserver(dataSetObserver);
            }
        }

        // Counted before the cursor is replaced so the removal range covers the old rows: with 5
        // old rows and a null new cursor, rows 0 to 4 are reported removed.
        int oldCount = getItemCount();
        this.cursor = newCursor;

        if (newCursor != null) {
            if (contentObserver != null) {
                newCursor.registerContentObserver(contentObserver);
            }
            if (dataSetObserver != null) {
                newCursor.registerDataSetObserver(dataSetObserver);
            }

            idColumn = newCursor.getColumnIndexOrThrow(BaseColumns._ID);
            dataValid = true;
            notifyDataSetChanged();
        } else {
            idColumn = -1;
            dataValid = false;

            notifyItemRangeRemoved(0, oldCount);
        }

        return oldCursor;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new CursorFilter(this);
        }
        return filter;
    }

    @Override
    public int getItemCount() {
        return dataValid && cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when the data is invalid or the position cannot be reached.
        return dataValid && cursor != null && cursor.moveToPosition(position) ? cursor.getLong(idColumn) : 0;
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        // Binding needs valid data; on success the cursor sits on the requested row when
        // bindViewHolder runs.
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (cursor != null && !cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        bindViewHolder(viewHolder,cursor);
    }

    private class CursorDataSetObserver extends DataSetObserver {

        @Override public void onChanged() {
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override public void onInvalidated() {
            // The count is taken while dataValid is still true; once the flag drops, getItemCount
            // returns 0 and no rows would be reported removed.
            int count = getItemCount();
            dataValid = false;
            notifyItemRangeRemoved(0, count);
        }
    }

    private class CursorContentObserver extends ContentObserver {

        public CursorContentObserver() {
            super(new Handler());
        }

        @Override public boolean deliverSelfNotifications() {
            return true;
        }

        @Override public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }
}
