package com.synomex.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * List adapter that shows its sections one after another: a header row for each section that
 * has one, then the section's items. Subclasses give sections and items under either set of
 * names (getGroupCount, getSectionCount(int), getChild, getGroupView, getChildView or
 * getSectionCount(), getSectionSize, getItemAt, getSectionView, getItemView); the two names of
 * each pair call each other, so a subclass overrides one of each pair. Item views are handed the
 * flat list position, so getItem(position) finds their item.
 */
public abstract class SectionTags extends BaseAdapter {

    /**
     * Index letters of the fast scroller; section keys are lower case.
     */
    public static final String SECTION_CHARS = "#abcdefghijklmnopqrstuvwxyz";

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SECTION = 1;

    /**
     * An adapter whose rows are grouped under section keys, which a FastScroller can index.
     */
    public interface SectionAdapter {
        ArrayList<String> getSectionKeys();

        Object[] getSections();

        int getPositionForSection(int section);
    }

    public int getGroupCount() {
        return getSectionCount();
    }

    public int getSectionCount() {
        return getGroupCount();
    }

    public int getSectionSize(int section) {
        return getSectionCount(section);
    }

    public int getSectionCount(int section) {
        return getSectionSize(section);
    }

    public Object getChild(int section, int position) {
        return getItemAt(section, position);
    }

    public Object getItemAt(int section, int position) {
        return getChild(section, position);
    }

    public View getGroupView(int section, View convertView, ViewGroup parent) {
        return getSectionView(section, convertView, parent);
    }

    public View getSectionView(int section, View convertView, ViewGroup parent) {
        return getGroupView(section, convertView, parent);
    }

    public View getChildView(int section, int position, View convertView, ViewGroup parent) {
        return getItemView(section, position, convertView, parent);
    }

    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        return getChildView(section, position, convertView, parent);
    }

    /**
     * Whether the section shows a header row.
     */
    public boolean isSectionValid(int section) {
        return true;
    }

    public boolean hasSection(int section) {
        return isSectionValid(section);
    }

    public boolean isChildSelectable(int section) {
        return true;
    }

    private int getRowCount(int section) {
        return getSectionSize(section) + (hasSection(section) ? 1 : 0);
    }

    /**
     * Flat position of the section's header, or of its first item when it has no header.
     */
    public int getSectionStartPosition(int section) {
        int position = 0;
        for (int i = 0; i < section; i++) {
            position += getRowCount(i);
        }
        return position;
    }

    /**
     * Flat position of the section's first item.
     */
    public int getSectionOffset(int section) {
        return getSectionStartPosition(section) + (hasSection(section) ? 1 : 0);
    }

    /**
     * The section that holds the flat position; positions past the end give the last section.
     */
    public int getSectionForPosition(int position) {
        int end = 0;
        int count = getGroupCount();
        for (int i = 0; i < count; i++) {
            end += getRowCount(i);
            if (position < end) {
                return i;
            }
        }
        return count - 1;
    }

    public boolean isSectionHeader(int position) {
        int section = getSectionForPosition(position);
        return hasSection(section) && position == getSectionStartPosition(section);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            count += getRowCount(i);
        }
        return count;
    }

    /**
     * The item at the flat position; header rows have none.
     */
    @Override
    public Object getItem(int position) {
        int section = getSectionForPosition(position);
        int index = position - getSectionOffset(section);
        return index < 0 ? null : getItemAt(section, index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? TYPE_SECTION : TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSectionHeader(position) && isChildSelectable(getSectionForPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        if (isSectionHeader(position)) {
            return getSectionView(section, convertView, parent);
        }
        return getItemView(section, position, convertView, parent);
    }
}
