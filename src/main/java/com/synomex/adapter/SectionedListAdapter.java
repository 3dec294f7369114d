/*
 * Shows search data in named sections, using a header row for each section key and child rows
 * typed by each item's class. The sections map keeps insertion order, and getSectionKeys turns its
 * keys into the group positions. SectionFilter saves a snapshot of the sections the first time it
 * runs. It then searches only the section picked by the filter text and replaces the sections map
 * with the result. setSections copies in new data and clears the snapshot, under the same lock
 * that the filter uses.
 */
package com.synomex.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.model.Contact;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.model.KeyValue;
import com.synomex.service.SearchService;
import com.synomex.utils.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedListAdapter extends SectionTags implements Filterable {

    private Context context;
    /**
     * A LinkedHashMap keeps the sections in the order they were added, which is the order the
     * groups appear in. publishResults can replace this map with the filter's result map.
     */
    public Map<String, ArrayList<Object>> sections = new LinkedHashMap<String, ArrayList<Object>>();
    private com.synomex.image.AsyncImageLoader imageLoader;
    private Filter filter;

    public SectionedListAdapter(Context mContext) {
        context = mContext;
        imageLoader = new com.synomex.image.AsyncImageLoader(context);
    }

    /**
     * This reads charAt(0), so the string must have at least one character; getGroupView checks
     * the key before calling it.
     */
    private String capitalize(String capString) {
        StringBuilder capBuilder = new StringBuilder(capString);
        capBuilder.setCharAt(0, Character.toUpperCase(capBuilder.charAt(0)));
        return capBuilder.toString();
    }

    @Override
    public int getSectionCount(int groupPosition) {
        // Group position n is the nth key in insertion order; the size of that key's list is
        // returned.
        return sections.get(getSectionKeys().get(groupPosition)).size();

    }

    @Override
    public View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {

        String text = "";
        Object item = getItem(childPosition);
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.history_search_item_layout, parent, false);

        }
        TextView titleTextView = (TextView) rowView.findViewById(R.id.rd_header_text);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.rd_left_icon);
        ImageView rightIcon = (ImageView) rowView.findViewById(R.id.rd_right_icon);

        // Each item type sets the row's text and left image. Contact2 and Group load a thumbnail
        // and hide the right icon. Contact and KeyValue show a history icon and the right icon.
        if (item instanceof Contact2) {
            Contact2 contact = (Contact2) item;
            text = contact.getName();
            imageLoader.loadImage(contact.getProfileThumbUrl(), contact.name, imageView);
            rightIcon.setVisibility(View.GONE);
        } else if (item instanceof Contact) {
            Contact contact = (Contact) item;
            text = contact.getUserId();
            imageView.setImageResource(R.drawable.ic_history_black_24dp);
            rightIcon.setVisibility(View.VISIBLE);
        } else if (item instanceof Group) {
            Group group = (Group) item;
            text = group.groupName;
            imageLoader.loadImage(group.profileThumbUrl, group.groupName, imageView);
            rightIcon.setVisibility(View.GONE);
        } else if (item instanceof KeyValue) {
            KeyValue contact = (KeyValue) item;
            text = contact.getLabel();
            imageView.setImageResource(R.drawable.ic_history_black_24dp);
            rightIcon.setVisibility(View.VISIBLE);
        } else {
            // An item of any other type keeps whatever text and image the recycled row had, and
            // the title is cleared below.
            rightIcon.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
        }

        // A null text becomes "" before it is set on the title.
        text = TextUtils.isEmpty(text) ? "" : text;
        titleTextView.setText(text);
        return rowView;
    }

    @Override
    public View getGroupView(int groupPosition, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.favourite_section_layout, parent, false);
        }

        TextView titleTextView = (TextView) convertView.findViewById(R.id.section_text);
        titleTextView.setAllCaps(false);
        String key = getSectionKeys().get(groupPosition);
        // A key such as "contacts" is shown as "Contacts".
        String title = AppUtils.isEmpty(key) ? "" : capitalize(key);
        titleTextView.setText(title);
        return convertView;
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String key = getSectionKeys().get(groupPosition);
        return sections.get(key).get(childPosition);
    }

    public void setSections(Map<String, ArrayList<Object>> sections) {
        // Holding the lock keeps a running filter from taking a snapshot of a half-copied map.
        // Clearing originalSections makes the next filter take a new snapshot of these sections.
        synchronized (lock) {
            this.sections.clear();
            this.sections.putAll(sections);
            originalSections = null;
        }
        notifyDataSetChanged();
    }

    public ArrayList<String> getSectionKeys() {
        // A new list is built on each call, in map order, so every position lookup walks all the
        // keys.
        ArrayList<String> nums = new ArrayList<String>();
        for (String key : sections.keySet()) {
            nums.add(key);
        }
        return nums;
    }

    @Override
    public boolean isChildSelectable(int groupPosition) {
        return getSectionKeys().get(groupPosition) != null;

    }

    /**
     * Guards sections and originalSections between setSections on the caller's thread and
     * performFiltering on the filter's worker thread.
     */
    private final Object lock = new Object();

    @Override
    public Filter getFilter() {

        // A single filter instance is reused, so its snapshot lasts across searches until
        // setSections clears it.
        if (filter == null) {
            filter = new SectionFilter();
        }
        return filter;
    }


    @Override
    public int getGroupCount() {
        return getSectionKeys().size();
    }


    /**
     * Snapshot taken the first time a filter runs. setSections clears it so the next filter takes a new one.
     */
    public Map<String, ArrayList<Object>> originalSections;

    private class SectionFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // Store our original sections
            Map<String, ArrayList<Object>> snapshot;
            // The snapshot is a separate map from sections, so when publishResults later replaces
            // or clears sections, the snapshot is not affected.
            synchronized (lock) {
                if (originalSections == null) {
                    originalSections = new LinkedHashMap<String, ArrayList<Object>>(sections);
                }
                snapshot = originalSections;
            }

            // Empty filter text returns a copy of the snapshot, which brings back every section.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    Map<String, ArrayList<Object>> list = new LinkedHashMap<>(snapshot);
                    results.values = list;
                    results.count = list.size();
                }
                return results;
            }

            // The text matched against item names is the filter text in lower case with
            // stripFilterPrefix applied. The section to search comes from getFilterLabel on the
            // full lower-case text.
            String lowerCaseFilterString = SearchService.stripFilterPrefix(AppUtils.emptyIfNull(prefix.toString()).toString().toLowerCase());

            String lowerPrefix = prefix.toString().toLowerCase();

            // Only the section selected by the filter text is searched
            Map<String, ArrayList<Object>> sections = snapshot;

            // Search inside sections
            final int sectionCount = sections.size();
            Map<String, ArrayList<Object>> newSections = new LinkedHashMap<String, ArrayList<Object>>(sectionCount);

            String key = SearchService.getFilterLabel(lowerPrefix);
            // Only the section named by the key is scanned, so the result has at most that one
            // section.
            ArrayList<Object> sectionItemsList = new ArrayList<Object>(sections.get(key));
            for (Object item : sectionItemsList) {

                String fieldText = SearchService.getDisplayName(item);
                String lowerCaseValue = fieldText.toLowerCase();

                // Skip items that don't match the filter text
                if (lowerCaseValue.contains(lowerCaseFilterString)) {

                    // The first match always starts the section's list, whatever its type.
                    if (!newSections.containsKey(key)) {
                        ArrayList<Object> newList = new ArrayList<Object>();
                        newList.add(item);
                        newSections.put(key, newList);
                    } else {
                        // Other item types are capped at five per section
                        if (newSections.get(key).size() >= 5 && !(item instanceof Contact2) &&
                                !(item instanceof Group) &&
                                !(item instanceof KeyValue)) {
                            // The break ends the whole scan: once the list holds five items, the
                            // next matching item of another type stops the search, and later
                            // matching Contact2, Group or KeyValue items are dropped as well. For
                            // example, seven matching Contact items yield five.
                            break;
                        } else {
                            newSections.get(key).add(item);
                        }
                    }
                }
            }
            results.values = newSections;
            // The count is the number of sections, 0 or 1, not the number of items.
            results.count = newSections.size();
            return results;
        }

        @SuppressWarnings({"unchecked", "SuspiciousMethodCalls"})
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.count > 0) {
                // The result map replaces sections instead of being copied into it, so sections
                // and originalSections stay separate maps.
                sections = (LinkedHashMap<String, ArrayList<Object>>) results.values;
                notifyDataSetChanged();

            } else {
                // Clearing here empties only the current result map. The snapshot is kept, so an
                // empty filter text restores the full sections.
                sections.clear();
                notifyDataSetChanged();
                notifyDataSetInvalidated();
            }
        }

    }
}
