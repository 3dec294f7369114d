/*
 * Lists SyncItem entries in a RecyclerView, grouped by string keys in a LinkedHashMap, so sections
 * keep insertion order. A flat adapter position is turned into a section and an offset by summing
 * section sizes. Each row shows the item's phone text and an image loaded for it, plus a header on
 * a section's first row when headers are on. A fast-scroll index built from
 * SectionTags.SECTION_CHARS jumps to the section whose key is that character. Filtering narrows
 * items by phone text against a cached copy of the map, and replaceData clears that copy.
 */
package com.synomex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.image.AsyncImageLoader;
import com.synomex.model.SyncItem;
import com.synomex.scroll.RecyclerClickHelper.ItemClickListener;
import com.synomex.utils.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PeopleAdapter extends RecyclerView.Adapter<PeopleAdapter.PersonViewHolder>
        implements Filterable, SectionTags.SectionAdapter {

    public static final String TAG = "h";

    /**
     * Sections in key order. The filter replaces this map with its results, and every position
     * lookup reads it.
     */
    Map<String,ArrayList<SyncItem>> itemsBySection = null;

    private Context context;

    private AsyncImageLoader imageLoader;

    private ItemClickListener itemListener;

    private int lastPosition = -1;

    private Filter filter;
    /**
     * Snapshot that filter runs work from; it is null until the first run and reset by
     * replaceData.
     */
    private Map<String, ArrayList<SyncItem>> filteredItems = null;
    private android.widget.Filter.FilterListener filterListener;

    /**
     * Guards replacing the data and taking the filter snapshot.
     */
    private final Object lock = new Object();

    public PeopleAdapter(Context context) {
        this.context = context;
        itemsBySection = new LinkedHashMap<>();
        imageLoader = new AsyncImageLoader(context);
    }

    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.select_people_layout_rv_adapter, parent, false);
        return new PersonViewHolder(view);

    }

    /**
     * Resolves a flat position into its section and in-section offset, then reads that item.
     */
    public Object getItem(int position) {
        return getItemInSection(getSectionForPosition(position), getPositionInSection(position));
    }

    /**
     * Section s means the s-th key in insertion order.
     */
    public Object getItemInSection(int s, int position) {
        return itemsBySection.get(getSectionKeys().get(s)).get(position);
    }

    /**
     * Builds a new key list on each call, so every lookup by section index copies the keys.
     */
    @Override
    public ArrayList<String> getSectionKeys() {
        return new ArrayList<>(itemsBySection.keySet());
    }

    /**
     * Shows the phone text, HTML-decoded, as the name and loads the picture keyed by that same
     * phone value.
     */
    protected void bindItemView(PersonViewHolder vh, int position) {

        SyncItem item = (SyncItem) getItem(position);

        vh.nameText.setText(AppUtils.fromHtml(item.getPhone()));

        imageLoader.loadImage("", item.getPhone(), vh.pictureView);

        bindHeader(vh, position, isHeaderPosition(position));

    }

    /**
     * An empty key shows the label_others string; any other key is shown capitalized.
     */
    protected void bindHeader(PersonViewHolder vh, int position, boolean headerPosition) {

        if (headerPosition) {

            vh.headerText.setVisibility(View.VISIBLE);
            String key = getSectionKeys().get(getSectionForPosition(position));
            if (AppUtils.isEmpty(key)) {
                vh.headerText.setText(context.getResources().getString(R.string.label_others));

            } else {
                vh.headerText.setText(FavouriteListAdapter.capitalize(key));

            }

        } else {
            vh.headerText.findViewById(R.id.header).setVisibility(View.GONE);
        }

    }

    //put section name on top of the layout
    public void setShowHeaders(boolean showHeaders) {
        this.showHeaders = showHeaders;
    }

    /**
     * Works only on the section stored under the empty key, which must exist. It removes the items
     * from that list in place and rebuilds the data with that single section, so any other
     * sections are dropped.
     */
    public void removeItems(ArrayList<SyncItem> items) {

        ArrayList<SyncItem> list = itemsBySection.get("");
        list.removeAll(items);

        Map<String, ArrayList<SyncItem>> itemsBySection = new LinkedHashMap<>();

        itemsBySection.put("", list);

        replaceData(itemsBySection);

    }

    /**
     * Copies the given map into the existing one and clears the filter snapshot under lock, so the
     * next filter run starts from this data.
     */
    public void replaceData(Map<String, ArrayList<SyncItem>> itemsBySection) {

        synchronized (lock) {
            this.itemsBySection.clear();

            this.itemsBySection.putAll(itemsBySection);

            filteredItems = null;
        }

        notifyDataSetChanged();

    }

    /**
     * Subtracts the start of the containing section. With sections of 2 and 3 items, position 3 is
     * in section 1, which starts at 2, giving offset 1.
     */
    protected int getPositionInSection(int position) {
        return position - getSectionStartPosition(getSectionForPosition(position));
    }

    /**
     * With sizes 2 and 3 and position 2, the total after section 0 is 2, which is not past 2.
     * Section 1 is then added for 5 and i becomes 2, so the result is 1.
     */
    protected int getSectionForPosition(int position) {

        int i = 0;
        int p = 0;

        // walk the sections until their running size passes the position
        while (p <= position && i <= getSectionCount()) {

            p += getSectionSize(i);

            i++;

        }

        return (i - 1);

    }

    public int getSectionSize(int s) {
        String key = getSectionKeys().get(s);
        return itemsBySection.get(key).size();
    }

    public int getSectionCount() {
        return getSectionKeys().size();
    }

    public void setFilterListener(android.widget.Filter.FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    public void setItemListener(ItemClickListener listener) {
        itemListener = listener;
    }

    @Override
    public Filter getFilter() {

        if (filter == null) {
            filter = new PeopleFilter();
        }
        return filter;
    }

    @Override
    public int getItemCount() {
        return getSectionStartPosition(getSectionCount());
    }

    /**
     * Sums the sizes of the sections before the given index, capped at the section count, so
     * passing the section count gives the total item count.
     */
    protected int getSectionStartPosition(int section) {

        int startItem = 0;

        for (int i = 0; i < Math.min(itemsBySection.size(), section); ++i) {
            startItem += getSectionSize(i);
        }

        return startItem;
    }

    /**
     * Index entries are the single characters of sectionChars, whether or not any section holds
     * data for them.
     */
    @Override
    public Object[] getSections() {

        String[] sections = new String[sectionChars.length()];

        for (int i = 0; i < sectionChars.length(); i++) {
            sections[i] = sectionChars.charAt(i) + "";
        }

        return sections;
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    // check if the value is valid
    public boolean isSectionValid(int s) {
        return getSectionKeys().get(s) != null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Looks for a section whose key equals the index character at s. When none matches, the list
     * jumps to position 0.
     */
    @Override
    public int getPositionForSection(int s) {

        String index = String.valueOf(sectionChars.charAt(s));

        int selected = getSectionKeys().indexOf(index);

        if (selected != -1) {
            return getSectionStartPosition(selected);
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(PersonViewHolder personViewHolder, int i) {
        bindItemView(personViewHolder, i);
    }

    /**
     * False by default; while false no row shows a header.
     */
    private boolean showHeaders;

    /**
     * A row is a header when it is the first item of its section.
     */
    protected boolean isHeaderPosition(int position) {
        if (showHeaders) {
            int s = getSectionForPosition(position);
            if (isSectionValid(s)) {
                return getSectionStartPosition(s) == position;
            }
        }
        return false;
    }

    /**
     * Public and static, so changing it alters the index of every instance.
     */
    public static String sectionChars = SectionTags.SECTION_CHARS;

    private class PeopleFilter extends android.widget.Filter {

        /**
         * The snapshot is taken once under lock and reused until replaceData clears it, so each
         * query filters the full data rather than the previous results.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults newResults = new FilterResults();

            Map<String, ArrayList<SyncItem>> snapshot;
            synchronized (lock) {
                if (filteredItems == null) {
                    filteredItems = new LinkedHashMap<>(itemsBySection);
                }
                snapshot = filteredItems;
            }

            // An empty query returns a copy of the snapshot with every section.
            if (constraint == null || constraint.length() == 0) {

                synchronized (lock) {
                    Map<String, ArrayList<SyncItem>> items = new LinkedHashMap<>(snapshot);
                    newResults.values = items;
                    newResults.count = items.size();

                }

            } else {

                String filterString = constraint.toString().toLowerCase();

                Map<String, ArrayList<SyncItem>> filteredItems = snapshot;

                final int count = filteredItems.size();

                final Map<String, ArrayList<SyncItem>> newValues = new LinkedHashMap<>(count);

                for (Map.Entry<String, ArrayList<SyncItem>> entry : filteredItems.entrySet()) {

                    ArrayList<SyncItem> array = filteredItems.get(entry.getKey());

                    // Keeps items whose phone text contains the query, ignoring case. Sections
                    // with no match get no entry, and matches keep their key and order.
                    for (SyncItem item : array) {

                        if (!TextUtils.isEmpty(item.getPhone()) && item.getPhone().toLowerCase().contains(filterString)) {

                            if (newValues.containsKey(entry.getKey())) {
                                newValues.get(entry.getKey()).add(item);
                            } else {
                                ArrayList<SyncItem> items = new ArrayList<>();
                                items.add(item);
                                newValues.put(entry.getKey(), items);
                            }

                        }

                    }

                }

                newResults.values = newValues;
                // count is the number of sections that have matches.
                newResults.count = newValues.size();

            }
            return newResults;
        }

        /**
         * filterListener is called without a null check, so setFilterListener must run before any
         * filtering.
         */
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            itemsBySection = (LinkedHashMap<String, ArrayList<SyncItem>>) filterResults.values;
            filterListener.onFilterComplete(filterResults.count);
            if (filterResults.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Click and long click report getLayoutPosition to the item listener. A long click counts as
     * handled only when a listener is set.
     */
    public class PersonViewHolder extends RecyclerView.ViewHolder {

        private TextView headerText, statusText, nameText;

        private ImageView pictureView;

        Button joinButton;


        public PersonViewHolder(final View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.header);
            nameText = (TextView) itemView.findViewById(R.id.profile_name_text_view);
            statusText = (TextView) itemView.findViewById(R.id.profile_status_text_view);
            pictureView = (ImageView) itemView.findViewById(R.id.profile_pic_img_view);
            joinButton = (Button) itemView.findViewById(R.id.joinButton);

            setupListeners(itemView);
        }

        private void setupListeners(final View itemView) {

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onItemClick(itemView, getLayoutPosition());
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemListener != null) {
                        itemListener.onItemLongClick(itemView, getLayoutPosition());
                        return true;
                    }
                    return false;
                }
            });

        }

    }

}
