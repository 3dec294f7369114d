/*
 * Presents contacts and group items in one sectioned, fast-scroll list that the toolbar search
 * field filters. onCreate records the orientation and retains the instance. onCreateView builds
 * the list and adapter through initViews. onActivityCreated then calls loadContacts, which fills
 * the shared contacts list and hands it to the adapter grouped into sections. Text typed in the
 * SearchView goes to the adapter's filter, whose result count comes back through onFilterComplete
 * to show or hide the empty message, and the done menu item finishes the activity.
 */
package com.synomex.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.BaseActivity;
import com.synomex.CommonActivity;
import com.synomex.adapter.ParticipantAdapter;
import com.synomex.scroll.RecyclerClickHelper;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;
import com.synomex.widgets.IndexableRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows contacts and groups in an indexed list that can be searched.
 * Use the {@link AddFavouriteFragment#newInstance} factory method to
 * create an instance of this AddFavouriteFragment.
 */
public class AddFavouriteFragment extends BaseFragment implements SearchView.OnQueryTextListener, Filter.FilterListener, RecyclerClickHelper.ItemClickListener {

    public static final String TAG;

    static {
        TAG = "b";
    }

    /**
     * Starts empty so the first loadContacts call fills it; loadContacts replaces this reference
     * with the loaded list rather than copying into it.
     */
    public ArrayList<Contact2> contacts = new ArrayList<>();
    public IndexableRecyclerView recyclerView;
    /**
     * Configuration orientation value, read in onCreate and updated in onConfigurationChanged;
     * setupRecyclerView passes it to the list, so onCreate must run before onCreateView.
     */
    int orientation;
    private ParticipantAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private TextView emptyView;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @param newFragment to create new instance.
     * @return A new instance of fragment AddFavouriteFragment.
     */
    public static AddFavouriteFragment newInstance(Context context, boolean newFragment) {
        // newFragment is only forwarded to ChatUtils.replaceFragment, together with TAG and
        // R.id.container; the fragment is returned after that call.
        AddFavouriteFragment fragment = new AddFavouriteFragment();
        ChatUtils.replaceFragment(TAG, R.id.container, fragment, context, newFragment);
        return fragment;
    }

    /**
     * Sets up the indexed list and its adapter
     */
    private void setupRecyclerView(View rootView) {
        recyclerView = (IndexableRecyclerView) rootView.findViewById(R.id.recyclerView);
        // Fixed size tells RecyclerView that item changes do not resize the list itself, so it can
        // skip a layout pass.
        recyclerView.setHasFixedSize(true);
        recyclerView.setFastScrollEnabled(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ParticipantAdapter(getActivity());
        // The fragment receives filter results so onFilterComplete can toggle the empty view after
        // each search.
        adapter.setFilterListener(this);

        adapter.setHeadersEnabled(true);

        // Finally attach the adapter to the list
        recyclerView.setAdapter(adapter);
        // Uses the orientation stored in onCreate; onConfigurationChanged pushes later changes to
        // the list.
        recyclerView.setOrientation(orientation);
    }

    /**
     * Set the title for toolbar
     */
    public void setToolbarTitle() {

        ((CommonActivity) getActivity()).setToolbarTitle(getString(R.string.select_contact_title));

    }

    /**
     * List related settings
     *
     * @param rootView
     */
    public void initViews(View rootView) {
        // Called from onCreateView, so recyclerView, adapter and emptyView exist before
        // onActivityCreated triggers loadContacts.
        setupRecyclerView(rootView);
        // empty view
        this.emptyView = (TextView) rootView.findViewById(R.id.emptyElement);
    }

    /**
     * {@inheritDoc}
     *
     * @param position
     */
    @Override
    public void onItemClick(View view, int position) {

    }

    protected ParticipantAdapter getAdapter() {
        return adapter;
    }

    /**
     * {@inheritDoc}
     *
     * @param position
     */
    @Override
    public void onItemLongClick(View view, int position) {

    }

    /**
     * Loads contacts and groups once and passes them to the adapter as sections
     */
    public void loadContacts() {

        // Loads only while the list is empty. With the retained instance, the list survives
        // rotation and is not reloaded. Groups come as Contact2 items, so they join the same list
        // after the contacts.
        if (contacts.isEmpty()) {
            this.contacts = Contact2.loadAllContacts();
            ArrayList<Contact2> groupList = Group.loadGroupItems(getActivity());
            this.contacts.addAll(groupList);

        }


        // Sections are rebuilt on every call, including when an already loaded list is reused.
        if (getAdapter() != null && this.contacts != null) {
            // Groups the combined list into a map keyed by String, one entry per section, via
            // SelectContactFragment3's helper with a null second argument.
            java.util.Map<String, ArrayList<Contact2>> sections2 =
                    SelectContactFragment3.groupContacts(contacts, null);

            getAdapter().setSections(sections2);

        }

        // Reuses the filter callback to set the empty message from the adapter's item count, and a
        // missing adapter counts as 0. For example, no contacts and no groups give a count of 0,
        // so the empty view becomes visible.
        onFilterComplete(getAdapter() == null ? 0 : getAdapter().getItemCount());
    }

    /**
     * {@inheritDoc}
     *
     * @param position
     */
    @Override
    public void onPhotoClick(View view, int position) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the adapter and emptyView used by loadContacts are already
        // set.
        loadContacts();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Kept in the field so a list built later by setupRecyclerView also gets the new
        // orientation.
        orientation = newConfig.orientation;
        recyclerView.setOrientation(orientation);
        // Forces a redraw so the list shows the new orientation at once.
        recyclerView.invalidate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode keeps the window from resizing when the keyboard opens for the search field; it
        // applies to the whole host activity window.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        orientation = getResources().getConfiguration().orientation;
        // With the instance retained, onCreate runs once per fragment, not once per activity
        // recreation.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Casts the host to CommonActivity, so this fragment can only be hosted by one.
        setToolbarTitle();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        ((BaseActivity) getActivity()).delegate.getMenuInflater().inflate(R.menu.done_item_menu, menu);
        // The menu is inflated through the host BaseActivity's delegate, so the host must also be
        // a BaseActivity; search is made visible whatever the menu resource sets.
        menu.findItem(R.id.action_search).setVisible(true);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // getActionView can return null when the item has no action view; then no search hint,
        // theming or listeners are set.
        if (searchView != null) {
            searchView.setQueryHint(getString(R.string.hint_search));
            setupSearchView(searchView);
            searchView.setOnQueryTextListener(this);
            // Both callbacks return true so the search view may expand and collapse; they only
            // log.
            MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search),
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            LogUtils.debug(TAG + " , onMenuItemActionCollapse(), " + item.getTitle());
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            LogUtils.debug(TAG + " , onMenuItemActionExpand(), " + item.getTitle());
                            return true;
                        }
                    });
        }
        super.onCreateOptionsMenu(menu, inflater);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_favouriate_list_fragment, container, false);
        initViews(rootView);
        // Inflate the layout for this fragment

        return rootView;
    }

    @Override
    public void onFilterComplete(int count) {
        // Called both by the adapter filter and directly from loadContacts; any count above 0
        // hides the message, and the text is set again on each call.
        emptyView.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
        emptyView.setText(R.string.no_record_found);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.debug(TAG + ", onOptionsItemSelected(), " + AppUtils.describeMenuItem(item, true));
        switch (item.getItemId()) {
            case R.id.menu_done:
                // The super call still runs afterwards for this and every other item.
                getActivity().finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * query text change
     *
     * @param newText
     * @return
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Null text or a missing adapter reports the event as unhandled by returning false.
        if (newText != null && this.adapter != null) {
            adapter.getFilter().filter(newText);
            // The index is shown only when the query is empty, so clearing "ab" back to "" brings
            // it back; filtering runs asynchronously, so the index changes before the results
            // arrive.
            recyclerView.setIndexVisible(TextUtils.isEmpty(newText));

            return true;
        } else
            return false;
    }

    /**
     * query text submit
     *
     * @param query
     * @return
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView default; filtering already
        // happens on each text change.
        return false;
    }
}
