/*
 * Lists either the user's own non-public groups or the org's public groups, chosen by the
 * typeOfData argument, and opens the communication screen for a tapped group. newInstance stores
 * the type and places the fragment into R.id.container. onActivityCreated then starts the cursor
 * loader under the loader id containerId. Loaded rows are grouped by initial into the adapter, and
 * the empty view changes between a "you have none" message and a "no match" message after each
 * filter pass. While the fragment is resumed, a broadcast receiver restarts the same loader, and
 * the paused flag is passed to initOrRestartLoader.
 */
package com.synomex.fragments;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.BaseActivity;
import com.synomex.CommonActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.adapter.GroupListAdapter;
import com.synomex.adapter.PublicGroupAdapter;
import com.synomex.database.DatabaseContract;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.model.integration.FeatureGate;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;
import com.synomex.widgets.IndexableListView;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Fragment that shows a list of the currently available groups.
 */
public class ShowGroupsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, SearchView.OnQueryTextListener,
        Filter.FilterListener, PublicGroupAdapter.OnGroupJoinListener {

    /**
     * Loader id shared by onActivityCreated and RefreshReceiver, so a refresh reuses the same
     * loader.
     */
    public static int containerId = 594;
    private final static String TAG = "ax";
    /**
     * Latest grouped result; updateEmptyElement checks it to tell an empty dataset from an empty
     * search.
     */
    private TreeMap<String, ArrayList<Group>> groupMap;
    private GroupListAdapter adapter;
    private TextView emptyTextView, emptyElementView;
    private IndexableListView listView;

    /**
     * 1 selects the member groups and the group texts. In onCreateLoader, 2 selects the public
     * groups, and any other value is treated like 1.
     */
    private int dataType;
    /**
     * True from onPause until onResume; handed to initOrRestartLoader when the activity is
     * created.
     */
    private boolean paused;
    private RefreshReceiver receiver;

    /**
     * Besides building the fragment, this immediately replaces R.id.container with it through
     * ChatUtils, using TAG, and passes restartLoader through. The returned instance is the one
     * already being placed.
     */
    public static ShowGroupsFragment newInstance(Context context, int type, boolean restartLoader) {
        ShowGroupsFragment showGroupsFragment = new ShowGroupsFragment();

        Bundle args = new Bundle();
        args.putInt("typeOfData", type);
        showGroupsFragment.setArguments(args);
        ChatUtils.replaceFragment(TAG, R.id.container, showGroupsFragment, context, restartLoader);
        return showGroupsFragment;
    }

    /**
     * Create a list using cursor
     *
     * @param cursor Cursor instance which will be tied with the list
     */
    private void applyCursor(Cursor cursor) {
        try {
            groupMap = Group.groupByInitial(cursor);
            adapter.setGroups(groupMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupMenuIcons(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                LogUtils.trackAction(TAG + ",onMenuItemActionExpand(), " + item.getTitle());
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                LogUtils.trackAction(TAG + ",onMenuItemActionCollapse(), " + item.getTitle());
                /** Restore back the data to original set */
                adapter.getFilter().filter("");
                return true;
            }
        });

    }

    /**
     * Unlike SelectContactFragment2, the adapter is created here, so it exists before any loader
     * result arrives.
     */
    private void bindViews(View view) {
        listView = (IndexableListView) view.findViewById(R.id.listView);
        listView.setFastScrollEnabled(true);
        emptyTextView = (TextView) view.findViewById(R.id.txtEmpty);
        emptyElementView = (TextView) view.findViewById(R.id.txtEmptyElement);
        adapter = new GroupListAdapter(getActivity());
        listView.setAdapter(adapter);
        adapter.setFilterListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Group group = (Group) parent.getItemAtPosition(position);
                onItemClicked(group);
            }
        });
    }

    /**
     * Only acts once the view is bound and the adapter is empty. Type 1 shows the no-groups text
     * and icon; every other type shows the broadcast text and icon.
     */
    private void updateEmptyText() {
        if (emptyTextView == null) {
            return;
        }
        if (adapter == null || !adapter.isEmpty()) {
            return;
        }

        if (dataType == 1) {
            emptyTextView.setText(R.string.label_you_have_no_groups);
            emptyTextView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_groups), null, null);
        } else {
            emptyTextView.setText(R.string.label_you_have_no_broadcast);
            emptyTextView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_broadcast_gray), null, null);
        }
        listView.setEmptyView(emptyTextView);
    }

    /**
     * A missing type, read as -1, is logged and the loader is never started. The host must be a
     * CommonActivity for the title cast.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args == null || args.getInt("typeOfData", -1) == -1) {
            LogUtils.error(TAG + " : No type received to bind data");
            return;
        }
        dataType = args.getInt("typeOfData");

        if (dataType == 1) {
            ((CommonActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.navdrawer_item_groups));
        } else {
            ((CommonActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.navdrawer_item_broadcast));
        }

        initOrRestartLoader(paused, containerId, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once; registered in onResume and unregistered in onPause, so the two calls stay
        // paired.
        receiver = new RefreshReceiver();
    }

    /**
     * Placeholders are bound in order, isPublic first. Example: dataType 2 with org "o1" gives
     * {"true", "o1"}. Any other type appends the membership subquery and gives {"false", "o1",
     * userId}. Sorting on LOWER(groupName) makes the order ignore case.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String orgId = AuthenticatedUser.getInstance().getOrgId();

        String selection = "isPublic =? AND orgID =?";
        String[] selectionArgs;

        if (dataType == 2) {
            selectionArgs = new String[]{Boolean.toString(true), orgId};
        } else {
            selection = selection + " AND groupId IN (SELECT GroupMember.groupRefId FROM GroupMember WHERE GroupMember.memberId =?)";
            selectionArgs = new String[]{Boolean.toString(false), orgId, AuthenticatedUser.getInstance().getUserId()};
        }
        return new CursorLoader(getActivity(), DatabaseContract.GroupTable.groupUri, null,
                selection,
                selectionArgs,
                "LOWER(groupName) Asc");
    }

    /**
     * The host must be a BaseActivity, whose delegate's inflater builds the menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ((BaseActivity) getActivity()).delegate.getMenuInflater().inflate(R.menu.show_groups_menu, menu);
        menu.findItem(R.id.menu_create).setIcon(R.drawable.ic_add_white_24dp);
        menu.findItem(R.id.menu_create).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.findItem(R.id.action_search).setVisible(true);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(this);
        setupMenuIcons(menu);

        setupSearchView(searchView);

        Bundle args = getArguments();

        dataType = args.getInt("typeOfData");

        // Whether the create action shows depends on a FeatureGate check for the current type.
        MenuItem createMenuItem = menu.findItem(R.id.menu_create);
        if (dataType == 1) {
            searchView.setQueryHint(getString(R.string.hint_search_groups));
            createMenuItem.setVisible(FeatureGate.isCodeOneAllowed());
        } else {
            searchView.setQueryHint(getString(R.string.hint_search_broadcast));
            createMenuItem.setVisible(FeatureGate.isCodeTwoAllowed());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_show_list, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called after each filter pass so an empty result can show the "not found" text.
     */
    @Override
    public void onFilterComplete(int count) {
        updateEmptyElement();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;

        showCursor(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        GroupListAdapter groupListAdapter = adapter;
    }

    /**
     * Only the create action is handled here; everything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_create:
                openCreateScreen();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // Stops refresh broadcasts while the fragment is not in the foreground.
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * A null query or missing adapter returns false. Any exception during filtering is printed and
     * reported as handled.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        try {
            if (newText != null && adapter != null) {
                listView.setIndexVisible(TextUtils.isEmpty(newText));
                adapter.getFilter().filter(newText);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Only broadcasts with exactly this action string reach RefreshReceiver.
        getActivity().registerReceiver(receiver, new IntentFilter("${applicationId}.ACTION_REFRESH_LIST"));
    }

    /**
     * Skips applying the cursor if the adapter is missing, but still updates the empty text.
     */
    public void showCursor(Loader<Cursor> loader, Cursor cursor) {
        if (adapter != null)
            applyCursor(cursor);

        updateEmptyText();
    }

    private void onItemClicked(Group group) {

        if (group != null) {
            // Public groups the user neither administers nor belongs to are ignored on tap.
            if (group.isPublic && !group.isAdmin() && !group.isCurrentUserMember()) {
                return;
            }

            openUserDetails(group);
        }

    }

    /**
     * After a join, the user goes straight into the group's communication screen.
     */
    @Override
    public void onGroupJoined(Group group) {
        if (group != null) {
            openUserDetails(group);
        }
    }

    /**
     * Returns the host only when it is a CommonActivity; otherwise null, which openCreateScreen
     * treats as "do nothing".
     */
    private BaseActivity getHostActivity() {
        if (getActivity() instanceof CommonActivity) {
            return ((BaseActivity) getActivity());
        }

        return null;
    }

    private void openCreateScreen() {
        BaseActivity host = getHostActivity();

        if (host == null) {
            return;
        }

        // Type 1 shows the warning dialog; every other type shows the info dialog.
        if (dataType == 1) {
            host.showWarningDialog();
        } else {
            host.showInfoDialog();
        }

    }

    private void updateEmptyElement() {

        // When a load produced no groups at all, updateEmptyText's message stays in place. A null
        // map, meaning nothing has loaded yet, still falls through.
        if (groupMap != null && groupMap.isEmpty()) {
            return;
        }

        if (listView == null || emptyTextView == null || emptyElementView == null) {
            return;
        }

        if (dataType == 1) {
            emptyElementView.setText(R.string.no_group_found);
        } else {
            emptyElementView.setText(R.string.no_public_group_found);
        }

        listView.setEmptyView(emptyElementView);
    }

    /**
     * Unlike SelectContactFragment2's version, no thumbnail URL is copied.
     */
    protected static Contact2 toUserDetails(Group group) {
        Contact2 contact = new Contact2();
        contact.name = group.groupName;
        contact.serverName = group.groupId;
        contact.allowedTransmissionMediums = group.allowedMediumTypes;
        return contact;
    }

    /**
     * Open user communication screen
     */
    public void openUserDetails(Group group) {
        try {
            if (!isVisible())
                return;

            if (getActivity() == null)
                return;


            Bundle extras = new Bundle();

            Contact2 contact = toUserDetails(group);
            extras.putParcelable("extra_user_details", contact);
            UserCommunicationActivity.open(getActivity(), extras);
            getActivity().finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receiver that reloads the list when a refresh broadcast arrives
     */
    class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Always passes true, using the same loader id as the first load.
            initOrRestartLoader(true, containerId, ShowGroupsFragment.this);
        }
    }

}
