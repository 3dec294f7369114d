/*
 * Shows contacts and chat messages found by a search in a RecyclerView, grouped into keyed
 * sections whose iteration order defines the flat row order. A flat position is mapped to a
 * section and an index within it by adding up section sizes in key order, and the headers and
 * fast-scroll index use the same arithmetic. setData replaces the displayed map and drops any
 * filter snapshot. ContactFilter then copies the sections on its next run, builds a filtered map
 * on the filter thread, and swaps it into `sections` when it publishes. Contact rows show name,
 * status and avatar, and message rows show a sender or group name plus text; the stored query
 * highlights matches in both.
 */
package com.synomex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.image.AsyncImageLoader;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.utils.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContactListAdapter extends RecyclerView.Adapter implements Filterable, SectionTags.SectionAdapter {
    public static final String TAG = ContactListAdapter.class.getSimpleName();
    /**
     * Letters for the fast-scroll index; getSections and getPositionForSection both read them
     * character by character.
     */
    public static String SECTION_LETTERS = SectionTags.SECTION_CHARS;
    /**
     * Guards the creation and copying of the unfiltered snapshot inside performFiltering.
     */
    private final Object filterLock = new Object();
    private Context context;
    /**
     * The map currently displayed. It starts as a LinkedHashMap, so key insertion order fixes
     * section order, and publishResults replaces it with the filtered map.
     */
    Map<String, ArrayList<Object>> sections = null;                               // Map of all list items
    /**
     * Unfiltered snapshot taken on the first filter run after setData; null means no snapshot
     * exists yet.
     */
    private Map<String, ArrayList<Object>> originalSections = null;               // Map of all list items
    private AsyncImageLoader imageLoader;
    private com.synomex.scroll.RecyclerClickHelper.ItemClickListener itemClickListener;
    /**
     * Lowercased text of the last filter constraint, written on the filter thread; while it is
     * empty, no highlighting is applied.
     */
    private String currentQuery;
    private Filter filter;
    private Filter.FilterListener filterListener;
    private boolean showHeaders;


    public ContactListAdapter(Context context) {
        this.context = context;
        this.currentQuery = "";
        this.sections = new LinkedHashMap<>();
        this.imageLoader = new AsyncImageLoader(context);
    }

    public ContactViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_global_local_search, parent, false);
        return new ContactViewHolder(itemView);
    }

    /**
     * Example with sections A (2 items) and B (3 items): position 3 maps to section 1, because 2
     * <= 3 < 5. Its offset is 3 - 2 = 1, so this returns B's second item.
     */
    public Object getItem(int position) {
        int sectionId = getSectionForPosition(position);
        return getItem(sectionId, getPositionInSection(position));
    }

    public Object getItem(int section, int position) {
        // The section index is turned into a key through getSectionKeys, so it depends on the
        // map's iteration order.
        return sections.get(getSectionKeys().get(section)).get(position);
    }

    @Override
    public ArrayList<String> getSectionKeys() {
        // Builds a new list from the key set on every call, so callers that loop over sections
        // repeat this copy.
        return new ArrayList(sections.keySet());
    }

    public void setFilterListener(Filter.FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    public void bindItem(final ContactViewHolder holder, int position) {
        Object object = getItem(position);
        if (object instanceof Contact2) {

            Contact2 contact=(Contact2)object;
            // Get data
            String profileName = AppUtils.emptyIfNull(contact.name).toString();

            // Setup views
            holder.profileName.setText(profileName);

            // The contact's own status text is used only when last-seen privacy is set or a server
            // name exists; otherwise the generic "away" label is shown.
            String statusText = contact.isLastSeenPrivacy() || contact.hasServerName() ? contact.getStatusText(context) : AppUtils.getString(R.string.label_away);
            holder.profileStatus.setText(statusText);

            imageLoader.loadImage(contact.getProfileThumbUrl(), contact.name, holder.profilePic);
            // The avatar is made visible again because a recycled holder may last have shown a
            // message row, which hides it.
            holder.profilePic.setVisibility(View.VISIBLE);
            // Search highlight
            if (!TextUtils.isEmpty(currentQuery)) {
                AppUtils.highlightMatch(currentQuery, profileName, holder.profileName);
            }
        } else if (object instanceof ChatMessage) {
            ChatMessage chatMessage = (ChatMessage) object;
            String content = AppUtils.emptyIfNull(chatMessage.getContent().getText()).toString();
            // Group chats are titled by the group found through the message's target id, and
            // one-to-one chats by the sender name.
            String profileName = chatMessage.isGroupChat() ? Group.findByGroupId(chatMessage.getTargetId()).groupName :
                    AppUtils.emptyIfNull(chatMessage.getSenderName()).toString();
            holder.profileName.setText(profileName);
            holder.profileStatus.setText(content);
            holder.profilePic.setVisibility(View.GONE);

            // Search highlight
            if (!TextUtils.isEmpty(currentQuery)) {
                // Message rows highlight the query inside the message text, while contact rows
                // highlight it in the name.
                AppUtils.highlightMatch(currentQuery, content, holder.profileStatus);
            }

        }

        // Bind the header
        bindHeader(holder, position, isHeaderPosition(position));

    }

    protected void bindHeader(ContactViewHolder holder, final int position, boolean show) {
        if (show) {
            holder.header.setVisibility(View.VISIBLE);
            String headerText = getSectionKeys().get(getSectionForPosition(position));
            // A section with an empty key gets the "others" label; any other key is capitalized
            // first.
            headerText = AppUtils.isEmpty(headerText) ? context.getResources().getString(R.string.label_others) : FavouriteListAdapter.capitalize(headerText);
            holder.header.setText(headerText);
        } else {
            holder.header.findViewById(R.id.header).setVisibility(View.GONE);
        }
    }

    public void setItemClickListener(com.synomex.scroll.RecyclerClickHelper.ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Copies the new entries into the current map instance and clears the snapshot, so the next
     * filter run snapshots this data instead of the old data.
     */
    public void setData(Map<String, ArrayList<Object>> items) {
        this.sections.clear();
        this.sections.putAll(items);
        originalSections = null;
        notifyDataSetChanged();
    }

    public void setShowHeaders(boolean showHeaders) {
        // Does not notify the adapter, so the change only appears as rows are bound again.
        this.showHeaders = showHeaders;
    }

    public int getSectionCount() {
        return getSectionKeys().size();
    }

    protected int getPositionInSection(int flatPosition) {
        final int section = getSectionForPosition(flatPosition);
        return flatPosition - getSectionStartPosition(section);
    }

    /**
     * Adds section sizes until the running total passes the position, then steps back one. With
     * sizes 2 and 3, position 2 gives totals 2 then 5, stops with id 2, and returns 1, the first
     * row of B.
     */
    protected int getSectionForPosition(int flatPosition) {
        int currentPosition = 0;
        int currentSectionId = 0;
        while (currentPosition <= flatPosition && currentSectionId <= getSectionCount()) {
            currentPosition += getSectionSize(currentSectionId);
            currentSectionId++;
        }
        return currentSectionId - 1;
    }

    @Override
    public Object[] getSections() {
        String[] sections = new String[SECTION_LETTERS.length()];
        for (int i = 0; i < SECTION_LETTERS.length(); i++) {
            sections[i] = "" + SECTION_LETTERS.charAt(i);
        }
        return sections;
    }

    public boolean hasSection(int sectionID) {
        return getSectionKeys().get(sectionID) != null;
    }

    @Override
    public int getPositionForSection(int i) {
        final String letter = String.valueOf(SECTION_LETTERS.charAt(i));
        final int section = getSectionKeys().indexOf(letter);
        if (section != -1) {
            return getSectionStartPosition(section);
        }
        return 0;
    }

    /**
     * Sums the sizes of all sections before sectionId. The bound is capped at the map size, so
     * passing the section count gives the total number of rows.
     */
    protected int getSectionStartPosition(int sectionId) {
        int sectionPosition = 0;
        for (int i = 0; i < Math.min(sections.size(), sectionId); i++) {
            sectionPosition += getSectionSize(i);
        }
        return sectionPosition;
    }


    public int getSectionSize(int sectionId) {
        String key = getSectionKeys().get(sectionId);
        return sections.get(key).size();
    }


    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ContactFilter();
        }
        return filter;
    }


    @Override
    public int getItemCount() {
        return getSectionStartPosition(getSectionCount());
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so it changes whenever the rows shift.
        return position;
    }


    /**
     * A row is a header row only when headers are enabled and it is the first row of its section;
     * with sizes 2 and 3, that means rows 0 and 2.
     */
    protected boolean isHeaderPosition(int i) {
        if (!showHeaders) {
            return false;
        }
        int section = getSectionForPosition(i);
        return hasSection(section) && getSectionStartPosition(section) == i;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
        bindItem(contactViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        private TextView header;
        private TextView profileName;
        private TextView profileStatus;
        private ImageView profilePic;

        public ContactViewHolder(View itemView) {
            super(itemView);
            // Setup views
            this.header = (TextView) itemView.findViewById(R.id.header);
            this.profileName = (TextView) itemView.findViewById(R.id.profile_name_text_view);
            this.profileStatus = (TextView) itemView.findViewById(R.id.profile_status_text_view);
            this.profilePic = (ImageView) itemView.findViewById(R.id.profile_pic_img_view);
            // Setup click handlers
            bindClick(profilePic);
            bindLongClick(itemView);
        }

        private void bindClick(final View target) {
            target.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // getLayoutPosition gives the row as currently laid out; the listener can
                        // pass it to getItem to find the tapped object.
                        itemClickListener.onPhotoClick(target, getLayoutPosition());
                    }
                }
            });
        }

        private void bindLongClick(final View target) {
            // Despite the method's name, this also installs the plain click handler for the row.
            target.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(target, getLayoutPosition());
                    }
                }

            });
            target.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemLongClick(target, getLayoutPosition());
                        // The long press is consumed only when a listener is set; otherwise
                        // returning false lets the system handle it.
                        return true;
                    }
                    return false;
                }
            });

        }

    }

    /**
     * Filters this adapter to find chats & contacts that match a query.
     *
     * Note: this only checks contact names and message text for matches.
     */
    private class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {


            FilterResults results = new Filter.FilterResults();
            // Stored lowercased so that bindItem can highlight matches later, after results are
            // published.
            currentQuery = constraint == null ? "" : constraint.toString().toLowerCase();
            // Create the list if it doesn't exist
            if (originalSections == null) {
                synchronized (filterLock) {
                    // new LinkedHashMap copies only the entries, so the snapshot shares the same
                    // item lists with `sections`.
                    originalSections = new LinkedHashMap<>(sections);
                }
            }

            // Search empty list
            if (constraint == null || constraint.length() == 0) {
                synchronized (filterLock) {
                    // An empty query restores a copy of the full snapshot. The count is the number
                    // of sections, not the number of items.
                    Map<String, ArrayList<Object>> filteredSections = new LinkedHashMap<>(originalSections);
                    results.values = filteredSections;
                    results.count = filteredSections.size();
                }

            }else {
                // Matching is a case-insensitive substring test; both sides are lowercased with
                // the default locale.
                String searchText = constraint.toString().toLowerCase();

                final Map<String, ArrayList<Object>> values = originalSections;
                final int count = values.size();
                // Lists are built fresh for each matching section, so sections with no matches are
                // left out and their headers disappear.
                final Map<String, ArrayList<Object>> newValues = new LinkedHashMap<>(count);

                for (Map.Entry<String, ArrayList<Object>> entryTypeSection : values.entrySet()) {
                    for (Object entryTypeObject : values.get(entryTypeSection.getKey())) {

                        if (entryTypeObject instanceof Contact2) {
                            Contact2 contact = (Contact2) entryTypeObject;
                            // Contacts are matched only on a non-empty name.
                            if (!TextUtils.isEmpty(contact.getName()) && contact.getName().toLowerCase().contains(searchText)) {
                                if (newValues.containsKey(entryTypeSection.getKey())) {
                                    newValues.get(entryTypeSection.getKey()).add(contact);
                                } else {
                                    ArrayList<Object> contactNewArray = new ArrayList<>();
                                    contactNewArray.add(contact);
                                    newValues.put(entryTypeSection.getKey(), contactNewArray);
                                }
                            }
                        }

                        if (entryTypeObject instanceof ChatMessage) {
                            ChatMessage message = (ChatMessage) entryTypeObject;
                            String content = AppUtils.emptyIfNull(message.getContent().getText()).toString();
                            // Messages are matched only on non-empty text content.
                            if (!TextUtils.isEmpty(content) && content.toLowerCase().contains(searchText)) {
                                if (newValues.containsKey(entryTypeSection.getKey())){
                                newValues.get(entryTypeSection.getKey()).add(message);
                            }else {
                                ArrayList<Object> itemNewArray = new ArrayList<>();
                                itemNewArray.add(message);
                                newValues.put(entryTypeSection.getKey(), itemNewArray);
                            }
                            }
                        }
                    }
                }
                results.values = newValues;
                // The count is the number of sections that contain at least one match.
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            // Runs on the UI thread and replaces the displayed map with the filter result.
            sections = (LinkedHashMap) filterResults.values;
            // The listener receives the section count from performFiltering, not an item count.
            filterListener.onFilterComplete(filterResults.count);
            int size=filterResults.count;
            notifyDataSetChanged();
        }
    }


}
