package com.synomex.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * List adapter over sections whose rows carry their own section header: each row view is made by
 * getItemView and then bindHeader shows or hides the header, which belongs to the first row of
 * each section. Subclasses tell sections and positions apart through SectionIndexer.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter implements SectionIndexer {

    protected static final String SECTIONED_BASE_ADAPTER = "SectionedBaseAdapter";

    public abstract View getItemView(int position, View convertView, ViewGroup parent);

    /**
     * headerPosition is true for the first row of a section.
     */
    protected abstract void bindHeader(View view, int position, boolean headerPosition);

    /**
     * Binds a header that stays pinned above the list for the section at position; alpha, 0 to
     * 255, fades it while the next section pushes it away.
     */
    public abstract void bindSectionHeader(View view, int position, int alpha);

    /**
     * Called after the data set changed, with the new row count.
     */
    protected abstract void onItemsChanged(int count);

    public boolean isHeaderPosition(int position) {
        return getPositionForSection(getSectionForPosition(position)) == position;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        onItemsChanged(getCount());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getItemView(position, convertView, parent);
        bindHeader(view, position, isHeaderPosition(position));
        return view;
    }
}
