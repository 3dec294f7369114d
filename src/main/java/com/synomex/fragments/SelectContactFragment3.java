/*
 * Shows the contact list in sections and lets the user pick one contact, either to open a
 * conversation or, when a group key came in the arguments, to add that contact to the target
 * GroupInfoFragment. Contacts are loaded in onCreate, split by groupContacts either by first
 * letter or by a per-user tag chosen in GroupByDialog, and handed to FavouriteListAdapter. The
 * search view filters that adapter, and the filter callback refreshes the empty view.
 * Pull-to-refresh starts a ContactSynchronizer run guarded by the static syncing flag, and the
 * fragment listens to the synchronizer only between onResume and onPause. The current tag is read
 * through SyncItem.loadCurrent whenever the list reloads.
 */
package com.synomex.fragments;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.BaseActivity;
import com.synomex.CommonActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.UserProfileActivity;
import com.synomex.ViewContactActivity;
import com.synomex.adapter.FavouriteListAdapter;
import com.synomex.integration.UserTagStore;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.model.FieldTagSync;
import com.synomex.model.SyncItem;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.BaseRequest;
import com.synomex.request.ClientEvent;
import com.synomex.request.ContactSynchronizer;
import com.synomex.request.ResultCallback;
import com.synomex.request.TagsRequest;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.IntegrationLoader;
import com.synomex.utils.AppUtils;
import com.synomex.utils.FontUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThemeUtils;
import com.synomex.widgets.IndexableListView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectContactFragment3 extends BaseFragment
		implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, Filter.FilterListener, ResultCallback {

	/**
	 * Prefix for every trackAction message in this file.
	 */
	public final static String TAG = "av";
	/**
	 * Orders the group keys that getGroupKey makes for date tags, parsing them with the same "MMM
	 * dd, yyyy" pattern that getGroupKey formats with. An empty first key sorts after the other
	 * key, and an empty second key sorts before it. If either key fails to parse, the trace is
	 * printed and the keys fall back to case-insensitive text order. For example, "Mar 02, 2020"
	 * against "Jan 15, 2021" compares as dates, so the March key comes first.
	 */
	public static final Comparator DATE_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			String str1 = (String) o1;
			if (str1.isEmpty()) {
				return Integer.MAX_VALUE;
			}
			String str2 = (String) o2;
			if (str2.isEmpty()) {
				return Integer.MIN_VALUE;
			}
			try {
				SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy");
				return df.parse((String) o1).compareTo(df.parse((String) o2));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return str1.compareToIgnoreCase(str2);
		}
	};
	/**
	 * Orders section keys for name grouping and for text tags: empty keys go last, then the "#"
	 * bucket that groupContacts uses for names not starting with a letter, then the rest
	 * case-insensitively. For the keys "b", "#" and "a", the order is a, b, #.
	 */
	public static final Comparator NAME_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			String s1 = (String) o1;
			if (s1.isEmpty()) {
				return Integer.MAX_VALUE;
			}
			String s2 = (String) o2;
			if (s2.isEmpty()) {
				return Integer.MIN_VALUE;
			}
			if (s1.compareToIgnoreCase("#") == 0) {
				return Integer.MAX_VALUE;
			}
			if (s2.compareToIgnoreCase("#") == 0) {
				return Integer.MIN_VALUE;
			}
			return s1.toLowerCase().compareToIgnoreCase(s2.toLowerCase());
		}
	};
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Static, so it is shared by every instance of this fragment. It is set in startSync and
	 * cleared in onRefreshFinished, and while it is set onRefresh starts no new sync.
	 */
	private static boolean syncing;
	private IndexableListView listView;
	private TextView groupByText;
	private SearchView searchView;
	private ImageButton clearButton;
	/**
	 * Held by startSync while it sets the sync flag and starts the request.
	 */
	private Object lock = new Object();
	/**
	 * Built from the application context when the fragment is constructed, so it does not depend
	 * on the fragment being attached.
	 */
	private PreferenceStore prefs = new PreferenceStore(App.getInstance().getApplicationContext());
	/**
	 * Header click handler: any search is cleared first, then GroupByDialog opens. The picked
	 * tag's display name is stored as the user's field tag id, and its sort name is stored under
	 * that display name; updateGroupByLabel reads that value back when a tag has no sort name. A
	 * null pick, the Name row, stores an empty id.
	 */
	private View.OnClickListener groupByClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (searchView != null) {
				clearSearch(searchView);
			}
			showGroupByDialog(new GroupSelectListener() {
				public void onGroupSelected(SyncItem orgFieldTag) {
					prefs.setUserFieldTagId(orgFieldTag == null ? "" : orgFieldTag.getDisplayName());
					if (orgFieldTag != null) {
						prefs.putString(orgFieldTag.getDisplayName(), orgFieldTag.getSortName());
					}
					setSelectedGroup(orgFieldTag);
					updateGroupByLabel(orgFieldTag);
					LogUtils.trackAction(TAG + ", " + "onClick(), " + (orgFieldTag == null ? "orgFieldTag object is null" : orgFieldTag.getSortName()));

				}
			});
		}
	};
	private FavouriteListAdapter adapter;
	/**
	 * Read from the arguments. A non-empty groupKey limits the list to contacts not yet in that
	 * group, and a click then adds the contact instead of opening a conversation.
	 */
	private String groupKey;
	private String groupName;
	private TextView emptyElement;
	private TextView emptyText;
	/**
	 * The tag the list is grouped by, or null for first-letter grouping; the letter index shows
	 * only while this is null and no query is typed.
	 */
	private SyncItem selectedGroup;
	/**
	 * Filled by loadContacts; every regrouping works from this list.
	 */
	private ArrayList<Contact2> contacts;
	/**
	 * Text watcher that toggles the clear button, hides the letter index while text is typed under
	 * name grouping, and filters the adapter on each change.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {
		public void afterTextChanged(Editable editable) {
		}

		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			updateClearButton(charSequence.toString());
			if (selectedGroup == null) {
				listView.setIndexVisible(TextUtils.isEmpty(charSequence.toString()));
			}
			adapter.getFilter().filter(charSequence);
		}
	};
	/**
	 * Click routing: a null item is ignored, and the signed-in user opens their own profile. With
	 * a group key, a confirm dialog pops this screen and adds the contact to the target
	 * GroupInfoFragment. Otherwise a conversation opens with the contact in the bundle, and the
	 * host activity is finished. With a group key but no GroupInfoFragment target, the click does
	 * nothing.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final Contact2 contact = (Contact2) adapter.getItem(position);
			LogUtils.trackAction(TAG
					+ ","
					+ "onItemClick(), "
					+ (contact == null ? "userInfo object is null" : ""));
			if (contact == null) {
				return;
			}
			Bundle bundle = new Bundle();
			bundle.putParcelable("extra_user_details", contact);
			if (AuthenticatedUser.getInstance().getUserId().equals(contact.getUserId())) {
				UserProfileActivity.open(getActivity(), null);
				return;
			}
			if (!TextUtils.isEmpty(groupKey)) {
				final Fragment target = getTargetFragment();
				if (target != null && (target instanceof GroupInfoFragment)) {
					String name = contact.getDisplayName(-1);
					AppUtils.showConfirmDialog(getActivity(), String.format("Add %s to %s group?", new Object[] { name, groupName }), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int button) {
							LogUtils.trackAction(TAG + "," + "add group : dialog onClick(), OK");
							// The back stack is popped before addParticipant runs on the captured
							// target.
							getActivity().getFragmentManager().popBackStack();
							((GroupInfoFragment) target).addParticipant(contact);
						}
					});
				}
				return;
			}
			UserCommunicationActivity.open(getActivity(), bundle);
			getActivity().finish();
		}
	};

	/**
	 * buildArgs takes the name first and the key second, the reverse of this method's parameters.
	 */
	public static SelectContactFragment3 newInstance(String contactGroupUniKey, String contactGroupName) {
		SelectContactFragment3 f = new SelectContactFragment3();
		f.setArguments(buildArgs(contactGroupName, contactGroupUniKey));
		return f;
	}

	/**
	 * Builds the section key from one user's tag value. Kind 1 uses the created-on text lowercased
	 * and trimmed. Kind 2 reparses that text as a date and formats it as "MMM dd, yyyy", so
	 * DATE_COMPARATOR can parse it back. A null tag, an empty value or any other kind gives "",
	 * which both comparators sort last.
	 */
	public static String getGroupKey(FieldTagSync orgFieldTag) {
		if (orgFieldTag == null) {
			return "";
		}
		switch (orgFieldTag.getOwner().getKind()) {
		case 1:
			return !TextUtils.isEmpty(orgFieldTag.getCreatedOn()) ? orgFieldTag.getCreatedOn().toLowerCase().trim() : "";
		case 2:
			return !TextUtils.isEmpty(orgFieldTag.getCreatedOn()) ? AppUtils.formatDate("MMM dd, yyyy", AppUtils.parseDate(orgFieldTag.getCreatedOn())) : "";
		}
		return "";
	}

	/**
	 * Splits contacts into sections and returns them in a TreeMap, ordered by DATE_COMPARATOR when
	 * the chosen tag has kind 2 and by NAME_COMPARATOR otherwise. With a tag, each contact is
	 * keyed by its user's tag value; users without a value fall into the "" section. Without a
	 * tag, the key is the lowercased first letter of the name, or "#" for an empty name or a
	 * non-letter start. For example, "Bob", "alice" and "42 Club" give sections a, b and #, in
	 * that order. Contacts keep their input order inside each section.
	 */
	public static Map<String, ArrayList<Contact2>> groupContacts(ArrayList<Contact2> contacts, SyncItem orgFieldTag) {
		Map<String, ArrayList<Contact2>> sortedContacts = new LinkedHashMap<String, ArrayList<Contact2>>();
		if (orgFieldTag != null) {
			// The map is keyed by user id, as the lookup below shows.
			Map<String, FieldTagSync> userTags = new UserTagStore(App.getInstance().getApplicationContext()).mapByTag(App.getInstance().getApplicationContext(), orgFieldTag);
			for (Contact2 contact : contacts) {
				String key = getGroupKey(userTags.get(contact.getUserId()));
				ArrayList<Contact2> list = sortedContacts.containsKey(key) ? sortedContacts.get(key) : new ArrayList<Contact2>();
				list.add(contact);
				sortedContacts.put(key, list);
			}
		} else {
			for (Contact2 contact : contacts) {
				String subCharFirst = AppUtils.isEmpty(contact.name) ? "" : String.valueOf(contact.name.charAt(0)).toLowerCase();
				if (TextUtils.isEmpty(subCharFirst) || !Character.isLetter(subCharFirst.charAt(0))) {
					subCharFirst = "#";
				}
				if (sortedContacts.containsKey(subCharFirst)) {
					ArrayList<Contact2> list = sortedContacts.get(subCharFirst);
					list.add(contact);
					sortedContacts.put(subCharFirst, list);
				} else {
					ArrayList<Contact2> list = new ArrayList<Contact2>();
					list.add(contact);
					sortedContacts.put(subCharFirst, list);
				}
			}
		}
		// The LinkedHashMap only collects the sections; the TreeMap fixes their order. Keys that
		// the comparator ranks equal share one entry, and the later list replaces the earlier one.
		TreeMap<String, ArrayList<Contact2>> sorted = new TreeMap<String, ArrayList<Contact2>>(orgFieldTag != null && orgFieldTag.getKind() == 2 ? DATE_COMPARATOR : NAME_COMPARATOR);
		sorted.putAll(sortedContacts);
		return sorted;
	}

	/**
	 * Only logs the search item expanding and collapsing; returning true lets both happen.
	 */
	private void setupMenuIcons(Menu menu) {
		MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search), new MenuItemCompat.OnActionExpandListener() {
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				LogUtils.trackAction(TAG + "," + "onMenuItemActionCollapse(), " + menuItem.getTitle());
				return true;
			}

			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				LogUtils.trackAction(TAG + "," + "onMenuItemActionExpand(), " + menuItem.getTitle());
				return true;
			}
		});
	}

	/**
	 * Binds the layout views and forces the group-by header visible. The header text and arrow
	 * tint use the red secondary color under theme 4 and the secondary primary color otherwise.
	 */
	private void initViews(View v) {
		emptyElement = (TextView) v.findViewById(R.id.emptyElement);
		emptyText = (TextView) v.findViewById(R.id.txtEmpty);
		listView = (IndexableListView) v.findViewById(R.id.lst_view);
		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
		v.findViewById(R.id.action_group_by_layout).setVisibility(View.VISIBLE);
		groupByText = ((TextView) v.findViewById(R.id.tv_action_group_by));
		groupByText.setTypeface(FontUtils.getRegularTypeface(getAppContext()));
		v.findViewById(R.id.action_group_inner_layout).setOnClickListener(groupByClickListener);
		groupByText.setTextColor(AuthenticatedUser.getInstance().getThemeId() == 4 ?
				getResources().getColor(R.color.color_red_secondary) :
				getResources().getColor(R.color.color_secondary_primary_300));
		((ImageView) v.findViewById(R.id.iv_action_group_by))
				.setImageDrawable(AppUtils.getTintedDrawable(getActivity(), R.drawable.ic_arrow_down_blue, AuthenticatedUser.getInstance().getThemeId() == 4 ? R.color.color_red_secondary : R.color
						.color_secondary_primary_300));

		// Needs listView and swipeLayout bound above.
		setupScrollListener();
	}

	/**
	 * Shows the dialog from the UI thread; the listener is assigned straight to the dialog's field
	 * before show.
	 */
	private void showGroupByDialog(final GroupSelectListener groupSelectListener) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				GroupByDialog newDialogbFragment = new GroupByDialog();
				newDialogbFragment.listener = groupSelectListener;
				newDialogbFragment.show(getFragmentManager(), "Dialog");
			}
		});
	}

	/**
	 * Changes visibility only when it must flip: shown for non-empty text, hidden for empty text.
	 */
	private void updateClearButton(String text) {
		if (clearButton.getVisibility() == View.VISIBLE) {
			if (TextUtils.isEmpty(text)) {
				clearButton.setVisibility(View.GONE);
			}
		} else if (!TextUtils.isEmpty(text)) {
			clearButton.setVisibility(View.VISIBLE);
		}
	}

	private static Bundle buildArgs(String contactGroupName, String contactGroupUniKey) {
		Bundle bundle = new Bundle();
		bundle.putString("extra_group_name", contactGroupName);
		bundle.putString("extra_group_unikey", contactGroupUniKey);
		return bundle;
	}

	private void setTitle() {
		if (getActivity() instanceof CommonActivity) {
			((CommonActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.people));
		} else if (getActivity() instanceof ViewContactActivity) {
			((ViewContactActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.select_people));
		}
	}

	private void setIndexVisible(boolean indexVisible) {
		listView.setIndexVisible(indexVisible);
	}

	/**
	 * The subtitle shows the loaded contact count, or 0 when nothing is loaded yet.
	 */
	private void updateSubtitle() {
		if (getActivity() instanceof CommonActivity) {
			((CommonActivity)getActivity()).toolbar.setSubtitle(String.format(getResources().getString(R.string.xx_contacts), new Object[] { contacts == null ? 0 : contacts.size() }));
		} else if (getActivity() instanceof ViewContactActivity) {
			((ViewContactActivity) getActivity()).toolbar.setSubtitle(String.format(getResources().getString(R.string.xx_contacts), new Object[] { contacts == null ? 0 : contacts.size() }));
		}
	}

	/**
	 * The label is the Name string for a null tag. Otherwise it is the tag's sort name, or, when
	 * that is empty, the value that prefs stored under the tag's display name. The header is
	 * hidden while the adapter holds no rows.
	 */
	private void updateGroupByLabel(SyncItem orgFieldTag) {
		String labelText = getResources().getString(R.string.name_text);
		if (orgFieldTag != null) {
			labelText = TextUtils.isEmpty(orgFieldTag.getSortName()) ? prefs.getString(orgFieldTag.getDisplayName()) : orgFieldTag.getSortName();
		}
		groupByText.setText(labelText);
		if (getView() != null) {
			getView().findViewById(R.id.action_group_by_layout).setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Ends a refresh on the UI thread. Only while the spinner is showing does it stop the spinner,
	 * toast unless silent, reload and regroup the contacts, and refresh the subtitle. The sync
	 * flag is cleared inside the posted task and also right away below, so a new refresh is
	 * allowed even when posting throws, as when getActivity() is null and the exception is
	 * printed.
	 */
	private void onRefreshFinished(final boolean silent) {
		try {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (swipeLayout.isRefreshing()) {
						swipeLayout.setRefreshing(false);
						if (!silent) {
							AppUtils.showToast(getAppContext(), R.string.msg_your_contact_list_has_been_updated);
						}
						if (adapter != null) {
							reload();
							updateSubtitle();
						}
					}
					syncing = false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		syncing = false;
	}

	private void readArguments() {
		if (getArguments() == null) {
			return;
		}
		Bundle arguments = getArguments();
		// Missing keys become "", so groupKey is null only when there are no arguments at all.
		groupKey = arguments.containsKey("extra_group_unikey") ? arguments.getString("extra_group_unikey") : "";
		groupName = arguments.containsKey("extra_group_name") ? arguments.getString("extra_group_name") : "";
	}

	private void loadContacts() {
		// A null groupKey loads every contact; any other value, including "", asks for the
		// contacts not in that group.
		contacts = groupKey == null ? Contact2.loadAllContacts() : Contact2.loadContactsNotInGroup(getAppContext(), groupKey);
	}

	/**
	 * Regroups by the current tag from SyncItem.loadCurrent. It needs the adapter from
	 * setupAdapter and the contacts from loadContacts, so it runs from onActivityCreated and
	 * reload.
	 */
	private void loadSelectedGroup() {
		SyncItem group = SyncItem.loadCurrent(getActivity());
		selectedGroup = group;
		setIndexVisible(group == null);
		adapter.setGroups(getGroupedContacts(group));
		updateGroupByLabel(group);
	}

	/**
	 * Loading comes first so that the regrouping sees the fresh list.
	 */
	private void reload() {
		loadContacts();
		loadSelectedGroup();
	}

	/**
	 * Pull-to-refresh is enabled only while the first row is at the top, so a downward swipe
	 * mid-list scrolls the list instead.
	 */
	private void setupScrollListener() {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				swipeLayout.setEnabled(firstVisibleItem == 0);
			}

			public void onScrollStateChanged(AbsListView absListView, int state) {
			}
		});
	}

	/**
	 * Chooses between two empty views. With no contacts at all, the list shows the no-contacts
	 * text and returns before the adapter is checked. Otherwise, when the adapter's filtered rows
	 * are empty, it shows the no-match text.
	 */
	private void updateEmptyView() {
		if (listView == null) {
			return;
		}
		if ((contacts == null || contacts.isEmpty()) && emptyText != null) {
			emptyText.setText(getString(R.string.you_have_no_contacts));
			listView.setEmptyView(emptyText);
			return;
		}
		if (adapter == null || !adapter.isEmpty() || emptyElement == null) {
			return;
		}
		emptyElement.setText(getString(R.string.no_people_found));
		listView.setEmptyView(emptyElement);
	}

	/**
	 * Sets the flag before checking the network, so a second pull is ignored. Offline, it toasts
	 * and ends the refresh silently, which clears the flag again.
	 */
	private void startSync() {
		synchronized (lock) {
			syncing = true;
			if (AppUtils.isNetworkAvailable((Context) getActivity())) {
				ContactSynchronizer.getInstance().executeSync(BaseRequest.Priority.LIGHT);
			} else {
				AppUtils.showToast((Context) getActivity(), "Server connection error.");
				onRefreshFinished(true);
			}
		}
	}

	private void registerSyncListener() {
		ContactSynchronizer.getInstance().addListener(this);
	}

	private void unregisterSyncListener() {
		ContactSynchronizer.getInstance().removeListener(SelectContactFragment3.this);
	}

	/**
	 * The adapter's filter results come back through onFilterComplete. The orientation field kept
	 * by onConfigurationChanged is applied here.
	 */
	public void setupAdapter() {
		adapter = new FavouriteListAdapter(getActivity());
		if (adapter != null) {
			listView.setAdapter(adapter);
			adapter.setFilterListener(this);
		}
		listView.setOnItemClickListener(itemClickListener);
		listView.setFastScrollEnabled(true);
		listView.setOrientation(orientation);
	}

	/**
	 * Posts the regroup to the UI thread and skips it when no adapter exists yet. Unlike
	 * loadSelectedGroup, it leaves the header label to the caller.
	 */
	public void setSelectedGroup(final SyncItem orgFieldTag) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (adapter != null) {
					selectedGroup = orgFieldTag;
					setIndexVisible(orgFieldTag == null);
					adapter.setGroups(getGroupedContacts(orgFieldTag));
				}
			}
		});
	}

	@Override
	public void onSuccess(BaseRequest result) {
	}

	public Map<String, ArrayList<Contact2>> getGroupedContacts(SyncItem orgFieldTag) {
		return groupContacts(contacts, orgFieldTag);
	}

	/**
	 * A failed sync ends the refresh silently, with no update toast.
	 */
	@Override
	public void onFailure(BaseRequest result) {
		onRefreshFinished(true);
	}

	@Override
	public void onComplete(BaseRequest result) {

	}


	/**
	 * Runs after onCreate has loaded the contacts and onCreateView has built the adapter, so the
	 * first grouping and the empty view can be computed here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadSelectedGroup();
		updateEmptyView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		orientation = newConfig.orientation;
		listView.setOrientation(orientation);
		listView.invalidate();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are read before loadContacts, which depends on groupKey.
		readArguments();
		setTitle();

		loadContacts();
	}

	/**
	 * Inflates the menu through the activity's delegate and wires the search view to this
	 * fragment's query callbacks. The menu's group-by item is hidden, leaving the header as the
	 * way into GroupByDialog.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		((BaseActivity) getActivity()).delegate.getMenuInflater().inflate(R.menu.select_contact_menu, menu);
		searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
		searchView.setQueryHint(getString(R.string.hint_search_contact));
		searchView.setOnQueryTextListener(this);
		AppUtils.styleSearchView(searchView);
		setupSearchView(searchView);
		setupMenuIcons(menu);
		menu.findItem(R.id.action_group_by).setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.select_contact_layout, container, false);

		initViews(v);
		setupAdapter();

		return v;
	}

	/**
	 * Called by the adapter's filter when a search finishes, so the empty view matches the
	 * filtered rows.
	 */
	@Override
	public void onFilterComplete(int count) {
		updateEmptyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LogUtils.trackAction(TAG + "," + "onOptionsItemSelected(), " + AppUtils.describeMenuItem(item, true));
		// The default branch sits before the search case, but a switch matches by value, so the
		// search item still returns true.
		switch (item.getItemId()) {
		case R.id.action_group_by:
			// Unlike the header listener, this path leaves the header label unchanged.
			showGroupByDialog(new GroupSelectListener() {
				public void onGroupSelected(SyncItem orgFieldTag) {
					prefs.setUserFieldTagId(orgFieldTag == null ? "" : orgFieldTag.getDisplayName());
					if (orgFieldTag != null) {
						prefs.putString(orgFieldTag.getDisplayName(), orgFieldTag.getSortName());
					}
					setSelectedGroup(orgFieldTag);
					LogUtils.trackAction(TAG + ", " + "setOnItemClickListener(), " + (orgFieldTag == null ? "orgFieldTag object is null" : orgFieldTag.getSortName()));
				}
			});
			return true;
		default:
			return super.onOptionsItemSelected(item);
		case R.id.action_search:
			return true;
		}
	}

	/**
	 * The synchronizer listener is removed here and added back in onResume, so sync callbacks
	 * reach only a resumed fragment. The spinner is stopped as well.
	 */
	@Override
	public void onPause() {
		super.onPause();

		unregisterSyncListener();

		if (swipeLayout != null) {
			swipeLayout.setRefreshing(false);
			swipeLayout.destroyDrawingCache();
			swipeLayout.clearAnimation();
		}
	}

	/**
	 * Search callback: hides the letter index while a query is typed or a tag grouping is active,
	 * then filters the adapter. Returns false before the adapter exists.
	 */
	@Override
	public boolean onQueryTextChange(String query) {
		if (query != null) {
			if (adapter == null) {
				return false;
			}
			listView.setIndexVisible(TextUtils.isEmpty(query) && selectedGroup == null);
			adapter.getFilter().filter(query);
			return true;
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	/**
	 * Ignored while the static flag shows a sync in progress.
	 */
	@Override
	public void onRefresh() {
		if (!syncing) {
			startSync();
		}
	}

	/**
	 * If a sync is already running when the fragment comes back, the spinner is shown again to
	 * match it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((BaseActivity) getActivity()).refreshOptionsMenu();
		registerSyncListener();
		if (ContactSynchronizer.getInstance().isBusy()) {
			swipeLayout.setRefreshing(true);
		}
	}

	interface GroupSelectListener {
		void onGroupSelected(SyncItem group);
	}

	/**
	 * Single-choice list adapter for the dialog. Row 0 is the Name row that parseGroups adds, and
	 * the remaining rows are tags.
	 */
	public static class ContactGroupAdapter extends ArrayAdapter {
		Context context;
		ArrayList<SyncItem> groups;

		public ContactGroupAdapter(Context context, ArrayList<SyncItem> groups) {
			super(context, android.R.layout.simple_list_item_single_choice, groups);
			this.groups = groups;
			this.context = context;
		}

		/**
		 * Finds the row to check for the current tag. A null tag gives row 0. From row 1 on, a row
		 * matches when its sort name or display name equals the tag's, ignoring case. No match
		 * falls back to row 0, the Name row.
		 */
		public int getGroupPosition(SyncItem contactGroup) {
			if (contactGroup == null) {
				return 0;
			}
			for (int i = 1; i < groups.size(); i++) {
				if (groups.get(i).getSortName().equalsIgnoreCase(contactGroup.getSortName())) {
					return i;
				}
				if (groups.get(i).getDisplayName().equalsIgnoreCase(contactGroup.getDisplayName())) {
					return i;
				}
			}
			return 0;
		}

		public SyncItem getGroup(int position) {
			return groups.get(position);
		}

		public void addGroups(ArrayList<SyncItem> newGroups) {
			groups.addAll(newGroups);
			notifyDataSetChanged();
		}

		public int indexOfGroup(SyncItem group) {
			return super.getPosition(group);
		}

		public void removeGroups(ArrayList<SyncItem> groupsToRemove) {
			groups.removeAll(groupsToRemove);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return getGroup(position);
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

		@Override
		public int getPosition(Object group) {
			return indexOfGroup((SyncItem) group);
		}

		@Override
		@TargetApi(21)
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView supplies the CheckedTextView from the single-choice layout. The check
			// mark is tinted with IntegrationLoader.pendingKey parsed as a color when that key is
			// set, and with the user's theme primary color otherwise. A failing parse is printed
			// and the default tint kept.
			CheckedTextView v = (CheckedTextView) super.getView(position, convertView, parent);
			try {
				v.setCheckMarkTintList(ColorStateList.valueOf(TextUtils.isEmpty(IntegrationLoader.pendingKey) ? ContextCompat.getColor(context, ThemeUtils.getPrimaryColorRes(AuthenticatedUser.getInstance())) : Color.parseColor(IntegrationLoader.pendingKey)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			v.setText(groups.get(position).getSortName());

			return v;
		}

	}

	/**
	 * Non-static inner class, so it can use the fragment's TAG and getAppContext. It fetches tags
	 * as it is created, shows a loading wheel until the response arrives, and reports the picked
	 * row through listener, with row 0 passed as null.
	 */
	public class GroupByDialog extends DialogFragment implements ResponseListener {

		private View dialogView;
		private GroupSelectListener listener;
		private ListView listView;
		private ProgressWheel loadingWheel;
		private LinearLayout emptyLayout;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The fetch starts before the view below is built; its response later fills listView
			// and hides the wheel.
			fetchGroups();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
			builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int button) {
					LogUtils.trackAction(TAG + ", " + "onClick(), Group by dialog");
					dialogInterface.dismiss();
				}
			});
			dialogView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.single_choice_dialog_layout, null, false);
			builder.setView(dialogView);
			try {
				dialogView.findViewById(R.id.tvTitleDialog).setBackgroundColor(TextUtils.isEmpty(IntegrationLoader.pendingKey) ? ContextCompat.getColor(getActivity(), ThemeUtils.getPrimaryColorRes(AuthenticatedUser.getInstance())) : Color.parseColor(IntegrationLoader.pendingKey));
			} catch (Exception e) {
				e.printStackTrace();
			}
			((TextView)dialogView.findViewById(R.id.tvTitleDialog)).setTextColor(AuthenticatedUser.getInstance().getThemeId() == 2 ? getResources().getColor(R.color.primary_text_default_material_light) : getResources().getColor(R.color.primary_text_default_material_dark));

			listView = ((ListView) dialogView.findViewById(R.id.menu_list));
			loadingWheel = ((ProgressWheel) dialogView.findViewById(R.id.loading_wheel));
			emptyLayout = (LinearLayout) dialogView.findViewById(R.id.emptyLayout);
			showLoading(true);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
					String pos1 = pos + "";
					LogUtils.trackAction(TAG
							+ ", "
							+ " Group by dialog onItemClick(), " + pos1);
					// Row 0 is the Name row and maps to null, which means first-letter grouping.
					listener.onGroupSelected(pos == 0 ? null : (SyncItem) adapterView.getAdapter().getItem(pos));
					dismiss();
				}
			});
			return builder.create();
		}

		/**
		 * Offline, it toasts and returns without firing a request. Exceptions while building or
		 * firing the request are logged and their message toasted. The request is given the main
		 * looper.
		 */
		public void fetchGroups() {
			try {
				if (!AppUtils.isNetworkAvailable(getAppContext())) {
					AppUtils.showToast(getAppContext(), R.string.network_connection_not_available);
					return;
				}
				TagsRequest organizationsRequest = new TagsRequest(getAppContext());
				organizationsRequest.setListener(this);
				organizationsRequest.setLooper(Looper.getMainLooper());
				organizationsRequest.fire();
			} catch (Exception e) {
				LogUtils.logThrowable(SelectContactFragment3.class.getSimpleName(), e);
				AppUtils.showToast(getAppContext(), e.getMessage());
			}
		}

		/**
		 * Maps each JSON tag to a SyncItem. "name" becomes the sort name shown in the list, and
		 * "_id" becomes the display name that prefs store as the field tag id. "fieldType" becomes
		 * the kind that picks the comparator in groupContacts. Null entries are skipped.
		 */
		private void parseGroups(JSONArray orgFieldTagArray) throws JSONException {
			if (orgFieldTagArray == null) {
				return;
			}
			final ArrayList<SyncItem> groups = new ArrayList<SyncItem>();
			for (int i = 0; i < orgFieldTagArray.length(); i++) {
				JSONObject json = orgFieldTagArray.getJSONObject(i);
				if (json != null) {
					SyncItem group = new SyncItem();
					group.setSortName((String) AppUtils.getJsonValue(json, "name"));
					group.setDisplayName((String) AppUtils.getJsonValue(json, "_id"));
					group.setKind(AppUtils.getJsonInt(json, "fieldType"));
					groups.add(group);
				}
			}
			// On the UI thread, the tags are sorted by SyncItem's natural order and the Name row
			// is put in front, so positions match getGroupPosition. The current tag's row is then
			// checked.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					showLoading(false);
					if (groups.size() > 0) {
						Collections.sort(groups);
					}
					SyncItem zeroElement = new SyncItem();
					zeroElement.setSortName(getAppContext().getString(R.string.name_text));
					groups.add(0, zeroElement);
					ContactGroupAdapter adapter = new ContactGroupAdapter(getActivity(), groups);
					listView.setAdapter(adapter);
					listView.setVisibility(View.VISIBLE);
					listView.clearChoices();
					listView.setItemChecked(adapter.getGroupPosition(SyncItem.loadCurrent(getActivity())), true);
					dialogView.invalidate();
				}
			});
		}

		public void showLoading(boolean show) {
			loadingWheel.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onResponse(ApiError error, Object result, ClientEvent event) {
			// With no error, the result's "data" array is parsed; an error or a missing array
			// hides the wheel and shows the empty layout.
			try {
				// The response must be a JSONObject holding a "data" array. A cast or parse
				// failure is printed and the empty layout is shown.
				JSONArray orgFieldTagArray = error == null ? (JSONArray) AppUtils.getJsonValue((JSONObject) result, "data") : null;
				if (orgFieldTagArray != null) {
					parseGroups(orgFieldTagArray);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			showLoading(false);
			emptyLayout.setVisibility(View.VISIBLE);
		}
	}
}
