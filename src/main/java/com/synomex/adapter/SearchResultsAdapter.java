/*
 * Shows mixed search hits as one list, choosing a row widget by each Listing's address: contacts,
 * groups, chat messages or files. getView asks getItemViewType for the type, createItemView builds
 * the widget, and bindItemView passes it the item. A ListFilter copies the current items and, on
 * publish, replaces the adapter's list with the matching ones. setItems and setItemsSilently drop
 * the cached filter so that the next getFilter call copies the new items.
 */
package com.synomex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.synomex.model.Listing;
import com.synomex.widgets.ChatItemView;
import com.synomex.widgets.ContactItemView;
import com.synomex.widgets.FileItemView;
import com.synomex.widgets.GroupItemView;
import com.synomex.widgets.InflatableLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SearchResultsAdapter extends BaseAdapter implements Filterable {


    public SearchResultsAdapter(Context context) {
        this.context = context;
        jsonItems = new JSONArray();
        items = new ArrayList<Object>();
    }

    /**
     * Types 0 to 3 must match getItemViewType and getViewTypeCount. Any other type (-1, an unknown
     * address) gets the chat item view, as every hit is a message.
     */
    private InflatableLayout createItemView(int viewType) {
        InflatableLayout view = null;
        switch (viewType) {
            case 0:
                view = new ContactItemView(context);
                break;
            case 1:
                view = new GroupItemView(context);
                break;
            case 2:
            default:
                view = new ChatItemView(context);
                break;
            case 3:
                view = new FileItemView(context);
                break;

        }
        return view;
    }

    /**
     * The view passed here is the holder's widget, which is the row view itself.
     */
    private void bindItemView(InflatableLayout view, int position) {

        if (view == null) {
            throw new NullPointerException();
        }
        view.bindData(getItem(position));

    }

    /**
     * The items are copied into the adapter's current list. After a filter has run, that list is
     * the filter's result list.
     */
    public void setItems(ArrayList<Object> items) {
        this.items.clear();
        this.items.addAll(items);
        filter = null;

        // The list is first told that the data changed and then that it is invalid.
        notifyDataSetChanged();
        notifyDataSetInvalidated();

    }

    //Replaces the items without notifying observers
    public void setItemsSilently(ArrayList<Object> items) {
        // The items are replaced without notifying anyone, so the caller has to refresh the list
        // itself.
        this.items.clear();
        this.items.addAll(items);
        filter = null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        // ListFilter copies the items present at this moment. setItems drops the filter, so the
        // next call here copies the new items.
        if (filter == null) {
            filter = new ListFilter<Object>(items);
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so an id changes whenever filtering or setItems moves an
        // item.
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // Every item is expected to be a Listing. The address is compared ignoring letter case, so
        // "contacts" and "CONTACTS" both give type 0.
        Listing listing = ((Listing) getItem(position));

        int result = -1;
        if (listing.getAddress().equalsIgnoreCase("Contacts")) {
            result = 0;
        } else if (listing.getAddress().equalsIgnoreCase("Groups")) {
            result = 1;
        } else if (listing.getAddress().equalsIgnoreCase("chatmessages")) {
            result = 2;
        } else if (listing.getAddress().equalsIgnoreCase("files")) {
            result = 3;
        } else {
            result = -1;
        }
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        // Only a new row is built for the type at this position. A recycled row keeps the widget
        // stored in its tag and is rebound to the new item.
        if (view == null) {
            view = createItemView(getItemViewType(position));
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        bindItemView(holder.widget, position);
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Holds the row view cast to InflatableLayout, so getView can rebind it without casting again.
     */
    public static class ViewHolder {

        public ViewHolder(View view) {
            widget = (InflatableLayout) view;

        }

        public InflatableLayout widget;
    }

    private Context context;

    private Filter filter;
    private ArrayList<Object> items;
    private JSONArray jsonItems;

    /**
     * Keeps its own copy of the adapter's items, taken when the filter is created, so it searches
     * the list as it was then.
     */
    private class ListFilter<T> extends Filter {
        private ArrayList<T> items = new ArrayList<T>();

        public ListFilter(List<T> list) {
            synchronized (this) {
                items.addAll(list);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();


            // Hits are kept when their address contains the text, ignoring letter case. For
            // example, "con" keeps "Contacts" hits and "file" keeps "files" hits.
            if (filterString != null && filterString.length() > 0) {

                ArrayList<T> filterableItems = new ArrayList<>();

                for (T item : items) {
                    Listing listing = (Listing) item;
                    if (listing.getAddress().toString().toLowerCase().contains(filterString)) {
                        filterableItems.add(item);
                    }
                }

                results.count = filterableItems.size();
                results.values = filterableItems;


            } else {

                synchronized (this) {
                    // An empty constraint returns a new copy of every item, which restores the
                    // full list.
                    results.values = new ArrayList<T>(items);
                    results.count = items.size();
                }

            }

            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            ArrayList<Object> filteredItems = (ArrayList<Object>) results.values;
            // The adapter's list becomes the result list. With an empty constraint this is a new
            // copy of the filter's list, so the adapter and the filter never share one list.
            SearchResultsAdapter.this.items = filteredItems;

            if (results != null && results.count > 0) {
                notifyDataSetChanged();
            } else {
                // An empty result calls both notifications, the same as setItems.
                notifyDataSetChanged();
                notifyDataSetInvalidated();
            }
        }

    }


}
