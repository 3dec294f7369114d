/*
 * Shows a vertical list of favourite sections. Each section is a card with a title, an icon, an
 * inner grid of its items and a show-more/show-less toggle. setSections copies the sections in and
 * refreshes the list. onBindViewHolder passes each position to bindSection, which builds a new
 * SectionItemAdapter for that section's items. Whether a card is cut to four items is kept only as
 * the text of its moreText label, which isShowingMore reads. Searching goes through getFilter:
 * SectionFilter copies the current sections, matches items against the query, and on publishing
 * replaces the sections field with the result and reports the group count to the FilterListener.
 */
package com.synomex.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.CommonActivity;
import com.synomex.image.UrlImageLoader;
import com.synomex.model.TemplateGroup;
import com.synomex.model.ItemGroup;
import com.synomex.model.ListItemWrapper;
import com.synomex.model.UserProfile;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Favourite List Section Adapter
 */
public class FavouriteSectionAdapter extends RecyclerView.Adapter implements Filterable {
    public static final String TAG = "f";
    private UrlImageLoader imageLoader;
    private Context context;
    /**
     * Sections on screen; setSections refills this list in place, while
     * SectionFilter.publishResults replaces it with the filtered group list.
     */
    private ArrayList<ItemGroup> sections = new ArrayList<>();
    /**
     * Built lazily by getFilter; null means the next getFilter call takes a fresh copy of the
     * current sections.
     */
    private Filter filter;
    /**
     * Gets the group count after each filter run; publishResults calls it without a null check, so
     * it has to be set before filtering.
     */
    private Filter.FilterListener filterListener;

    public FavouriteSectionAdapter(Context context) {
        this.context = context;
        imageLoader = new UrlImageLoader(context);
    }

    /**
     * Compares the title, ignoring case, with the apps and contacts labels to pick the empty-state
     * message; a null title or any other title gives an empty string.
     */
    private String getEmptyText(String sectionTitle) {
        if (sectionTitle == null) return "";
        String text = "";
        String appLabel = context.getResources().getString(R.string.label_apps);
        if (sectionTitle.equalsIgnoreCase(appLabel)) {
            text = context.getResources().getString(R.string.no_apps);
        } else if (sectionTitle.equalsIgnoreCase(context.getResources().getString(R.string.contacts))) {
            text = context.getResources().getString(R.string.no_favourite);
        }
        return text;
    }

    private void bindIcon(SectionHolder holder, ItemGroup item) {
        // The priority field is used as a drawable resource id: the settings button is hidden when
        // it is the white star icon and shown otherwise.
        holder.settingsButton.setVisibility(item.getPriority()==R.drawable.ic_star_white_24dp ? View.GONE : View.VISIBLE);

        // With no key the icon comes from resources, and priority -1 selects the placeholder
        // image; with a key the image loader fetches it by key, passing the title along.
        if (TextUtils.isEmpty(item.getKey())) {
            if (item.getPriority() == -1)
                holder.titleIcon.setImageResource(R.drawable.in_empty_img);
            else
                holder.titleIcon.setImageResource(item.getPriority());
        } else {
            imageLoader.displayImage(item.getKey(), item.getTitle(), holder.titleIcon);
        }
    }

    private void setupGrid(final SectionHolder holder, int spanCount) {
        // The grid's height changes as the section expands or collapses, so its size is not fixed;
        // nested scrolling is off so the inner grid moves with the outer list.
        holder.recyclerView.setHasFixedSize(false);
        holder.recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
        holder.recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public int getItemCount() {
        if (sections != null) return sections.size();
        else {
            return 0;
        }
    }

    /**
     * Rebinds one card from scratch: a new item adapter, then grid shape, empty state, toggle text
     * and both click listeners. The adapter's first cut to four follows the label the holder shows
     * at that moment.
     */
    @SuppressWarnings("unchecked")
    public void bindSection(final SectionHolder holder, final int sectionIndex) {
        final ItemGroup section = sections.get(sectionIndex);

        String sectionTitle = section.getTitle();
        final ArrayList items = section.getItems();

        holder.titleText.setText(sectionTitle);
        bindIcon(holder, section);

        SectionItemAdapter adapter = new SectionItemAdapter(context);
        adapter.setItems(items, isShowingMore(holder));

        boolean showGrouped = isIntegrationList(items);
        // Integration lists, whose first item is a TemplateGroup, get one full-width column.
        // Everything else gets a four-column grid, so a list cut to four fills exactly one row.
        setupGrid(holder, showGrouped ? 1 : 4);

        // A null or empty item list shows the no-favourite card and hides the grid.
        boolean hasItems = items != null && !items.isEmpty();
        holder.noFavouriteCard.setVisibility(hasItems ? View.GONE : View.VISIBLE);
        holder.recyclerView.setVisibility(hasItems ? View.VISIBLE : View.GONE);

        holder.emptyText.setText(getEmptyText(sectionTitle));

        holder.recyclerView.setAdapter(adapter);
        // Four or fewer items need no cutting, so the toggle is hidden; INVISIBLE keeps its space.
        holder.moreText.setVisibility(items.size() <= 4 ? View.INVISIBLE : View.VISIBLE);
        // The label follows the adapter's count: ten items cut to four give 4 and "show more", and
        // all ten shown give 10 and "show less".
        holder.moreText.setText(holder.recyclerView.getAdapter().getItemCount() <= 4 ? R.string.label_show_more : R.string.label_show_less);

        holder.moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.trackAction(TAG + ",onClick(), " + holder.moreText.getText().toString());
                // isExpand is true while the label says "show more", meaning the list is cut. The
                // label flips, and setExpanded(!isExpand) then shows the full list, or cuts it
                // back to the first four.
                boolean isExpand = isShowingMore(holder);
                int textId = isExpand ? R.string.label_show_less : R.string.label_show_more;
                holder.moreText.setText(textId);

                ((SectionItemAdapter) holder.recyclerView.getAdapter()).setExpanded(!isExpand);
            }
        });

        holder.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.trackAction(TAG + ",onClick(), Apps Setting");
                // Requires a non-empty list whose first item is a TemplateGroup, and a context
                // that is an Activity; otherwise get(0) or the casts throw.
                TemplateGroup conversation = (TemplateGroup) items.get(0);
                Bundle bundle = new Bundle();
                // IntegrationLoader builds TemplateGroup with the integration name as id and the
                // integration id as title.
                bundle.putString("integrationId", conversation.getTitle());
                bundle.putString("integrationTitle", conversation.getId());
                CommonActivity.start((Activity)context, 14, bundle);
            }
        });
    }

    /**
     * Only the first element is checked, so a list of mixed types is classed by its first item.
     */
    private boolean isIntegrationList(ArrayList items) {
        if(items == null || items.isEmpty()) return false;
        return items.get(0) instanceof TemplateGroup;
    }

    /**
     * True when the shown text equals the show-more string, which means the section is cut to
     * four. The check compares displayed text, so the label must be set from that same string
     * resource.
     */
    public boolean isShowingMore(SectionHolder holder) {
        return holder.moreText.getText().toString().equals(context.getResources().getString(R.string.label_show_more));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int sectionIndex) {
        bindSection((SectionHolder) holder, sectionIndex);
    }

    /**
     * The card is inflated without being attached to the parent, and the holder looks up its views
     * once.
     */
    public SectionHolder createHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(context)
                .inflate(R.layout.favourite_recycle_view_data_layout, null, false);
        return new SectionHolder(view);
    }

    /**
     * Copies the elements, so later changes to the caller's list do not reach the adapter, and
     * drops the cached filter. An empty list shows no sections.
     */
    public void setSections(ArrayList<ItemGroup> sections) {
        this.sections.clear();
        this.sections.addAll(sections);
        filter = null;

        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // Created on demand. The filter copies the sections present at that moment; setSections
        // drops it so the next call searches the new sections.
        if (filter == null) {
            filter = new SectionFilter<>(sections);
        }
        return filter;
    }

    /**
     * The listener is read when results are published, so it can be set or replaced after
     * getFilter.
     */
    public void setFilterListener(Filter.FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    /**
     * Caches the views of one section card; the outer adapter reads these private fields directly
     * because the holder is an inner class.
     */
    public class SectionHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private RecyclerView recyclerView;
        private TextView moreText;
        private CardView noFavouriteCard;
        private TextView emptyText;
        private ImageView titleIcon;
        private ImageButton settingsButton;

        public SectionHolder(View itemView) {
            super(itemView);
            this.titleText = (TextView) itemView.findViewById(R.id.itemTitle);
            this.recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerView);
            this.moreText = (TextView) itemView.findViewById(R.id.btnMore);
            this.noFavouriteCard = (CardView) itemView.findViewById(R.id.cardViewNoFavourite);
            this.emptyText = (TextView) itemView.findViewById(R.id.tv_favorite);
            this.titleIcon = (ImageView) itemView.findViewById(R.id.title_icon);
            settingsButton = (ImageButton) itemView.findViewById(R.id.buttonSetting);
        }
    }

    @SuppressWarnings("unchecked")
    private class SectionFilter<T> extends Filter {
        /**
         * Copy of the sections taken when the filter was made; later setSections calls do not
         * change it.
         */
        private ArrayList<T> sourceItems = new ArrayList<>();

        public SectionFilter(List<T> sectionList) {
            synchronized (this) {
                sourceItems.addAll(sectionList);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence query) {
            // performFiltering runs on the Filter's worker thread. The query is lowercased once
            // here, and each candidate string is lowercased before the contains check.
            query = query.toString().toLowerCase();
            FilterResults filterResults = new FilterResults();
            if (query != null && query.length() > 0) {
                ArrayList<ItemGroup> groups = new ArrayList<>();

                for (ItemGroup group : (ArrayList<ItemGroup>) sourceItems) {
                    ArrayList<Object> items = group.getItems();
                    ArrayList<Object> filteredItems = new ArrayList<>();

                    // Only ListItemWrapper titles and UserProfile cities are searched; other item
                    // types keep the empty string, which never contains a non-empty query.
                    // Example: "Ann" becomes "ann" and matches the title "Joanna".
                    for (Object obj : items) {
                        Object searchString = "";

                        if (obj instanceof ListItemWrapper)
                            searchString = ((ListItemWrapper) obj).getTitle();
                        else if (obj instanceof UserProfile)
                            searchString = ((UserProfile) obj).getCity();

                        if ((searchString.toString().toLowerCase()).contains(query)) {
                            filteredItems.add(obj);
                        }
                    }

                    // The new group carries only the title and the matched items, and other fields
                    // keep ItemGroup defaults. Groups with no match are left out.
                    ItemGroup newGroup = new ItemGroup();
                    newGroup.setTitle(group.getTitle());
                    newGroup.setItems(filteredItems);

                    if (!filteredItems.isEmpty()) {
                        groups.add(newGroup);
                    }
                }

                filterResults.count = groups.size();
                filterResults.values = groups;
            } else {
                // An empty query returns the copied list itself, so every group comes back
                // unchanged.
                synchronized (this) {
                    filterResults.values = sourceItems;
                    filterResults.count = sourceItems.size();
                }
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the UI thread. The adapter now shows the result list, and the listener gets
            // the number of groups, not items.
            sections = (ArrayList<ItemGroup>) filterResults.values;
            filterListener.onFilterComplete(filterResults.count);
            notifyDataSetChanged();
        }
    }
}
