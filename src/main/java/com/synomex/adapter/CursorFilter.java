/*
 * Runs an android Filter over a cursor-backed adapter: performFiltering asks the callback for a
 * cursor that matches the constraint, and publishResults hands that cursor back through
 * changeCursor. The callback interface is the only link to the adapter, which supplies, swaps and
 * turns cursors into strings.
 */
package com.synomex.adapter;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter {

    CursorFilterCallback callback;

    CursorFilter(CursorFilterCallback callback) {
        this.callback = callback;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return callback.convertToString((Cursor)resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // Runs on the Filter's worker thread; a null cursor becomes a zero count with null values.
        Cursor cursor = callback.getFilterCursor(constraint);

        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
        } else {
            results.count = 0;
            cursor = null;
        }
        results.values = cursor;
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = callback.getCursor();
        // Null results are ignored so the current cursor stays, and the cursor already in use is
        // never passed back to changeCursor.
        if (results.values != null && results.values != oldCursor) {
            callback.changeCursor((Cursor)results.values);
        }
    }

    interface CursorFilterCallback {
        void changeCursor(Cursor cursor);
        CharSequence convertToString(Cursor cursor);
        Cursor getFilterCursor(CharSequence constraint);
        Cursor getCursor();
    }
}
