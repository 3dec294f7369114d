package com.synomex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.synomex.fragments.GroupInfoFragment;

import java.util.ArrayList;

/**
 * List of the actions offered for a group member, one label per row.
 */
public class OptionsAdapter extends ArrayAdapter<GroupInfoFragment.OptionItem> {

    public OptionsAdapter(Context context, ArrayList<GroupInfoFragment.OptionItem> options) {
        super(context, android.R.layout.simple_list_item_1, options);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).label);
        return view;
    }
}
