/*
 * Lists the signed-in user's contacts from a local content provider, grouped under their first
 * letter, and sends the tapped contact to a forward, share, filter-result or chat flow chosen by
 * the fragment arguments. onCreate reads the arguments and fills the letter map with a query run
 * on the calling thread. onCreateView builds the list and swipe views, and onActivityCreated
 * attaches the adapter and hands it the map. Search text filters the adapter, and each finished
 * filter refreshes the empty-state message. Pull-to-refresh starts a sync through the shared
 * ContactSynchronizer, guarded by a static flag and reported back while the fragment is resumed.
 */
package com.synomex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.ForwardActionActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.UserProfileActivity;
import com.synomex.adapter.FavouriteListAdapter;
import com.synomex.database.DatabaseContract;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.model.integration.UserProfile;
import com.synomex.request.BaseRequest;
import com.synomex.request.ContactSynchronizer;
import com.synomex.request.ResultCallback;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;
import com.synomex.widgets.IndexableListView;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Implements both the support and the framework SearchView query listeners, so the single
 * onQueryTextChange serves whichever widget calls it.
 */
public class SelectContactFragment extends BaseSearchFragment implements
		SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, Filter.FilterListener,
		android.widget.SearchView.OnQueryTextListener, ResultCallback {
	public static final String TAG = "at";

	/**
	 * Static, so it is shared by every instance of this fragment; onRefresh skips starting a sync
	 * while it is set, and finishRefresh clears it.
	 */
	private static boolean syncInProgress;

	private IndexableListView listView;
	private TextView emptyView;

	/**
	 * When set and the host is ForwardActionActivity, a tap returns the contact as an activity
	 * result instead of opening a chat.
	 */
	private boolean isFilterWith;
	boolean showValidUsers;

	private FavouriteListAdapter adapter;
	/**
	 * Monitor held by startRefresh while it marks a sync as running and starts it.
	 */
	private Object lock = new Object();
	private SwipeRefreshLayout swipeRefreshLayout;

	private SearchView searchView;
	private String fwdMessage;
	private int contentType;

	private ArrayList<Integer> forwardMsgIds;
	private boolean isShareWith;
	private boolean shareWithMultiple;
	private ArrayList<Uri> shareFilePaths;
	private Uri shareFilePath;
	private int shareFileType;
	private String shareTextMessage;
	private String groupUnikey, groupName;
	/**
	 * Starts at -1 and keeps that value when the arguments carry no action, because readArguments
	 * falls back to the current field value.
	 */
	private int action = -1;

	/**
	 * Keys are a lowercase first letter or "#", ordered by the shared NAME_COMPARATOR; each list
	 * keeps the query order, which is by lowercased name. It is filled once in onCreate and only
	 * appended to.
	 */
	private TreeMap<String, ArrayList<Contact2>> contactsByLetter = new TreeMap<String,
			ArrayList<Contact2>>(SelectContactFragment3.NAME_COMPARATOR);

	/**
	 * Sets only three of the keys that readArguments reads, so the share, forward-text and filter
	 * fields keep their defaults. A non-empty groupRefId makes loadContacts list only users
	 * outside that group.
	 */
	public static Bundle createArguments(boolean showValidUser, ArrayList<Integer> forwardMsgIds,
	                                     String groupRefId) {
		Bundle args = new Bundle();
		args.putBoolean("extra_show_valid_user", showValidUser);
		args.putIntegerArrayList("extra_forward_msg_id", forwardMsgIds);
		args.putString("extra_group_unikey", groupRefId);
		return args;
	}

	/**
	 * Each field takes its extra when the key is present and otherwise a fixed default; with no
	 * arguments at all, every field keeps its initial value. This must run before loadContacts,
	 * because groupUnikey selects the query.
	 */
	private void readArguments() {
		if (getArguments() == null) {
			return;
		}

		Bundle extras = getArguments();
		fwdMessage = extras.containsKey("extra_fwd_msg") ? extras
				.getString("extra_fwd_msg") : null;
		contentType = extras.containsKey("extra_content_type") ? extras
				.getInt("extra_content_type") : 0;
		showValidUsers = extras.containsKey("extra_show_valid_user") ? extras
				.getBoolean("extra_show_valid_user") : false;
		forwardMsgIds = extras.containsKey("extra_forward_msg_id") ? extras
				.getIntegerArrayList("extra_forward_msg_id") : null;
		groupUnikey = extras.containsKey("extra_group_unikey") ? extras
				.getString("extra_group_unikey") : "";
		groupName = extras.containsKey("extra_group_name") ? extras
				.getString("extra_group_name") : "";
		isShareWith = extras.containsKey("extra_is_share_with") ? extras
				.getBoolean("extra_is_share_with") : false;
		shareWithMultiple = extras.containsKey("extra_share_with_multiple") ? extras
			.getBoolean("extra_share_with_multiple") : false;
		shareFilePaths = extras.containsKey("extra_share_file_path") ? extras
				.getParcelableArrayList("extra_share_file_path") : null;
			shareFilePath = extras.containsKey("extra_share_file_path") ? extras
				.getParcelable("extra_share_file_path") : null;
		shareFileType = extras.containsKey("extra_share_file_type") ? extras
				.getInt("extra_share_file_type") : -1;
		shareTextMessage = extras.containsKey("extra_share_text_message") ? extras
				.getString("extra_share_text_message") : "";
		action =  extras.containsKey("extra_action") ? extras
				.getInt("extra_action") : action;
		isFilterWith = extras.containsKey("extra_is_filter_with") ? extras
				.getBoolean("extra_is_filter_with") : false;
	}

	private void setMenuIcons(Menu menu) {
		MenuItem searchMenuItem = menu.findItem(R.id.action_search);

		// Collapsing the search action filters with an empty query so the full list returns;
		// returning true lets the item expand and collapse normally.
		MenuItemCompat.setOnActionExpandListener(searchMenuItem,
				new MenuItemCompat.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						LogUtils.trackAction(TAG + ",onMenuItemActionCollapse(), " + item.getTitle());
						adapter.getFilter().filter("");
						return true;
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						LogUtils.trackAction(TAG + ",onMenuItemActionExpand(), " + item.getTitle());
						return true;
					}
				});
	}

	private void applyContacts() {
		// Runs once in onActivityCreated, after onCreate has already filled contactsByLetter.
		adapter.setGroups(contactsByLetter);
	}

	/**
	 * Shows an empty-state message when there are no contacts or no matching search results.
	 */
	private void updateEmptyView() {
		// Called from filter callbacks, which can arrive before the views exist or after they are
		// gone.
		if (listView == null || emptyView == null) {
			return;
		}
		// Tells "no contacts at all" apart from "search matched nothing"; when both the map and
		// the adapter have rows, the empty view is left unchanged.
		if (contactsByLetter.isEmpty()) {
			emptyView.setText(getString(R.string.you_have_no_contacts));
			listView.setEmptyView(emptyView);
		} else if(adapter.isEmpty()) {
			emptyView.setText(getString(R.string.no_people_found));
			listView.setEmptyView(emptyView);
		}
	}

	/**
	 * Builds the selection from the user's role and appends every unblocked contact to
	 * contactsByLetter. Failures are printed and leave whatever was added so far.
	 */
	private void loadContacts() {
		Cursor cursor = null;
		Contact2 contact = null;
		try {

			Uri uri = DatabaseContract.UserTables.userUri;

			UserProfile user = UserProfile.loadCurrent(getAppContext());
			// The organisation argument is the profile's email, or an empty string when it has
			// none.
			String orgRefId = TextUtils.isEmpty(user.getEmail()) ? "" : user.getEmail() ;

			String where = "";
			String[] whereArgs = {};
			String sort =   "LOWER(name) ASC";

			// Customers use the public-group selection with four bound arguments. Everyone else
			// uses the non-role selection with five, including the literal 100.
			if (AuthenticatedUser.getInstance().isCustomer()) {
				where = DatabaseContract.UserTables.publicGroupUsersSelection();
				whereArgs = new String[] { orgRefId, AuthenticatedUser.getInstance().getUserId(),
						Boolean.toString(false), AuthenticatedUser.getInstance().getUserId() };
			} else {
				where = DatabaseContract.UserTables.nonRoleUsersSelection();
				whereArgs = new String[] { orgRefId, AuthenticatedUser.getInstance().getUserId(),
						String.valueOf(100),
						Boolean.toString(false), AuthenticatedUser.getInstance().getUserId() };

				// A group key switches to the ungrouped-members URI and a hand-written selection
				// that excludes existing members of that group, with three arguments.
				if(!TextUtils.isEmpty(groupUnikey)){
					// Only users who are not yet members of the group
					uri = DatabaseContract.GroupMemberTables.ungroupedMembersUri;
					where = "deletedDate = 0 AND orgID =? AND userId !=?  AND roleId != 100 AND "
							+ DatabaseContract.UserTables.nonAdminUserFilter
							+ " AND userId NOT IN (SELECT memberId FROM GroupMember WHERE groupRefId =?)";

					whereArgs = new String[]{orgRefId, AuthenticatedUser.getInstance().getUserId(), groupUnikey};
				}
			}

			try {

				// loadInBackground runs the query synchronously on the calling thread, which here
				// is onCreate on the main thread.
				cursor = new CursorLoader(getActivity(), uri, null, where, whereArgs, sort).loadInBackground();

				if (cursor != null && cursor.moveToFirst()) {

					do {

						contact = Contact2.fromCursor(cursor);
						// Rows that Contact2.fromCursor cannot turn into a contact are skipped.
						if (contact != null) {
							String letter;
							// Example: "Anna" gives "a"; "3D Team" gives "3", which is not a
							// letter, so it becomes "#"; an empty name also ends up under "#".
							if (AppUtils.isEmpty(contact.name)) {
								letter = "";
							} else {
								letter = String.valueOf(contact.name.charAt(0))
										.toLowerCase();
							}
							if (TextUtils.isEmpty(letter)
									|| !Character.isLetter(letter.charAt(0))) {
								letter = "#";
							}

							// Blocked contacts are left out of every group.
							if(!contact.isBlocked) {
								if (contactsByLetter.containsKey(letter)) {
									ArrayList<Contact2> names = contactsByLetter.get(letter);
									names.add(contact);
								} else {
									ArrayList<Contact2> names = new ArrayList<Contact2>();
									names.add(contact);
									contactsByLetter.put(letter, names);
								}
							}
						}
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {

				// A failure mid-iteration ends the loop but keeps the contacts already grouped;
				// the outer catch covers profile and selection setup, and finally always closes
				// the cursor.
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Stops the spinner on the UI thread and shows the "updated" toast only when the spinner was
	 * showing and silent is false. The flag is cleared right away and again inside the runnable,
	 * so it is reset even if posting fails, for example with no activity.
	 */
	private void finishRefresh(final boolean silent) {
		try{
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (swipeRefreshLayout.isRefreshing()) {
						swipeRefreshLayout.setRefreshing(false);
						if (!silent) {
							AppUtils.showToast(getAppContext(),R.string.msg_your_contact_list_has_been_updated);
						}
					}

					syncInProgress = false;
				}
			});
		}catch (Exception e){
			e.printStackTrace();
		}
		syncInProgress = false;
	}

	/**
	 * Must run from onCreateView before onActivityCreated, which uses listView; screenOrientation
	 * comes from the base fragment.
	 */
	public void initViews(View view) {
		emptyView = (TextView) view.findViewById(R.id.emptyElement);
		listView = (IndexableListView) view.findViewById(R.id.lst_view);
		listView.setFastScrollEnabled(true);
		listView.setOrientation(screenOrientation);
		swipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		setupScrollListener();
	}

	private void setupScrollListener(){
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Swipe-to-refresh is enabled only when the first row is at the top, so pulling
				// down mid-list scrolls instead; for example, with firstVisibleItem 5, refresh is
				// disabled.
				if (firstVisibleItem == 0) {
					swipeRefreshLayout.setEnabled(true);
				} else {
					swipeRefreshLayout.setEnabled(false);
				}
			}
		});
	}

	/**
	 * The checks run in order and the first match wins: own entry, forward-by-id, share, forward
	 * text, filter result, and otherwise open a chat. Apart from the own entry and the chat, each
	 * branch acts only when the host is ForwardActionActivity.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new  AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final Contact2 userInfo = ((Contact2)parent.getAdapter().getItem(position));
			if(userInfo == null){
				return;
			}

			final Bundle extras = new Bundle();
			extras.putParcelable("extra_user_details", userInfo);

			// Tapping the signed-in user opens their profile instead of any forward or chat flow.
			if(AuthenticatedUser.getInstance().getUserId().equals(userInfo.getUserId())) {
				UserProfileActivity.open(getActivity(), null);
				return ;
			}

			if (forwardMsgIds != null && !forwardMsgIds.isEmpty()) {
				String message = String.format(getResources()
						.getString(R.string.forward_dialog_message), userInfo.getDisplayName(-1));

				if (getActivity() instanceof ForwardActionActivity) {
					AppUtils.showConfirmDialog(getActivity(),
							message, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Runs only after the user confirms the dialog: forwards the
									// messages by id, then hands the chosen user back to the host
									// activity.
									ChatManager.getInstance(getAppContext())
											.forwardMessagesById(
													forwardMsgIds,
													userInfo.userId, false);

									((ForwardActionActivity) getActivity())
											.returnUserResult(getActivity(), userInfo);
								}
							});
				}
			} else if (isShareWith && getActivity() instanceof ForwardActionActivity) {
				// The multiple flag picks the list of URIs; otherwise the single URI is shared.
				if(shareWithMultiple){
					ForwardActionActivity.shareMultipleItems(getActivity(), userInfo, shareTextMessage, shareFilePaths,
							shareFileType);
				} else {
					ForwardActionActivity.shareSingleItem(getActivity(), userInfo, shareTextMessage, shareFilePath,
						shareFileType);
				}

			} else if (fwdMessage != null && getActivity() instanceof ForwardActionActivity) {
				/** Forward @fwdMessage in this block */
				((ForwardActionActivity)getActivity()).forwardSearchMessage2(fwdMessage,contentType, userInfo);
			} else if(isFilterWith && getActivity() instanceof ForwardActionActivity){
				// Returns the chosen contact to the caller under the filter key and closes the
				// host.
				Intent selected = new Intent();
				selected.putExtra("extra_file_filter_by", userInfo);
				getActivity().setResult(Activity.RESULT_OK, selected);
				getActivity().finish();
			} else {
				// Opens the chat with the contact bundle and closes the selector so back does not
				// return to it.
				UserCommunicationActivity.open(getActivity(), extras);
				getActivity().finish();

				LogUtils.trackAction(TAG + " , onItemClick(), " + (userInfo == null ? "userInfo object is null" : ""));
			}
		}
	};

	/**
	 * Marks the sync as running before the network check. When offline, it shows an error and ends
	 * the refresh silently. When online, the outcome arrives through the ResultCallback methods.
	 */
	private void startRefresh() {
		synchronized (lock) {
			syncInProgress = true;
			if (AppUtils.isNetworkAvailable((Context) getActivity())) {
				ContactSynchronizer.getInstance().executeSync(BaseRequest.Priority.LIGHT);
			} else {
				AppUtils.showToast(getActivity(),
						R.string.error_msg_server_connection_error);
				finishRefresh(true);
			}
		}
	}

	private void registerListener() {
		// Added in onResume and removed in onPause, so sync callbacks arrive only while the
		// fragment is resumed.
		ContactSynchronizer.getInstance().addListener(this);
	}

	private void unregisterListener() {
		ContactSynchronizer.getInstance().removeListener(this);
	}

	@Override
	public void onSuccess(BaseRequest baseRequest) {

	}

	@Override
	public void onFailure(BaseRequest baseRequest) {
		// A failed sync stops the spinner without the "updated" toast.
		finishRefresh(true);
	}

	@Override
	public void onComplete(BaseRequest baseRequest) {

	}

	// ---------------------------------------- Fragment Lifecycle methods
	// -----------------------------

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The adapter is built here because the list view from onCreateView and the contacts from
		// onCreate both exist by now.
		super.onActivityCreated(savedInstanceState);

		if(getActivity() instanceof ForwardActionActivity) {
			((ForwardActionActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.select_contact_title));
		}

		adapter = new FavouriteListAdapter(getActivity());
		// Its filter results come back to onFilterComplete, which keeps the empty-state text in
		// step with the search.
		adapter.setFilterListener(this);

		listView.setOnItemClickListener(itemClickListener);
		listView.setAdapter(adapter);

		applyContacts();
		updateEmptyView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// screenOrientation is read again after the configuration change, and the list redraws its
		// index for the new layout.
		listView.setOrientation(screenOrientation);
		listView.invalidate();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be read first, since groupUnikey decides which query loadContacts runs.
		readArguments();
		loadContacts();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.select_contact_menu, menu);

		MenuItem item = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(item);
		// The hint depends on whether the host is the forward/share activity.
		searchView.setQueryHint(getString(getActivity()  instanceof  ForwardActionActivity ?
				R.string.hint_search : R.string.hint_search_contact));
		searchView.setOnQueryTextListener(this);
		applySearchViewTheme(searchView);

		setMenuIcons(menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.select_contact_layout, container, false);
		initViews(view);

		return view;
	}

	@Override
	public void onFilterComplete(int count) {
		updateEmptyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LogUtils.trackAction(TAG + " , onOptionsItemSelected(), " + AppUtils.describeMenuItem(item, true));
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Detaches the empty view, and after that resets the spinner so it does not stay visible
		// when the fragment resumes.
		if (listView != null) {
			listView.setEmptyView(null);
		}
		super.onPause();
		unregisterListener();

		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
			swipeRefreshLayout.destroyDrawingCache();
			swipeRefreshLayout.clearAnimation();
		}
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// The adapter is null until onActivityCreated; the letter index is shown only while the
		// query is empty, since filtered results are not grouped by letter.
		if (query != null && adapter != null) {
			listView.setIndexVisible(TextUtils.isEmpty(query));
			adapter.getFilter().filter(query);

			return true;
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to the SearchView; filtering already happens as
		// the text changes.
		return false;
	}

	@Override
	public void onRefresh() {
		// Ignores pulls while any instance has a sync in progress.
		if (!syncInProgress) {
			startRefresh();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		registerListener();
		// A sync started elsewhere may still be running, so the spinner is shown again to match
		// it.
		if (ContactSynchronizer.getInstance().isBusy()) {
			swipeRefreshLayout.setRefreshing(true);
		}
	}

}
