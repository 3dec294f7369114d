/*
 * Shows a scrollable list of group members to pick for a mention and hands the picked contact to
 * OnTapListener. A list gets in by one of three paths: loadMentions fetches members on a
 * background task and installs a new adapter one second after the fetch ends, setUsers loads them
 * on the calling thread, and an empty query installs an empty adapter. applyFilter needs one of
 * these to have run first; it narrows the adapter's list by name, and the filter writes its
 * matches back into the adapter. Item positions, getUser and getFilterResultCount therefore all
 * follow the latest filter result.
 */
package com.synomex.widgets;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.image.AsyncImageLoader;
import com.synomex.model.Contact2;
import com.synomex.model.GroupMember;
import com.synomex.model.UserContact;
import com.synomex.scroll.RecyclerClickHelper;

import java.util.ArrayList;
import java.util.List;

public class MentionsPanelView extends FrameLayout implements RecyclerClickHelper.ItemClickListener {

    Context context;
    RecyclerView recyclerView;
    MentionsAdapter adapter;
    OnTapListener tapListener;
    /**
     * Receives the list of matches each time a filter result is published.
     */
    OnFilterListener filterListener;

    /**
     * Gates shouldIntercept; while this stays false, onTouchEvent never hides the panel.
     */
    private boolean interceptTouches = false;

    public MentionsPanelView(Context context) {
        this(context, null);
    }

    public MentionsPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public MentionsPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; only the RecyclerView found in it is added to this panel, at
        // the end of initViews.
        View rootView = inflater.inflate(R.layout.mention_recycler_view, null, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // add the click listener event
        recyclerView.addOnItemTouchListener(new RecyclerClickHelper(context, this));


        addView(recyclerView);
    }

    /**
     * Treats a touch as outside only when it lies past the view bounds by more than the window
     * touch slop, e.g. width 200 and slop 16: x = 220 is outside (220 > 216), x = 210 is not.
     */
    private boolean isOutsideTouch(Context context, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        return (x < -slop) || (y < -slop)
                || (x > (getWidth() + slop))
                || (y > (getHeight() + slop));
    }

    @Override
    public void onItemClick(View view, int position) {
        if (adapter != null) {
            // The adapter's list is the filtered one once a filter has published, so the position
            // maps to the row on screen; NO_POSITION gives null, which is passed on to the
            // listener as is.
            Contact2 user = adapter.getUser(position);
            if (tapListener != null) {
                tapListener.onTap(user);
            }
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    @Override
    public void onPhotoClick(View view, int position) {
        // do nothing
    }

    /**
     * A non-empty query starts a background member lookup; an empty or null query installs an
     * empty adapter at once.
     */
    public void loadMentions(String q) {
        if (!TextUtils.isEmpty(q)) {
            AsyncTask<String, Void, ArrayList<Contact2>> task = new AsyncTask<String, Void, ArrayList<Contact2>>() {
                protected ArrayList<Contact2> fetchMentions(String... params) {
                    // The same member lookup that setUsers uses, keyed here by the query string.
                    return GroupMember.loadMembers(params[0], true);
                }

                @Override
                protected void onPostExecute(final ArrayList<Contact2> result) {
                    showMentions(result);
                }

                protected void showMentions(final ArrayList<Contact2> result) {
                    super.onPostExecute(result);
                    // set up the adapter
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adapter = new MentionsAdapter(context, result);
                                recyclerView.setAdapter(adapter);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }, 1000);
                }

                @Override
                protected ArrayList<Contact2> doInBackground(String... params) {
                    return fetchMentions(params);
                }
            };
            task.execute(q);
        } else {
            // no users
            adapter = new MentionsAdapter(context, new ArrayList<Contact2>());
            recyclerView.setAdapter(adapter);
        }

    }

    public void setPanelShown(boolean shown) {
        setVisibility(shown ? VISIBLE : GONE);
    }

    /**
     * Only an ACTION_DOWN outside the panel counts, and only while interception is on.
     */
    public boolean shouldIntercept(Context context, MotionEvent event) {
        return interceptTouches && (event.getAction() == MotionEvent.ACTION_DOWN &&
                isOutsideTouch(context, event));
    }

    public void applyFilter(String query) {
        if (query == null) {
            return;
        }
        // Filter runs the matching off the UI thread and publishes later, so getFilterResultCount
        // read straight after this call can still return the previous count.
        adapter.getFilter().filter(query);
    }

    public void setUsers(String q) {
        // The adapter constructor loads members on the calling thread, unlike loadMentions.
        adapter = new MentionsAdapter(getContext(), q);
        recyclerView.setAdapter(adapter);
        recyclerView.invalidate();
    }


    public int getFilterResultCount() {
        // Returns -1 until the current adapter has published its first filter result.
        return adapter.getLastFilterCount();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // An intercepted touch hides the panel and is consumed, so it never reaches the list.
        if (shouldIntercept(getContext(), ev)) {
            setPanelShown(false);
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public void setOnFilterListener(OnFilterListener filterListener) {
        this.filterListener = filterListener;
    }

    public void setOnTapListner(OnTapListener listener) {
        this.tapListener = listener;
    }

    // the click event handler
    public interface OnTapListener {
        void onTap(Contact2 contact);
    }

    public interface OnFilterListener {
        void onFilterResults(ArrayList<Contact2> matches);
    }

    private class MentionViewHolder extends RecyclerView.ViewHolder {
        ImageView picView;
        TextView nameView;

        public MentionViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.profile_name);
            picView = (ImageView) itemView.findViewById(R.id.profile_pic);
        }
    }

    /**
     * users is the list on screen; publishResults replaces it with each filter result.
     */
    private class MentionsAdapter extends RecyclerView.Adapter<MentionViewHolder> implements Filterable {

        private Context context;
        private ArrayList<Contact2> users;
        private ArrayList<Contact2> filteredUsers;
        private AsyncImageLoader avatarLoader;
        private Filter filter;
        /**
         * -1 means no filter result has been published for this adapter.
         */
        private int lastFilterCount = -1;

        public MentionsAdapter(Context context, ArrayList<Contact2> users) {
            this.context = context;
            this.users = users;
            // make a copy
            this.filteredUsers = new ArrayList<>(users);
            avatarLoader = new AsyncImageLoader(context);
        }

        public MentionsAdapter(Context context, String roomId) {
            this.context = context;
            // the user list
            if (TextUtils.isEmpty(roomId)) {
                this.users = new ArrayList<>();
            } else {
                users = GroupMember.loadMembers(roomId, true);
            }
            // make a copy
            this.filteredUsers = new ArrayList<>(users);
            avatarLoader = new AsyncImageLoader(context);
        }

        public int getLastFilterCount() {
            return lastFilterCount;
        }

        public Contact2 getUser(int position) {
            // A null list or NO_POSITION yields null instead of an index error.
            if (users == null || position == RecyclerView.NO_POSITION) {
                return null;
            } else {
                return users.get(position);
            }
        }

        @Override
        public MentionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create the view
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(R.layout.mentions_list_item, parent, false);
            // create the view holder
            return new MentionViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MentionViewHolder holder, int position) {
            bindItem(holder, position);
        }

        public void bindItem(MentionViewHolder holder, int position) {
            Contact2 contact = users.get(position);
            holder.nameView.setText(contact.getDisplayName(contact.addressbookRecordId));

            // When the contact's privacy settings disallow it, the URL is empty and the loader
            // gets only the name as placeholder text.
            String url = UserContact.isPrivacyAllowed(contact.getPrivacyProfile(), contact.isWhiteListed()) ? contact.getProfileThumbUrl() : "";
            String placeHolder = TextUtils.isEmpty(contact.name) ? "" : contact.name;

            avatarLoader.loadImage(url, placeHolder, holder.picView);
        }

        @Override
        public int getItemCount() {
			return users.size();
        }

        @Override
        public long getItemId(int i) {
            return super.getItemId(i);
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public Filter getFilter() {
            // Created once, from the list as it is at that moment; later results replace users but
            // the filter keeps searching its own copy. E.g. with Ann and Bob, "an" leaves Ann, and
            // clearing the query brings both back.
            if (filter == null) {
                filter = new MentionsFilter<>(users);
            }
            return filter;
        }

        @SuppressWarnings("unchecked")
        private class MentionsFilter<T> extends Filter {

            private ArrayList<T> items = new ArrayList<>();


            /**
             * Copies the given list, so later changes to the adapter's list do not change what is
             * searched.
             */
            public MentionsFilter(List<T> items) {
                synchronized (this) {
                    this.items.addAll(items);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // - We implement here the filter logic
                // - We return the filter results
                // get the string
                String filterString = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();

                // An empty query returns the filter's own copy of all items, which then becomes
                // the adapter's list.
                if ((filterString != null) && (filterString.length() > 0)) {

                    ArrayList<T> filtered = new ArrayList<>();

                    for (T item : items) {
                        Contact2 contact = (Contact2) item;
                        // check the contact name
                        if (contact.name.toString().toLowerCase().contains(filterString)) {
                            filtered.add(item);
                        }
                    }
                    // set the result count
                    results.count = filtered.size();
                    results.values = filtered;
                } else {
                    synchronized (this) {
                        // no filter apply show all the users
                        results.values = items;
                        results.count = items.size();
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // - Update UI
                ArrayList<Contact2> values = (ArrayList<Contact2>) results.values;
                // Swapping the list before notifying makes getItemCount, bindItem and getUser all
                // read the new result.
                users = values;
                final int count = results.count;
                lastFilterCount = count;
                notifyDataSetChanged();

                if (filterListener != null) {
                    filterListener.onFilterResults(values);
                }
            }
        }
    }
}
