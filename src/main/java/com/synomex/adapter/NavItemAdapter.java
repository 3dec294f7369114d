package com.synomex.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synomex.model.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the navigation drawer: each item's title with its icon (the item's type holds the
 * icon's drawable id).
 */
public class NavItemAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<MediaItem> items = new ArrayList<>();

    public NavItemAdapter(Context context, List<MediaItem> items) {
        this.context = context;
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public void setItems(ArrayList<MediaItem> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setCompoundDrawablePadding((int) (16 * context.getResources().getDisplayMetrics().density));
        }
        MediaItem item = items.get(position);
        view.setText(item.name);
        view.setCompoundDrawablesWithIntrinsicBounds(item.type > 0 ? item.type : 0, 0, 0, 0);
        return view;
    }
}
