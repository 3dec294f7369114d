/*
 * Lets the user pick one of their groups as the target of a forward, share, filter or command flow
 * hosted by ForwardActionActivity. Arguments are read in onCreate, views are bound in
 * onCreateView, and onActivityCreated builds the adapter and fills it by running a group query
 * directly on the calling thread. Search text filters the adapter, and each finished filter pass
 * re-attaches the empty view. A click turns the group into a Contact2 and hands it to the branch
 * chosen by whichever arguments were supplied. The loader callbacks refill the same adapter if a
 * loader with this fragment as callbacks is started.
 */
package com.synomex.fragments;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.ListView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.ForwardActionActivity;
import com.synomex.adapter.GroupListAdapter;
import com.synomex.database.DatabaseContract;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.model.integration.UserProfile;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;
import com.synomex.widgets.IndexableListView;

import java.util.ArrayList;
import java.util.TreeMap;

public class SelectContactFragment2 extends BaseSearchFragment implements LoaderManager.LoaderCallbacks, SearchView.OnQueryTextListener,
        Filter.FilterListener, android.widget.SearchView.OnQueryTextListener {

    /**
     * Prefix for the action lines sent to LogUtils.trackAction.
     */
    public static final String TAG = "au";

    private TextView emptyView;
    private ListView baseListView;
    private IndexableListView listView;
    private SwipeRefreshLayout swipeRefresh;
    private GroupListAdapter adapter;

    private int contentType;
    private String groupUnikey;

    /**
     * The share fields are only read when isShareWith is true; shareWithMultiple then picks
     * shareFilePaths over shareFileUri.
     */
    private boolean isShareWith;
    private String shareTextMessage;
    private Uri shareFileUri;
    private ArrayList<Uri> shareFilePaths;
    private int shareFileType;
    private boolean shareWithMultiple;
    private boolean isFilterWith;
    private String forwardMessage;
    /**
     * A non-empty list takes precedence over every other mode in the click handler.
     */
    private ArrayList<Integer> forwardMessageIds;
    private String forwardCommandMessage;

    /**
     * The extras bundle becomes the fragment arguments, which loadArguments reads in onCreate.
     */
    public static final BaseSearchFragment newInstance(Context context, Bundle extras) {
        SelectContactFragment2 fragment = new SelectContactFragment2();
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * Every key is optional. Missing keys fall back to null for the forward fields and the file
     * list, 0 for contentType, -1 for shareFileType, "" for groupUnikey and shareTextMessage, and
     * false for the flags. With no arguments at all, every field keeps its Java default.
     */
    private void loadArguments() {
        if (getArguments() == null)
            return;

        Bundle bundle = getArguments();

        forwardMessage = bundle.containsKey("extra_fwd_msg") ? bundle.getString("extra_fwd_msg") : null;
        contentType = bundle.containsKey("extra_content_type") ? bundle.getInt("extra_content_type") : 0;
        forwardMessageIds = bundle.containsKey("extra_forward_msg_id") ? bundle.getIntegerArrayList("extra_forward_msg_id") : null;
        groupUnikey = bundle.containsKey("extra_group_unikey") ? bundle.getString("extra_group_unikey") : "";
        isShareWith = bundle.containsKey("extra_is_share_with") ? bundle.getBoolean("extra_is_share_with") : false;
        shareWithMultiple = bundle.containsKey("extra_share_with_multiple") ? bundle.getBoolean("extra_share_with_multiple") : false;
        // The same key feeds both the list and the single Uri; the click handler uses one or the
        // other depending on shareWithMultiple.
        shareFilePaths = bundle.containsKey("extra_share_file_path") ? bundle.getParcelableArrayList("extra_share_file_path") : null;
        shareFileUri = bundle.containsKey("extra_share_file_path") ? (Uri) bundle.getParcelable("extra_share_file_path") : null;
        shareFileType = bundle.containsKey("extra_share_file_type") ? bundle.getInt("extra_share_file_type") : -1;
        shareTextMessage = bundle.containsKey("extra_share_text_message") ? bundle.getString("extra_share_text_message") : "";
        isFilterWith = bundle.containsKey("extra_is_filter_with") ? bundle.getBoolean("extra_is_filter_with") : false;
        forwardCommandMessage = bundle.containsKey("extra_fwd_command_msg") ? bundle.getString("extra_fwd_command_msg") : null;

    }

    private void setMenuIcons(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                LogUtils.trackAction(TAG + ",onMenuItemActionExpand(), " + item.getTitle());
                // Returning true lets the search action view expand.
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
     * Does nothing until bindViews has run. ListView only shows the registered empty view while
     * the adapter reports no items, so setting it after every filter pass is harmless when results
     * exist.
     */
    private void showEmptyView() {
        if (emptyView != null && listView != null) {
            emptyView.setText(getResources().getString(R.string.no_group_found));
            listView.setEmptyView(emptyView);
        }
    }

    /**
     * Runs the query synchronously on the caller's thread. It selects the current user's groups in
     * the current org through the GroupMember subquery, sorted by name. Any exception is printed
     * and the adapter keeps whatever groups it already had. The cursor is closed in finally, after
     * groupByInitial has finished reading it.
     */
    private void loadContacts() {

        Cursor cursor = null;

        try {

            String selection = "orgID =? AND groupId IN (SELECT GroupMember.groupRefId FROM GroupMember WHERE GroupMember.memberId =?)";
            String[] selectionArgs = {AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId()};

            // Example: a customer with org "o1" and user "u1" ends up with the arguments {"o1",
            // "u1", "false"}, matching the three placeholders in order.
            if (AuthenticatedUser.getInstance().isCustomer()) {
                // customers only see non-public groups
                selection = selection + " AND " + "isPublic" + " =?";
                // The array is rebuilt because the extra isPublic placeholder needs a third
                // argument in the same position.
                selectionArgs = new String[]{AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId(), Boolean.toString(false)};
            }

            CursorLoader loader =
                    new CursorLoader(getActivity(),
                            DatabaseContract.GroupTable.groupUri, null,
                            selection,
                            selectionArgs,
                            "groupName ASC");

            // Calling loadInBackground directly runs the query right here instead of through a
            // LoaderManager.
            cursor = loader.loadInBackground();

            TreeMap<String, ArrayList<Group>> groupByInitial = Group.groupByInitial(cursor);
            adapter.setGroups(groupByInitial);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The group id becomes serverName, which the forward branch uses as the recipient when calling
     * ChatManager.
     */
    protected Contact2 toUserDetails(Group group) {
        Contact2 contact = new Contact2();
        contact.name = group.groupName;
        contact.serverName = group.groupId;
        contact.profileThumbUrl = group.profileThumbUrl;
        contact.allowedTransmissionMediums = group.allowedMediumTypes;
        return contact;
    }

    /**
     * Create a list using cursor
     *
     * @param loader The loader instance
     * @param cursor Cursor instance which will be tied with the list
     */
    public void populateList(Loader<Cursor> loader, Cursor cursor) {
        // Returns early when the views are not yet bound. The cursor is not closed here because
        // the loader that delivered it manages it.
        if (listView == null) {
            return;
        }
        try {
            TreeMap<String, ArrayList<Group>> groupByInitial = Group.groupByInitial(cursor);
            adapter.setGroups(groupByInitial);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void bindViews(View view) {
        emptyView = (TextView) view.findViewById(R.id.emptyElement);
        baseListView = (ListView) view.findViewById(R.id.lst_view);
        // lst_view must be an IndexableListView in the layout. findViewById on a view returns that
        // view itself when the id matches, so both fields refer to the same list.
        listView = (IndexableListView) baseListView.findViewById(R.id.lst_view);
        listView.setFastScrollEnabled(true);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Pull-to-refresh is turned off; the color scheme only matters if it is enabled later.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        listView.setOnItemClickListener(itemClickListener);
        // Hides the group-by bar in the shared layout.
        view.findViewById(R.id.action_group_by_layout).setVisibility(View.GONE);
    }

    /**
     * Only the first matching branch runs: forward ids, then share, then forward message, then
     * file filter, then command message. The filter and command branches return before the
     * tracking log; every other path falls through to it.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final Group group = (Group) parent.getAdapter().getItem(position);
            if (group != null) {

                final Contact2 contact = toUserDetails(group);

                if (getActivity() instanceof ForwardActionActivity) {

                    if (forwardMessageIds != null && !forwardMessageIds.isEmpty()) {

                        // Fills the group name into the confirmation text from resources.
                        String dialogMessage = String.format(getResources().getString(R.string.forward_dialog_message), contact.name);

                        AppUtils.showConfirmDialog(SelectContactFragment2.this.getActivity(), dialogMessage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Forwarding and returning the result only happen after the user
                                // confirms the dialog.
                                ChatManager.getInstance(getAppContext()).forwardMessagesById(forwardMessageIds, contact.serverName, true);
                                ((ForwardActionActivity) getActivity()).returnUserResult(getActivity(), contact);
                            }
                        });
                    } else if (isShareWith) {
                        if (shareWithMultiple) {
                            ForwardActionActivity.shareMultipleItems(getActivity(), contact, shareTextMessage, shareFilePaths, shareFileType);
                        } else {
                            ForwardActionActivity.shareSingleItem(getActivity(), contact, shareTextMessage, shareFileUri, shareFileType);
                        }
                    } else if (forwardMessage != null) {
                        ((ForwardActionActivity) getActivity()).forwardSearchMessage2(forwardMessage, contentType, contact);
                    } else if (isFilterWith && getActivity() instanceof ForwardActionActivity) {
                        // Sends the chosen group back to the caller as a Contact2 under
                        // extra_file_filter_by and closes the host with RESULT_OK.
                        Intent intent = new Intent();
                        intent.putExtra("extra_file_filter_by", contact);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                        return;
                    } else if (forwardCommandMessage != null && getActivity() instanceof ForwardActionActivity) {
                        ((ForwardActionActivity) getActivity()).openChat(forwardCommandMessage, contact);
                        return;
                    }
                }

                LogUtils.trackAction(TAG + " , onItemClick(), " + (contact == null ? "userInfo object is null" : ""));
            }
        }
    };

    /**
     * The adapter must exist before loadContacts runs, and listView is already bound because
     * onCreateView runs first.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof ForwardActionActivity)
            ((ForwardActionActivity) getActivity()).setToolbarTitle(getString(R.string.select_contact_title));

        adapter = new GroupListAdapter(getActivity());
        adapter.setFilterListener(this);

        // make join button invisible
        adapter.setShowJoinButtons(false);
        // Join buttons are hidden, so the list only lets the user pick a group, not join one.
        listView.setAdapter(adapter);

        loadContacts();

    }

    /**
     * Arguments are read here so the click handler sees them before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadArguments();
    }

    /**
     * Builds the same membership query as loadContacts, but the orgID placeholder is filled from
     * the profile email, which falls back to "" when empty. Customers again get the extra isPublic
     * = "false" condition.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        UserProfile profile = UserProfile.loadCurrent(getAppContext());
        String orgId = TextUtils.isEmpty(profile.getEmail()) ? "" : profile.getEmail();

        String selection = "orgID =? AND groupId IN (SELECT GroupMember.groupRefId FROM GroupMember WHERE GroupMember.memberId =?)";
        String[] selectionArgs = {orgId, AuthenticatedUser.getInstance().getUserId()};

        if (AuthenticatedUser.getInstance().isCustomer()) {
            // customers only see non-public groups
            selection = selection + " AND " + "isPublic" + " =?";
            selectionArgs = new String[]{orgId, AuthenticatedUser.getInstance().getUserId(), Boolean.toString(false)};
        }

        return new android.content.CursorLoader(
                getActivity(),
                DatabaseContract.GroupTable.groupUri, null,
                selection,
                selectionArgs,
                "groupName ASC");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_item_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) item.getActionView();

        // Forward flows get the general hint; any other host gets the contact-search hint.
        searchView.setQueryHint(getString(getActivity() instanceof ForwardActionActivity ? R.string.hint_search : R.string.hint_search_contact));

        applySearchViewTheme(searchView);
        searchView.setOnQueryTextListener(this);
        setMenuIcons(menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.select_contact_layout, container, false);
        bindViews(rootView);
        return rootView;
    }

    /**
     * The view update is posted to the UI thread before touching the list.
     */
    @Override
    public void onFilterComplete(int count) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showEmptyView();
            }
        });
    }

    /**
     * The loader delivers its result as an untyped Object, so it is cast to Cursor before
     * populating.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;

        populateList(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        IndexableListView indexableListView = listView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * One method serves both the support and framework SearchView listeners. The letter index is
     * shown only while the query is empty, and filtering runs asynchronously, ending in
     * onFilterComplete. A null query or missing adapter returns false, leaving the event
     * unhandled.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText != null && adapter != null) {
            listView.setIndexVisible(TextUtils.isEmpty(newText));
            adapter.getFilter().filter(newText);
            return true;
        }
        return false;
    }

    /**
     * Returning false leaves submit handling to the SearchView; results are already filtered as
     * the text changes.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
