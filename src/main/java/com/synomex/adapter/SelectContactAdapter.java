/*
 * Adapts a contacts cursor to rows inflated from select_contact_list_item, attaching a
 * ContactListAdapter2.ContactViewHolder with the profile image, name and status views as each new
 * row's tag. getItem hands out the shared cursor moved to the requested row, so it stays
 * positioned there only until the next move.
 */
package com.synomex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;

public class SelectContactAdapter extends CursorAdapter {

    private Context context;

    public SelectContactAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        this.context = context;
    }

    private void createViewHolder(View view) {
        ContactListAdapter2.ContactViewHolder holder = new ContactListAdapter2.ContactViewHolder();
        holder.profileImage = (ImageView) view.findViewById(R.id.profile_pic_img_view);
        holder.profileName = (TextView) view.findViewById(R.id.profile_name_text_view);
        holder.profileStatus = (TextView) view.findViewById(R.id.profile_status_text_view);

        view.setTag(holder);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) { }

    @Override
    public int getCount() {
        Cursor cursor = getCursor();
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        Cursor cursor = getCursor();

        // Past the last row, for example position 5 of a 5-row cursor, null is returned instead of
        // the cursor.
        if (cursor == null || position > cursor.getCount() - 1)
            return null;

        cursor.moveToPosition(position);
        return cursor;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id of 0.
        return 0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;

        // Inflates with the context stored at construction rather than the one passed in.
        LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = vi.inflate(R.layout.select_contact_list_item, parent, false);
        createViewHolder(view);
        return view;
    }
}
