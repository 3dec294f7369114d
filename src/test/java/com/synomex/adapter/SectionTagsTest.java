package com.synomex.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A sectioned list shows a header row per section, then its items, at flat positions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SectionTagsTest {

    private final List<String> keys = Arrays.asList("a", "b");
    private final List<List<String>> items = Arrays.asList(Arrays.asList("ann", "amy"), Arrays.asList("bob"));

    /** Written with the group/child names, as the favourites and search lists are. */
    private final SectionTags adapter = new SectionTags() {
        @Override
        public int getGroupCount() {
            return keys.size();
        }

        @Override
        public int getSectionCount(int section) {
            return items.get(section).size();
        }

        @Override
        public Object getChild(int section, int position) {
            return items.get(section).get(position);
        }

        @Override
        public View getGroupView(int section, View convertView, ViewGroup parent) {
            TextView view = new TextView(RuntimeEnvironment.getApplication());
            view.setText(keys.get(section).toUpperCase());
            return view;
        }

        @Override
        public View getChildView(int section, int position, View convertView, ViewGroup parent) {
            TextView view = new TextView(RuntimeEnvironment.getApplication());
            view.setText((String) getItem(position));
            return view;
        }
    };

    @Test
    public void headersAndItemsTakeFlatPositions() {
        assertEquals(5, adapter.getCount());
        assertTrue(adapter.isSectionHeader(0));
        assertFalse(adapter.isEnabled(0));
        assertNull(adapter.getItem(0));
        assertEquals("amy", adapter.getItem(2));
        assertEquals(3, adapter.getSectionStartPosition(1));
        assertEquals(1, adapter.getSectionForPosition(4));
        assertEquals("bob", adapter.getItem(4));

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add(((TextView) adapter.getView(i, null, null)).getText().toString());
        }
        assertEquals(Arrays.asList("A", "ann", "amy", "B", "bob"), shown);
    }
}
