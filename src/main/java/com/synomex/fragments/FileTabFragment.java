/*
 * Lists chat messages that carry media, read from a content provider, and filters them three ways:
 * by who sent or received them, by a file-type choice, and by search text. Tab clicks and
 * people-picker results set the shared fields sender, target, isGroup and tabIndex, then call
 * setFilter. setFilter leads to resetAndLoad and loadFiles, which turn those fields and
 * messageType into a SQL selection. LoadFilesTask runs the query off the main thread, and
 * buildItems removes duplicate rows before the adapter gets them. onCreateView must bind the views
 * before any load runs, because loads toggle those views directly. Search text only filters rows
 * the adapter already holds, and its result comes back through onFilterComplete.
 */
package com.synomex.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alphabiov3.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.synomex.App;
import com.synomex.BaseActivity2;
import com.synomex.SelectPeopleOrGroupActivity;
import com.synomex.adapter.FileListAdapter2;
import com.synomex.adapter.MessageAdapter;
import com.synomex.database.DatabaseContract;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.model.UserContact;
import com.synomex.scroll.EndlessScrollListener;
import com.synomex.service.IntegrationLoader;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThemeUtils;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Is the search-query listener, the click listener for the tab views, the list item-click listener
 * and the adapter's filter listener all at once. Each callback changes the same filter fields and
 * then reloads.
 */
public class FileTabFragment extends BaseSearchFragment implements
		SearchView.OnQueryTextListener,
		View.OnClickListener, AdapterView.OnItemClickListener,
		Filter.FilterListener {

    /**
     * Log prefix joined to the debug messages below; its value is used as it stands.
     */
    public static final String TAG;

    static {
        TAG = "v";
    }

    private FileListAdapter2 adapter;

    private RecyclerView recyclerView;
    private TextView emptyText;
    private ProgressWheel loadingWheel;
    private TextView emptyView;

    private RelativeLayout shareWithLayout;
    private RelativeLayout everyoneLayout;
    private RelativeLayout forYouLayout;
    private ImageView shareWithClear;

    private TextView everyoneText;
    private TextView shareWithText;
    private TextView forYouText;
    private TextView filterText;

    /**
     * Starts empty, and setupFilterSpinner replaces it with the fixed-size list built from
     * R.array.file_filter_list. Its indexes line up with the dialog rows and with
     * onFilterSelected.
     */
    private List<String> filterOptions = new ArrayList<String>();

    /**
     * -1 means no file-type clause, because buildFilterQuery is applied only when this is greater
     * than -1. Other values come from onFilterSelected: 1, 2 or 11 to 17.
     */
    private int messageType = -1;

    /**
     * Which tab is highlighted by updateTabSelection: 0 is everyone, 1 is for you, 2 is share
     * with. Values outside these fall back to everyone.
     */
    public int selectedTab = 0;

    private LinearLayoutManager layoutManager;
    private EndlessScrollListener scrollListener;
    /**
     * Separate from selectedTab. A value of 2 makes loadFiles show only files sent by the current
     * user when sender is null. A value of 1 makes getEmptyMessage name the chosen contacts.
     */
    private int tabIndex;

    /**
     * sender and target hold user ids, group server names or display names, depending on which
     * path set them. loadFiles reads them each time it builds a query.
     */
    private String sender;
    private String target;

    private Contact2 userDetails;
    private boolean isGroup;
    private boolean fromSharedFile;

    private SearchView searchView;

    /**
     * Result of the most recent load. It is null before the first load ends, and refreshIfEmpty
     * checks it.
     */
    private ArrayList<Pair<String, List<ChatMessage>>> items;

    /**
     * While true, a tap on the everyone tab opens the sender picker. While false, the tap first
     * drops the target and shows everyone again.
     */
    private boolean showAll = true;

    /**
     * refreshIfEmpty sets this to true before its only load and nothing sets it back, so that
     * method loads at most once per instance.
     */
    private boolean exhausted;

    /**
     * Stores the page index, target and group flag under the keys that readArguments reads back in
     * onCreate.
     */
    public static FileTabFragment newInstance(int pageIndex, String target,
			boolean isGroup) {

		FileTabFragment fragment = new FileTabFragment();
		Bundle args = new Bundle();
        args.putInt("extra_pager_tab_index", pageIndex);
		args.putString("extra_target", target);
		args.putBoolean("extra_is_group", isGroup);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Uses the caller's bundle as it is. readArguments also reads the optional keys
	 * extra_messageType, extra_sender, extra_user_details and isFromSharedFile from it.
	 */
	public static FileTabFragment newInstanceFromBundle(Bundle args) {

		FileTabFragment fragment = new FileTabFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the fragment instance, so its filter fields and loaded items survive when the
		// activity is recreated. readArguments then runs only on the first creation.
		setRetainInstance(true);
		setHasOptionsMenu(true);
        readArguments();
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_file_tab, container,
				false);

		bindViews(rootView);

        // With a contact from the arguments, this replaces the sender and target that
        // readArguments derived, and picks the matching tab.
        bindShareWith(userDetails);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Only settings mode 4 or a shared-file launch starts loading here. In other cases nothing
        // loads until setMessageType, setFilter or refreshIfEmpty is called. The load is
        // asynchronous, so setupRecycler runs next and creates the adapter before the results
        // arrive on the main thread.
        if (SettingsManager.getSettings().getMode() == 4
                || fromSharedFile) {
			setMessageType(messageType);
		}

        setupRecycler();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Theme 2 gets the light-theme text color and a black arrow. Every other theme gets the
		// dark-theme color and the spinner arrow drawable.
		if (AuthenticatedUser.getInstance().getThemeId() == 2) {
			filterText
					.setTextColor(getResources()
							.getColor(
									R.color.primary_text_default_material_light));
			filterText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_arrow_down_black_24dp, 0);
		} else {
			filterText
					.setTextColor(getResources().getColor(
							R.color.primary_text_default_material_dark));
			filterText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.abc_spinner_mtrl_am_alpha, 0);
		}
	}

	public void bindViews(View rootView) {
		recyclerView = (RecyclerView) rootView.findViewById(R.id.fileRecycleView);
		emptyText = (TextView) rootView.findViewById(R.id.txtEmpty);
        emptyView = (TextView) rootView.findViewById(R.id.txtEmptyView);
		loadingWheel = (ProgressWheel) rootView.findViewById(R.id.loading_wheel);

		bindTabViews(rootView);
		// Runs after the fragment's own views are found, but it looks up the filter label in the
		// activity's view tree, not in rootView.
		setupFilterSpinner();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Clearing first stops items added by the activity or earlier calls from doubling up when
		// clearSearch invalidates the menu and this runs again.
		menu.clear();
		inflater.inflate(R.menu.post_or_note_menu, menu);

		// The shared menu resource also holds next and send actions, which this screen hides.
		// onPrepareOptionsMenu hides them again on every refresh.
		menu.findItem(R.id.menu_next).setVisible(false);
		menu.findItem(R.id.menu_send).setVisible(false);
		setMenuItemIcon(menu, R.id.action_search,
                R.drawable.ic_search_white_24dp);

		searchView = (SearchView) MenuItemCompat.getActionView(menu
				.findItem(R.id.action_search));

		AppUtils.styleSearchView(searchView);
		searchView
				.setQueryHint(getString(R.string.hint_search));
		applySearchViewTheme(searchView);
		// Each change to the query text reaches onQueryTextChange, which filters the items already
		// loaded instead of querying again.
		searchView.setOnQueryTextListener(this);

		setMenuIcons(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		try {
			// The menu can be prepared while the fragment is detached or hidden, for example on
			// another pager page. The guard skips the edits then, and any exception is only
			// printed.
			if (!isAdded() || isDetached() || !isVisible() || isRemoving()) {
				return;
			}

			menu.findItem(R.id.menu_next).setVisible(false);
			menu.findItem(R.id.menu_send).setVisible(false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setMenuIcons(Menu menu) {

		// Both callbacks only log and return true, so the search view expands and collapses as
		// normal.
		MenuItemCompat.setOnActionExpandListener(
				menu.findItem(R.id.action_search),
                new MenuItemCompat.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        LogUtils.debug(TAG + ",onMenuItemActionExpand(), " + item.getTitle());
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        LogUtils.debug(TAG + ",onMenuItemActionCollapse(), " + item.getTitle());
                        return true;
                    }
                });
	}

	/**
	 * Reads every key with a fallback, so a missing key leaves null, false, 0 or the field's
	 * initial value. If there is no bundle at all, every field stays at its default.
	 */
	private void readArguments() {
		if (getArguments() != null) {
			if (getArguments().containsKey("extra_messageType")) {
				messageType = getArguments().getInt("extra_messageType");
			}

            if (getArguments().containsKey("extra_pager_tab_index")) {
                tabIndex = getArguments().getInt("extra_pager_tab_index");
            }

            // Here extra_sender wins. The defaulting below only fills in the sender when this key
            // is absent.
            sender = getArguments().containsKey("extra_sender") ? getArguments()
                    .getString("extra_sender") : null;

			target = getArguments()
					.containsKey("extra_target") ? getArguments().getString(
					"extra_target") : null;

			isGroup = getArguments()
                    .containsKey("extra_is_group") ? getArguments().getBoolean(
                    "extra_is_group") : false;

            fromSharedFile = getArguments()
                    .containsKey("isFromSharedFile") ? getArguments().getBoolean(
                    "isFromSharedFile") : false;

            /* A one-to-one target without a sender defaults the sender to the authenticated user */
            if (target != null && sender == null && !isGroup) {
                sender = AuthenticatedUser.getInstance().getUserId();
            }
            /* The second tab starts without sender/target filters */
            if (tabIndex == 2) {
                sender = null;
                target = null;
                isGroup = false;
            }

            // extra_user_details is read last, and onCreateView passes it to bindShareWith, which
            // may change sender, target and isGroup again.
            userDetails = getArguments()
                    .containsKey("extra_user_details") ? (Contact2) getArguments().getParcelable("extra_user_details")
                    : null;
		}
	}

	/**
	 * All four tab views send clicks to onClick, which tells them apart by view id.
	 */
	private void bindTabViews(View rootView) {
		everyoneText = (TextView) rootView.findViewById(R.id.tvEveryone);
		forYouText = (TextView) rootView.findViewById(R.id.tvForYou);
		shareWithText = (TextView) rootView.findViewById(R.id.tvShareWith);
		shareWithClear = (ImageView) rootView.findViewById(R.id.shareWithClear);

		shareWithLayout = (RelativeLayout) rootView
				.findViewById(R.id.ShareWithLayout);
		everyoneLayout = (RelativeLayout) rootView
				.findViewById(R.id.everyoneLayout);
		forYouLayout = (RelativeLayout) rootView
				.findViewById(R.id.forYouLayout);

		// A null from any of these lookups throws here. The exception is not caught, so the layout
		// must contain every id.
		shareWithClear.setOnClickListener(this);
        everyoneLayout.setOnClickListener(this);
        shareWithLayout.setOnClickListener(this);
        forYouLayout.setOnClickListener(this);
	}

    /**
     * Turns a preset contact into filter fields. A group gives sender=null and target=display
     * name. Any other contact gives sender=display name and target=null. With no contact, it only
     * highlights everyone.
     */
    private void bindShareWith(Contact2 contact) {
        try {
            if (contact != null) {
                // The display name is held in target for a moment, then the two lines below move
                // it into sender or target.
                target = contact.resolveDisplayName();
                isGroup =  contact.hasServerName();
                sender = isGroup ? null : target;
                target = isGroup ? target : null;
                // A group is shown under share with and sets showAll to false, so the next
                // everyone tap resets the filter instead of opening the picker.
                selectTab(isGroup ? shareWithLayout : everyoneLayout, isGroup ? shareWithText : everyoneText);

                if (isGroup) {
                    shareWithText.setText(AppUtils.fromHtml(contact.name));
                    shareWithClear.setVisibility(View.VISIBLE);
                    showAll = false;
                } else {
                    everyoneText.setText(AppUtils.fromHtml(contact.name));
                }
            } else {
                selectTab(everyoneLayout, everyoneText);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes the labels from R.array.file_filter_list and shows the first one. FileTypeDialog lists
     * the same array, so positions match between the two.
     */
    private void setupFilterSpinner() {
        filterOptions = Arrays.asList(getResources().getStringArray(R.array.file_filter_list));
        // Needs the host activity to already hold a view with id android.R.id.text1. If it is
        // missing, this is null and the next line throws.
        filterText = (TextView) getActivity().findViewById(android.R.id.text1);
        filterText.setText(filterOptions.get(0));
        filterText.setClickable(true);

        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });
	}

    /**
     * Must run after bindViews, because it uses the bound recyclerView. The adapter reports text
     * filtering back to this fragment through onFilterComplete.
     */
    private void setupRecycler() {
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is created once per view here. Each later load replaces its items through
        // setItems.
        adapter = new FileListAdapter2(getActivity());
        adapter.setFilterListener(this);
        recyclerView.setAdapter(adapter);

        setupScrollLoading();
    }

	private void setupScrollLoading() {
        // Paging reloads from the top with a larger limit instead of fetching only the next page.
        // For example, with 20 items shown, onLoadMore asks for 30, and the view then jumps back
        // to position 20.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Paging is skipped while a search query is active, so the filtered list is not
                // replaced by unfiltered rows.
                if (searchView == null || TextUtils.isEmpty(searchView.getQuery().toString())) {
                    // loadNextPage passes this number as the LIMIT, so the query returns the
                    // newest totalItemsCount+10 rows.
                    loadNextPage(totalItemsCount + 10);
                    recyclerView.scrollToPosition(totalItemsCount);
                }
            }
        };
        /* Attach scroll listener */
        recyclerView.addOnScrollListener(scrollListener);

    }

	/**
	 * Each case sets the highlighted tab, selectedTab and tabIndex, and either loads again through
	 * setFilter or waits for the picker result. Every click, whatever its id, then clears the
	 * search text.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ShareWithLayout:
			LogUtils.debug("FileTabFragment, onClick(), Share with");
			selectTab(shareWithLayout, shareWithText);
			selectedTab = 2;
            tabIndex = 1;
			openPeoplePicker(1);
			showAll = false;
			break;
		case R.id.everyoneLayout:
			LogUtils.debug("FileTabFragment, onClick(), everyone");
			selectTab(everyoneLayout, everyoneText);
			selectedTab = 0;
			tabIndex = 1;
			// First tap after another tab: showAll is false, so the sender is kept, the target is
			// dropped and everything loads again. Next tap: showAll is now true, so the sender
			// picker opens.
			if (showAll) {
				openPeoplePicker(0);
			} else {
				setFilter(sender, null, false);
			}
			showAll = true;
			break;
		case R.id.forYouLayout:
			LogUtils.debug("FileTabFragment, onClick(), for you");
			selectTab(forYouLayout, forYouText);
			selectedTab = 1;
            tabIndex = 2;
			/* Set existing filters to null */
			String senderTemp = sender;
			String targetTemp = target;
			// setFilter builds the selection at once, with sender null and tabIndex 2, so the
			// query shows only the current user's files. Putting the old values back afterwards
			// does not change that query, but lets later tabs reuse them.
			setFilter(null, null, false);
			sender = senderTemp;
			target = targetTemp;

			showAll = false;
			break;
		case R.id.shareWithClear:
			LogUtils.debug("FileTabFragment, onClick(), Share with clear");
            selectTab(shareWithLayout, shareWithText);
			selectedTab = 2;
			resetShareWith();
			setFilter(sender, null, isGroup);
			showAll = false;
			break;

		}

		// Any search text would hide rows from the freshly loaded list, so every tab change
		// empties the query and hides the no-results label.
		clearSearch();
	}

	/**
	 * Invalidating the options menu makes it rebuild, which runs onCreateOptionsMenu again and
	 * attaches a fresh search view. Any exception, such as having no activity, is only printed.
	 */
	private void clearSearch() {
		try {
			if (searchView != null) {
                // The false argument sets the text without submitting it, so onQueryTextSubmit is
                // not called.
                searchView.setQuery("", false);
                getActivity().invalidateOptionsMenu();
			}

			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Takes the message from the clicked list's adapter, not from the recycler adapter. A null
		// item is ignored.
		final ChatMessage message = (ChatMessage) parent.getAdapter().getItem(
				position);
		if (message != null) {
            // The message opens only after read and write storage permissions are granted. If they
            // are denied, the callback is empty and nothing happens.
            new TedPermission(getActivity()).setPermissionListener(new PermissionListener() {
                @Override
                public void onPermissionGranted() {

                    MessageAdapter.openMessage(getActivity(), message);
                    LogUtils.debug(TAG + " , onItemClick(), " + message.getMessageId());
                }

                @Override
                public void onPermissionDenied(ArrayList<String> deniedPermissions) {

                }
            }).setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).check();

        }
	}

	/**
	 * Only the target is cleared, so a sender chosen under everyone still applies after clearing.
	 */
	private void resetShareWith() {
		shareWithText.setText(R.string.label_share_with);
		shareWithClear.setVisibility(View.GONE);
		target = null;
	}

	/**
	 * Full-screen, themed dialog listing the file-type labels. A chosen row goes to the tab
	 * fragments and not back to the caller.
	 */
	public static class FileTypeDialog extends DialogFragment implements
			AdapterView.OnItemClickListener {

		private ListView filterListView;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
            // The second argument to the theme helper is true here. The style also comes from the
            // user's theme id.
            setStyle(DialogFragment.STYLE_NO_FRAME, ThemeUtils.getThemeStyle(AuthenticatedUser.getInstance().getThemeId(), true));
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_dialog_file_type_sort, container, false);

			try {
                Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

                if (toolbar != null) {
                    toolbar.setTitle(R.string.navdrawer_item_file);
                    toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
                    ((BaseActivity2) getActivity()).applyToolbarColor(toolbar);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getDialog().getWindow().addFlags(
                                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                        // A non-empty IntegrationLoader.selectedId is parsed as the status bar
                        // color. Otherwise the theme's primary dark color is used.
                        if (!TextUtils.isEmpty(IntegrationLoader.selectedId)) {
                            getDialog().getWindow().setStatusBarColor(AppUtils.parseColor(IntegrationLoader.selectedId));
                        } else {
                            getDialog().getWindow().setStatusBarColor(
                                    ContextCompat.getColor(getActivity(), ThemeUtils.getPrimaryDarkColorRes(AuthenticatedUser.getInstance())));
                        }
                    }

                    ThemeUtils.applyToolbarTheme(getActivity(), toolbar, AuthenticatedUser.getInstance());
                }

                filterListView = (ListView) rootView.findViewById(R.id.list);
                filterListView.setOnItemClickListener(this);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			populateFilters();
		}

		/**
		 * Dismisses first, then passes the row position to every FileTabFragment found in the
		 * activity's support fragment manager. The position doubles as the index into
		 * R.array.file_filter_list.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			dismiss();

            // Fragments that sit only in a child fragment manager are not in this list and are not
            // reached.
            for (Fragment fragment : getActivity().getSupportFragmentManager()
                    .getFragments()) {
                if (fragment instanceof FileTabFragment) {
                    ((FileTabFragment) fragment)
                            .onFilterSelected(position);
                }
            }
		}

		/**
		 * Runs in onActivityCreated, after onCreateView has found filterListView. If that lookup
		 * failed, the view is still null here.
		 */
		private void populateFilters() {
			FileTypeAdapter adapter = new FileTypeAdapter(getActivity());
			adapter.addLabels(Arrays.asList(getResources()
					.getStringArray(R.array.file_filter_list)));
			filterListView.setAdapter(adapter);
		}

        /**
         * Plain adapter that shows each label in a simple one-line list row with light-theme text.
         */
        private static class FileTypeAdapter extends BaseAdapter {

            private Context context;

            private List<String> labels = new ArrayList<String>();

            public FileTypeAdapter(Context context){

                this.context = context;
            }

            /**
             * A position outside the list gives an empty string instead of throwing.
             */
            private String getLabel(int position) {
                return position >= 0 && position < labels.size() ? labels.get(position) : "";
            }
            public void addLabels(List<String> labels) {
                this.labels.addAll(labels);
            }
            @Override
            public int getCount() {
                return labels.size();
            }

            @Override
            public Object getItem(int position) {
                return labels.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused only when its tag is the "NON_DROPDOWN" marker set
                // below. Any other row is inflated again.
                if (convertView == null
                        || !convertView.getTag().toString()
                        .equals("NON_DROPDOWN")) {

                    convertView = LayoutInflater.from(context).inflate(
                            android.R.layout.simple_list_item_1, parent, false);
                    convertView.setTag("NON_DROPDOWN");
                }

                TextView textView = (TextView) convertView
                        .findViewById(android.R.id.text1);

                textView.setText(getLabel(position));
                textView.setTextColor(context.getResources().getColor(
                        R.color.primary_text_default_material_light));
                return convertView;
            }
        }
	}

	/**
	 * Filtering is done by the adapter's Filter, asynchronously. Its result comes back through
	 * onFilterComplete, not through this return value. A null text is reported as not handled.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		if (newText == null)
			return false;

		// Runs on the items already in the adapter, so rows outside the current LIMIT never match.
		adapter.getFilter().filter(newText);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to the SearchView's default behavior, since
		// filtering already ran as the user typed.
		return false;
	}

	@Override
	public void onFilterComplete(int count) {

        emptyView.setText(getEmptyMessage());
        emptyView.setVisibility(count <= 0 ? View.VISIBLE : View.GONE);

    }

    /**
     * Works out which contacts are chosen by checking whether the tab labels still show their
     * default strings. For example, with the everyone label changed to a contact name and
     * share-with at its default, it formats label_no_file_with_xx with that name.
     */
    private String getEmptyMessage() {
        String message;
        if (tabIndex == 1) {
            // Both labels changed means a sender and a share-with target are both set, so the
            // two-name message is used.
            if (!TextUtils.equals(everyoneText.getText().toString(), getString(R.string.everyone)) &&
                    !TextUtils.equals(shareWithText.getText().toString(), getString(R.string.label_share_with))) {
                message = String.format(getString(R.string.label_no_file_from_xx_with_xx), everyoneText.getText().toString(),
                        shareWithText.getText().toString());
            } else if (!TextUtils.equals(everyoneText.getText().toString(), getString(R.string.everyone))) {
                message = String.format(getString(R.string.label_no_file_with_xx), everyoneText.getText().toString());
            } else if (!TextUtils.equals(shareWithText.getText().toString(), getString(R.string.label_share_with))) {
                message = String.format(getString(R.string.label_no_file_with_xx), shareWithText.getText().toString());
            } else {
                message = getString(R.string.label_you_have_no_file);
            }
        } else {
            message = getString(R.string.label_you_have_no_file);
        }
        return message;
    }

    /**
     * Always refreshes the tab highlight first. It then loads 10 items only if no load has
     * happened yet and nothing is loaded. Exceptions from early calls, before views exist, are
     * printed.
     */
    public void refreshIfEmpty() {
        try {
            updateTabSelection();

            // Once a load has been started from here, later calls only refresh the highlight.
            if (exhausted) {
                return;
            }

            // The flag is set before the load starts, so a repeated call made while that load is
            // still running does not start a second one.
            if (items == null || items.isEmpty()) {
				exhausted = true;
                resetAndLoad(10);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Changing the type always reloads from the first 10 rows, so paging starts again.
	 */
	public void setMessageType(int messageType) {
		this.messageType = messageType;
        resetAndLoad(10);
	}

	/**
	 * Uses the fragment's own manager. FileTypeDialog then finds fragments through the activity's
	 * support fragment manager.
	 */
	private void showFilterDialog() {

		FileTypeDialog dialogFragment = new FileTypeDialog();
		dialogFragment.show(getFragmentManager(), "dialog");

	}

	/**
	 * Puts all three tabs back to the plain background and black text, then highlights the given
	 * pair with the tinted selector and the theme's text color. Any exception, such as views not
	 * yet bound, is printed and the tabs keep their state.
	 */
	public void selectTab(RelativeLayout layout, TextView textView) {

		try {
			int selectedTextColor = ContextCompat.getColor(App.getInstance()
					.getApplicationContext(), ThemeUtils.getTextColorRes(AuthenticatedUser
					.getInstance()));

			/* Reset background color of all tabs */
            everyoneLayout.setBackgroundDrawable(ContextCompat
                    .getDrawable(App.getInstance(),
                            R.drawable.selectable_background_holo_light));
            forYouLayout.setBackgroundDrawable(ContextCompat
                    .getDrawable(App.getInstance(),
                            R.drawable.selectable_background_holo_light));
			shareWithLayout
					.setBackgroundDrawable(ContextCompat
							.getDrawable(
									App.getInstance(),
									R.drawable.selectable_background_holo_light));

			/* Reset color of all text */
			everyoneText
					.setTextColor(Color.BLACK);
			forYouText
					.setTextColor(Color.BLACK);
			shareWithText
					.setTextColor(Color.BLACK);

			// The tinted selector takes the theme's secondary accent color, so the selected tab
			// follows the user's theme.
			layout.setBackgroundDrawable(AppUtils.getTintedDrawable(
                            getActivity(), R.drawable.file_tab_selector_shape,
                            ThemeUtils.getSecondaryAccentColorRes(AuthenticatedUser.getInstance())));
			textView.setTextColor(selectedTextColor);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Maps a filter-list position to a messageType. Position 0 gives -1, which means no clause.
	 * Positions 1 and 2 pass through. Positions 3 to 9 become 11 to 17, for example position 5
	 * gives 13, the csv filter in buildFilterQuery.
	 */
	public void onFilterSelected(int index) {
		switch (index) {
		// Every matched case calls setMessageType, which reloads at once. An index above 9 changes
		// nothing but the label.
		case 0:
			LogUtils.debug("FileActivity,  onItemSelected(), -1");
			setMessageType(-1);
			break;
		case 1:
			LogUtils.debug("FileActivity,  onItemSelected(), 1");
			setMessageType(1);
			break;
		case 2:
			LogUtils.debug("FileActivity,  onItemSelected(), 2");
			setMessageType(2);
			break;
		/* Document */
		case 3:
			LogUtils.debug("FileActivity,  onItemSelected(), 11");
			setMessageType(11);
			break;
		case 4:
			LogUtils.debug("FileActivity,  onItemSelected(), 12");
			setMessageType(12);
			break;
		case 5:
			LogUtils.debug("FileActivity, onItemSelected(), 13");
			setMessageType(13);
			break;
		case 6:
			LogUtils.debug("FileActivity, onItemSelected(), 14");
			setMessageType(14);
			break;
		case 7:
			LogUtils.debug("FileActivity, onItemSelected(), 15");
			setMessageType(15);
			break;
		case 8:
			LogUtils.debug("FileActivity, onItemSelected(), 16");
			setMessageType(16);
			break;
		case 9:
			LogUtils.debug("FileActivity, onItemSelected(), 17");
			setMessageType(17);
			break;
		}

		// The index must be inside filterOptions, or this throws after the type has already been
		// set.
		filterText.setText(filterOptions.get(index));
	}

	/**
	 * Replaces all three fields at once, so a null argument clears that part of the filter. It
	 * then reloads the first 10 rows.
	 */
	public void setFilter(String sender, String target, boolean isGroup) {
		this.sender = sender;
		this.target = target;
		this.isGroup = isGroup;
        resetAndLoad(10);
    }

	/**
	 * Highlights the tab again from selectedTab, for example after the views were rebuilt.
	 */
	public void updateTabSelection() {
		RelativeLayout layout;
		TextView textView;
		switch (selectedTab) {
		case 0:
			layout = everyoneLayout;
			textView = everyoneText;
			break;
		case 1:
			layout = forYouLayout;
			textView = forYouText;
			break;
		case 2:
			layout = shareWithLayout;
			textView = shareWithText;
			break;
		default:
			layout = everyoneLayout;
			textView = everyoneText;
			break;
		}
		selectTab(layout, textView);
	}

	/**
	 * The picker's answer comes back to onActivityResult under request code 101. The type extra
	 * says which field the pick fills: 0 for sender, 1 for share-with target.
	 */
	public void openPeoplePicker(int type) {
		try {
			Intent intent = new Intent(getActivity(),
					SelectPeopleOrGroupActivity.class);
			intent.putExtra("type", type);
			intent.putExtra("senderId", sender);
			// Called on the fragment, so the result is delivered to this fragment's
			// onActivityResult. A failure to start the activity is printed and ignored.
			startActivityForResult(intent, 101);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Ignores results that have no data or are not OK. Otherwise it reads the picked contact and
	 * reloads with it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Checked before the result code, so a canceled pick with no intent returns without
		// reading extras.
		if (data == null) {
			return;
		}

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 101:
                Contact2 contact = data.getParcelableExtra("extra_user_details");
                int pickerType = data
                        .getIntExtra("type", 0);
                boolean isGroup = false;
                // A contact with a server name is treated as a group, and its server name becomes
                // the id. Otherwise the user id is used.
                String contactId = contact.getUserId();
                if (contact.getServerName() != null) {
                    contactId = contact.getServerName();
                    isGroup = contact.hasServerName();
                }
                // Type 0 fills sender from the user id even for a group, and type 1 fills target
                // from contactId. Any other type changes neither field but still reloads.
                switch (pickerType) {
                    case 0:
                        everyoneText.setText(contact.name);
                        sender = contact.getUserId();
                        break;
                    case 1:
                        /* Share with */
                        shareWithText.setText(contact.name);
                        shareWithClear.setVisibility(contactId != null ? View.VISIBLE : View.GONE);
                        target = contactId;
                        break;
                }

                // isGroup comes from the picked contact whichever field it filled. For example, a
                // group picked under share with, with no sender and tabIndex 1, loads files whose
                // target is that group's server name.
                setFilter(sender, target, isGroup);

                break;
        }
	}

    /**
     * Inner class, so it reads and writes the fragment's fields and views when it finishes.
     */
    public class LoadFilesTask extends AsyncTask<Object, Void, ArrayList<Pair<String, List<ChatMessage>>>> {

        @Override
        protected ArrayList<Pair<String, List<ChatMessage>>> doInBackground(Object... params) {

            // The parameters are cast by position, so callers must pass selection, selectionArgs
            // and sortOrder in that order, as loadFiles does.
            String selection = (String) params[0];
            String[] selectionArgs = (String[]) params[1];
            String sortOrder = (String) params[2];
            return queryItems(selection, selectionArgs, sortOrder);
        }

        @Override
        protected void onPostExecute(ArrayList<Pair<String, List<ChatMessage>>> result) {
            super.onPostExecute(result);

            // If the fragment is not visible when the query ends, the result is dropped. The
            // progress wheel and hidden list then stay as resetAndLoad left them.
            if (isVisible()) {

                setProgressVisible(false);

                recyclerView.setVisibility(View.VISIBLE);

                items = result;

                // The result replaces the adapter's items only when it is non-null. The empty
                // label reflects the adapter's state after that update.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (items != null) {
                            adapter.setItems(items);
                        }

                        emptyText.setText(getEmptyMessage());
                        emptyText.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);

                    }
                });
            }
		}
	}

    /**
     * Hides the list and the empty label and shows the progress wheel. The task's onPostExecute
     * reverses this when it delivers results.
     */
    private void resetAndLoad(int limit) {
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        setProgressVisible(true);
        loadNextPage(limit);
    }

	/**
	 * Null-safe, because loads can start before bindViews has run or from a layout without the
	 * wheel.
	 */
	private void setProgressVisible(boolean visible) {
		if (loadingWheel != null) {
			loadingWheel.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Always passes 0 as startTime, so loadFiles adds no sortDate bound. The argument is used as
	 * the row LIMIT.
	 */
	private void loadNextPage(int skip) {
		loadFiles(skip, 0);
	}

    /**
     * Builds the selection from sender, target, isGroup and tabIndex, adds the type and date
     * clauses, then runs LoadFilesTask. The selection is fixed before this returns, so field
     * changes made afterwards do not affect this query. Exceptions are only printed.
     */
    private void loadFiles(int limit, long startTime) {

        try {
            AuthenticatedUser user = AuthenticatedUser.getInstance();

            // The LIMIT rides on the sort order string. For example, limit 10 gives "creationDate
            // Desc LIMIT 10".
            String sortOrder = "creationDate Desc LIMIT " + limit;
            // Default query: any message with media in the org that the current user sent, that
            // was sent to them with chatMessageType 1, or that has chatMessageType 2. The org id
            // is passed through fromHtml only in this default.
            String selection = "ChatMessage.orgID =? AND mediaId IS NOT NULL" +
                    " AND (" + "sender" + " =?" + " OR (" +
                    "target" + " =? AND " +
                    "chatMessageType" + " = " + 1 +
                    ") OR " + "chatMessageType" + " = " + 2 + ")";
            String[] selectionArgs = new String[] {
                    AppUtils.fromHtml(user.getOrgId()).toString(),
                    user.getUserId(),
                    user.getUserId()
            };

            // A set sender takes priority over tabIndex. The branches below narrow the query by
            // sender, target and group flag.
            if (sender != null) {
                // A group filter with an empty target keeps the default query.
                if (isGroup) {
                    if (!TextUtils.isEmpty(target)) {
                        selection = "ChatMessage.orgID =? AND mediaId IS NOT NULL" +
                                " AND " + "sender" + " =?" +
                                " AND " + "target" + " =?";
                        selectionArgs = new String[] {
                                user.getOrgId(),
                                sender,
                                target
                        };
                    }
                } else {
                    // Only a sender chosen, so the query shows everything that sender posted in
                    // the org, whatever the target.
                    if (TextUtils.isEmpty(target)) {
                        selection = "ChatMessage.orgID =? AND mediaId IS NOT NULL" +
                                " AND " + "sender" + " =?";
                        selectionArgs = new String[] {
                                user.getOrgId(),
                                sender
                        };
                    } else {
                        // When the target is the current user, only the sender-to-user direction
                        // is matched. Otherwise messages between the two in either direction are
                        // matched, so the argument list repeats sender and target in swapped
                        // order.
                        if (AuthenticatedUser.getInstance().belongsToUser(target)) {
                            selection = "ChatMessage.orgID =? AND mediaId IS NOT NULL" +
                                    " AND " + "sender" + " =?" +
                                    " AND " + "target" + " =? AND " +
                                    "chatMessageType" + " = " + 1;
                            selectionArgs = new String[] {
                                    user.getOrgId(),
                                    sender,
                                    target
                            };
                        } else {
                            // Five placeholders and five arguments, in order: org id, then sender
                            // and target, then target and sender.
                            selection = "ChatMessage.orgID =? AND mediaId IS NOT NULL" +
                                    " AND ((" + "sender" + " =? AND " + "target" +
                                    " =?) OR (" + "sender" + " =? AND " + "target" +
                                    " =?)) AND " + "chatMessageType" + " = " + 1;
                            selectionArgs = new String[] {
                                    user.getOrgId(),
                                    sender,
                                    target,
                                    target,
                                    sender,
                            };
                        }
                    }
                }
            } else if (tabIndex == 2) {
                // Used when for you is selected, or when extra_pager_tab_index is 2 with no sender
                // from the arguments.
                selection = "ChatMessage.orgID =? AND mediaId IS NOT NULL" +
                        " AND " + "sender" + " =?";
                selectionArgs = new String[] {
                        user.getOrgId(),
                        user.getUserId()
                };
            } else {
                // With no sender and no group target, the default query is kept.
                if (isGroup) {
                    if (!TextUtils.isEmpty(target)) {
                        selection = "ChatMessage.orgID =? AND mediaId IS NOT NULL" +
                                " AND " + "target" + " =?";
                        selectionArgs = new String[] {
                                user.getOrgId(),
                                target
                        };
                    }
                }
            }

            // The type clause is added to the end of whichever selection was chosen, so it narrows
            // any branch.
            String limitSelection = messageType > -1 ? buildFilterQuery(selection, messageType) : selection;
            // startTime is 0 here, so this adds nothing.
            selection = addSortDateFilter(limitSelection, startTime);
            LoadFilesTask loader = new LoadFilesTask();
            // The thread-pool executor lets loads run in parallel from Honeycomb on. Tasks that
            // overlap can finish in any order, and the last one to finish sets the list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selection, selectionArgs, sortOrder);
            } else {
                loader.execute(selection, selectionArgs, sortOrder);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A startTime of zero or less leaves the selection as it is. A positive value adds " AND
     * sortDate > <startTime>".
     */
    private String addSortDateFilter(String selection, long startTime) {
        StringBuilder queryBuilder = new StringBuilder(selection);

        // The value is a long that is appended directly, so no quoting or placeholder is needed.
        if (startTime > 0) {
            queryBuilder.append(" AND ");
            queryBuilder.append("sortDate");
            queryBuilder.append(" > "+ startTime);
        }

        return queryBuilder.toString();
    }

    /**
     * Adds one AND clause for each known messageType. Any other value returns baseQuery unchanged.
     * For example, 12 adds " AND (fileName Like '%doc' OR fileName Like '%docx' )".
     */
    private String buildFilterQuery(String baseQuery, int messageType) {
        StringBuilder queryBuilder = new StringBuilder(baseQuery);
        // Types 1 and 2 compare the type column. Types 11 to 16 match file-name endings. Type 17
        // is what is left over.
        switch (messageType) {
            case 1:
            case 2:
                queryBuilder.append(" AND ");
                queryBuilder.append("type = "+ messageType);
                break;
            case 11:
                queryBuilder.append(" AND ");
                queryBuilder.append("fileName Like '%txt'");
                break;
            case 12:
                queryBuilder.append(" AND ");
                queryBuilder.append("(");
                queryBuilder.append("fileName Like '%doc'");
                queryBuilder.append(" OR ");
                queryBuilder.append("fileName Like '%docx' )");

                break;
            case 13:
                queryBuilder.append(" AND ");
                queryBuilder.append("fileName Like '%csv'");
                break;
            case 14:
                queryBuilder.append(" AND ");
                queryBuilder.append("fileName Like '%pdf'");
                break;
            case 15:
                queryBuilder.append(" AND ");
                queryBuilder.append("fileName Like '%ppt'");
                break;
            case 16:
                queryBuilder.append(" AND ");
                queryBuilder.append("(");
                queryBuilder.append("fileName Like '%xls'");
                queryBuilder.append(" OR ");
                queryBuilder.append("fileName Like '%xlsx' )");
                break;
            // Excludes types 1 and 2 and every ending matched by cases 11 to 16, so its rows do
            // not overlap the other filters.
            case 17:
                queryBuilder.append(" AND ");
                queryBuilder.append("type != 1");
                queryBuilder.append(" AND ");
                queryBuilder.append("type != 2");
                queryBuilder.append(" AND ");
                queryBuilder.append("(");
                queryBuilder.append("fileName NOT Like '%txt'");
                queryBuilder.append(" AND ");
                queryBuilder.append("fileName NOT Like '%doc'");
                queryBuilder.append(" AND ");
                queryBuilder.append("fileName NOT Like '%docx'");
                queryBuilder.append(" AND ");
                queryBuilder.append("fileName NOT Like '%xls'");
                queryBuilder.append(" AND ");
                queryBuilder.append("fileName NOT Like '%xlsx'");
                queryBuilder.append(" AND ");
                queryBuilder.append("fileName NOT Like '%csv'");
                queryBuilder.append(" AND ");
                queryBuilder.append("fileName NOT Like '%pdf'");
                queryBuilder.append(" AND ");
                queryBuilder.append("fileName NOT Like '%ppt')");
                break;
        }

        return queryBuilder.toString();
    }

    /**
     * Runs on the background thread. If the query returns a null cursor or throws, it returns an
     * empty list instead of null.
     */
    private ArrayList<Pair<String, List<ChatMessage>>> queryItems(String selection,
                                                       String[] selectionArgs,
                                                       String sortOrder) {

        ArrayList<Pair<String, List<ChatMessage>>> items = null;
        Cursor cursor = null;
        try {
            items = new ArrayList<Pair<String, List<ChatMessage>>>();
            // Queries the raw media-message URI with no projection. Selection and sort order,
            // LIMIT included, are passed through as given.
            cursor = getAppContext().getContentResolver()
                    .query(DatabaseContract.ChatMessageTables.chatMediaMessageRawQueryUri, null, selection, selectionArgs, sortOrder);
            long start = System.currentTimeMillis();
            // buildItems is told to close the cursor, and the finally block below closes it as
            // well.
            if (cursor != null) {
                items = buildItems(getAppContext(), cursor, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
	}

    /**
     * Turns cursor rows into a single pair whose key is an empty string, holding messages in
     * cursor order. When the cursor has no rows, the list holds no pair at all. On an exception,
     * it keeps whatever was built.
     */
    private ArrayList<Pair<String, List<ChatMessage>>> buildItems(Context context, Cursor cursor, boolean closeCursor) {
        HashMap<String, ChatMessage> items = new HashMap<String, ChatMessage>();
        ArrayList<Pair<String, List<ChatMessage>>> result = null;
        List<ChatMessage> pairItems;
        try {
            result = new ArrayList<Pair<String, List<ChatMessage>>>();
            pairItems = new ArrayList<ChatMessage>();
            // moveToFirst returns false for an empty cursor, so the pair is only added when there
            // is at least one row.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ChatMessage message = ChatMessage.fromCursor(getActivity(), cursor);
                    // Rows that cannot be parsed, that have message type -1, or that repeat an
                    // earlier message id are skipped. The first row for each id wins, which is the
                    // newest under the creationDate Desc order.
                    if (message != null && message.getMessageType() != -1 &&
                            !items.keySet().contains(message.getMessageId())) {
                        message.setSenderName(getSenderName(message));
                        // The display name from getOwnerName is stored through setProfileThumbUrl,
                        // and the adapter reads it from there.
                        message.setProfileThumbUrl(getOwnerName(message));
                        pairItems.add(message);
                        items.put(message.getMessageId(), message);
                    }
                } while (cursor.moveToNext());
                // The empty key means the adapter gets one ungrouped section.
                result.add(new Pair<String, List<ChatMessage>>("", pairItems));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && closeCursor) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns the name of the message's target: the group name for target type 2, the "you" label
     * when the target belongs to the current user, and otherwise the contact's name.
     */
    private String getOwnerName(ChatMessage message) {

        // Target type 2 is looked up as a group id. Any other type is looked up as a user.
        if (message.getTargetType() == 2) {
            return Group.getGroupName(getAppContext(), message.getTargetId());
        } else {
            AuthenticatedUser user = AuthenticatedUser.getInstance();
            if (user.belongsToUser(message.getTargetId())) {
                return getString(R.string.label_you);
            } else {
                return UserContact.getName(getAppContext(), message.getTargetId());
            }
        }
    }

    /**
     * Shows the "you" label for the current user's own messages. Otherwise it looks up the
     * sender's contact name.
     */
    private String getSenderName(ChatMessage message) {
        AuthenticatedUser user = AuthenticatedUser.getInstance();
        if (user.belongsToUser(message.getSenderId())) {
            return getString(R.string.label_you);
        } else {
            return UserContact.getName(getAppContext(), message.getSenderId());
        }
    }

}
