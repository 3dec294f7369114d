package com.synomex.adapter;

import java.util.ArrayList;

/**
 * SectionTags under the names the group lists use: getGroupNames for the section keys,
 * getChildrenCount for a section's size, getGroupStartPosition for where a section starts and
 * sectionLetters for the index letters.
 */
public abstract class SectionAdapter extends SectionTags {

    protected String sectionLetters = SECTION_CHARS;

    /**
     * A sectioned list that names its sections by getGroupNames.
     */
    public interface SectionSource extends SectionTags.SectionAdapter {
        ArrayList<String> getGroupNames();
    }

    public abstract ArrayList<String> getGroupNames();

    public abstract int getChildrenCount(int groupPosition);

    public ArrayList<String> getSectionKeys() {
        return getGroupNames();
    }

    @Override
    public int getSectionSize(int section) {
        return getChildrenCount(section);
    }

    public int getGroupStartPosition(int groupPosition) {
        return getSectionStartPosition(groupPosition);
    }
}
