/*
 * Shows one of three lists in a searchable, indexable recycler: contacts, groups, or
 * public/broadcast groups, chosen by currentTab 1 to 3. Tapping an item opens a profile or chat,
 * or runs a forward, share or filter action, depending on the host activity and the arguments read
 * in onCreate. The lifecycle order matters: onCreate loads the raw list, onCreateView creates the
 * adapter, and onActivityCreated fills it, because refreshAdapter does nothing until the adapter
 * exists. Pull-to-refresh starts a ContactSynchronizer sync; its failure callback, broadcasts and
 * group-by changes then reload or regroup the list.
 */
package com.synomex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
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
import android.view.Window;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.BaseActivity2;
import com.synomex.CommonAppCompactActivity;
import com.synomex.ForwardActionActivity;
import com.synomex.MainActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.UserProfileActivity;
import com.synomex.adapter.MemberAdapter;
import com.synomex.adapter.PublicGroupAdapter;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.model.SyncItem;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.BaseRequest;
import com.synomex.request.ContactSynchronizer;
import com.synomex.request.ResultCallback;
import com.synomex.scroll.RecyclerClickHelper;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.FontUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThemeUtils;
import com.synomex.widgets.IndexableRecyclerView;

import java.util.ArrayList;

/**
 * Implements the swipe, search, filter, join and request-callback interfaces itself, so the swipe
 * layout, search view, adapter filter, adapter join events and synchronizer all call back into
 * this one instance.
 */
public class ContactListFragment extends BaseSearchFragment implements SwipeRefreshLayout.OnRefreshListener,
        SearchView.OnQueryTextListener, Filter.FilterListener, PublicGroupAdapter.OnGroupJoinListener, ResultCallback {

    /**
     * List of shared item URIs, used on item click only when shareWithMultiple is true.
     */
    private ArrayList<Uri> sharePaths;
    /**
     * Kind of the shared file, passed unchanged to the share helpers; -1 when the argument is
     * absent.
     */
    private int shareFileType;
    /**
     * Single shared URI, used on item click when shareWithSingle is true and shareWithMultiple is
     * false.
     */
    private Uri sharePath;
    private String shareTextMessage;
    /**
     * Monitor held by requestSync while it sets the sync flag and starts a sync.
     */
    private Object lock = new Object();
    private SwipeRefreshLayout swipeContainer;
    private Menu menu;
    private IndexableRecyclerView recyclerView;
    private TextView emptyTextView;
    private TextView emptyElementView;
    private TextView groupByText;
    /**
     * Raw, ungrouped list for the current tab; it is grouped by
     * SelectContactFragment3.groupContacts before reaching the adapter, and a null or empty list
     * selects the "you have no ..." empty message.
     */
    private ArrayList<Contact2> contactList;
    private SearchView searchView;
    private MemberAdapter adapter;
    /**
     * Passed to forwardSearchMessage2 with the tapped contact; 0 when the argument is absent.
     */
    private int contentType;
    private String forwardMessage;
    /**
     * Persists the chosen group-by field id, and stores each field's sort name under its display
     * name so updateGroupByLabel can show it later.
     */
    private PreferenceStore contactStore = new PreferenceStore(App.getInstance().getApplicationContext());
    private ImageButton clearButton;
    /**
     * When non-empty, an item tap asks for confirmation and forwards these message ids to the
     * tapped user.
     */
    private ArrayList<Integer> forwardMessageIds;
    private String forwardCommandMessage;
    private boolean shareWithSingle;
    private boolean shareWithMultiple;
    /**
     * When true inside ForwardActionActivity, an item tap returns the contact as the activity
     * result instead of opening anything.
     */
    private boolean filterWith;

    /**
     * Prefix for every LogUtils.trackAction entry written by this fragment.
     */
    public static final String TAG = SelectContactFragment3.class.getSimpleName();

    boolean showValidUser;

    private String groupUnikey;

    private String groupName;
    /**
     * Field the contacts tab is grouped by; null means no field grouping, which is the only case
     * where the contacts tab shows the alphabet index.
     */
    private SyncItem currentOrgField;
    /**
     * 0 until onCreateOptionsMenu sets the people icon as default; afterwards it records the icon
     * for the selected tab.
     */
    private int groupIconRes;
    /**
     * Static, so the flag is shared by every instance: set by requestSync, cleared by
     * finishRefresh, and checked by onRefresh to skip overlapping syncs.
     */
    private static boolean syncInProgress;
    /**
     * 1 = contacts, 2 = groups, 3 = public/broadcast groups; every switch in this class uses these
     * values.
     */
    private int currentTab = 1;
    /**
     * Keeps scheduleReload from queueing a second reload while one is still posted.
     */
    private boolean loadPending = false;
    /**
     * The context is not used; the fragment starts with no arguments, so readArguments keeps all
     * defaults.
     */
    public static final BaseSearchFragment newInstance(Context context) {
        return new ContactListFragment();
    }


    /**
     * Arguments are read in onCreate by readArguments; keys missing from the bundle fall back to
     * the defaults there.
     */
    public static final BaseSearchFragment newInstance(

            Context context, Bundle args) {
        ContactListFragment fragment = new ContactListFragment();
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * By now onCreateView has created the adapter, so this is the first refreshAdapter call that
     * actually fills it with the list loaded in onCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refreshAdapter();
    }

    /**
     * Picks one of two messages per tab: empty=true when the raw list has nothing, empty=false
     * when the list has items but the search filter left none. For example tab 2 with empty=false
     * gives no_group_found. Any tab outside 1 to 3 returns 0.
     */
    public int emptyMessageRes(int tab, boolean empty) {
        int text = 0;
        switch (tab) {
            case 1:
                text = empty ? R.string.you_have_no_contacts : R.string.no_people_found;
                break;
            case 2:
                text = empty ? R.string.label_you_have_no_groups : R.string.no_group_found;
                break;
            case 3:
                text = empty ? R.string.label_you_have_no_broadcast : R.string.no_public_group_found;
                break;
        }
        return text;
    }

    /**
     * screenOrientation is inherited; the recycler gets the new value so its index layout follows
     * the rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        screenOrientation = newConfig.orientation;
        recyclerView.setOrientation(screenOrientation);

        recyclerView.invalidate();
    }

    /**
     * The list is loaded before any view exists; it reaches the screen only when refreshAdapter
     * runs after the adapter is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
        loadContactList();
    }

    /**
     * Hides the tab menu inside ForwardActionActivity, wires the search view to this fragment, and
     * builds the tab icons. loadTabIcons must run before setupGroupMenu, because iconForTab
     * returns the bitmap fields that loadTabIcons fills and they are null before that.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.select_contact_menu, menu);
        this.menu = menu;
        groupIconRes = groupIconRes == 0 ? R.drawable.ic_people_white_24dp : groupIconRes;
        // Guards against a zero tab so the toolbar icon and lists always use one of the three
        // known tabs.
        currentTab = currentTab == 0 ? 1 : currentTab;
        menu.findItem(R.id.action_menu_group).setVisible(!(getActivity() instanceof ForwardActionActivity));
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        AppUtils.styleSearchView(searchView);
        searchView.setQueryHint(getString(R.string.hint_search));
        applySearchViewTheme(searchView);
        searchView.setOnQueryTextListener(this);
        setMenuIcons(menu);
        loadTabIcons();
        setupGroupMenu(menu, iconForTab(currentTab));
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Composite icons (tab symbol plus dropdown arrow), built by loadTabIcons and swapped into the
     * tab menu when the tab changes.
     */
    Bitmap peopleIcon = null;
    Bitmap groupIcon = null;
    Bitmap broadcastIcon = null;

    /**
     * Any value outside 1 to 3 falls back to the people icon.
     */
    private Bitmap iconForTab(int tab) {
        switch (tab) {
            case 1:
                return peopleIcon;
            case 2:
                return groupIcon;
            case 3:
                return broadcastIcon;
        }
        return peopleIcon;
    }

    // Draws the two drawables side by side into a single bitmap.
    private Bitmap combineIcons(int res1, int res2) {
        // The result is as wide as both images together and as tall as the taller one; for 24x24
        // and 24x48 sources it is 48x48, with the second image drawn at x=24 and both aligned to
        // the top. If either decode yields null, the exception is caught and null is returned.
        Bitmap bmpOverlay = null;
        try {
            Bitmap bmpFirst = BitmapFactory.decodeResource(getResources(), res1);
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), res2);
            int width = bmpFirst.getWidth() + bmp.getWidth();
            int height = 0;
            if (bmpFirst.getHeight() >= bmp.getHeight()) {
                height = bmpFirst.getHeight();
            } else {
                height = bmp.getHeight();
            }
            // Bitmap.getConfig can return null, so ARGB_8888 is used in that case to keep
            // createBitmap from failing.
            Bitmap.Config config = bmpFirst.getConfig();
            if (config == null) {
                config = Bitmap.Config.ARGB_8888;
            }
            bmpOverlay = Bitmap.createBitmap(width, height, config);
            Canvas canvas = new Canvas(bmpOverlay);

            canvas.drawBitmap(bmpFirst, 0, 0, null);
            canvas.drawBitmap(bmp, bmpFirst.getWidth(), 0, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmpOverlay;

    }

    /**
     * Theme id 2 uses black drawables with a black arrow; every other theme uses white drawables
     * with the spinner arrow. The broadcast icon is combined after the branch, so it takes the
     * arrow chosen by the theme.
     */
    private void loadTabIcons() {
        int arrowIconRes;
        int broadcastIconRes;

        if (AuthenticatedUser.getInstance().getThemeId() == 2) {
            arrowIconRes = R.drawable.ic_arrow_down_black_24dp;
            peopleIcon = combineIcons(R.drawable.ic_account_circle_black_24dp, arrowIconRes);
            groupIcon = combineIcons(R.drawable.ic_group_black_24dp, arrowIconRes);
            broadcastIconRes = R.drawable.ic_broadcast_normal;
        } else {
            arrowIconRes = R.drawable.abc_spinner_mtrl_am_alpha;
            peopleIcon = combineIcons(R.drawable.ic_people_white_24dp, arrowIconRes);
            groupIcon = combineIcons(R.drawable.ic_group_white_24dp, arrowIconRes);
            broadcastIconRes = R.drawable.ic_broadcast_white_24dp;
        }
        broadcastIcon = combineIcons(broadcastIconRes, arrowIconRes);
    }

    /**
     * Replaces the menu item's action view with a fresh layout on every call, so calling it again
     * after a tab change swaps the icon; a tap on that view opens the popup from showActionMenu.
     */
    private void setupGroupMenu(Menu menu, Bitmap bmp) {
        final MenuItem m = menu.findItem(R.id.action_menu_group);
        m.setActionView(R.layout.custom_menu_view);
        ((ImageButton) MenuItemCompat.getActionView(m)).setImageBitmap(bmp);
        MenuItemCompat.getActionView(m).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.trackAction(TAG + ",onOptionsItemSelected(), action group menu");
                showActionMenu(v);
            }
        });
    }

    /**
     * bindViews must run before setupRecycler, because setupRecycler configures the recycler that
     * bindViews looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contactListLayout = inflater.inflate(R.layout.select_contact_layout_rv, container, false);
        bindViews(contactListLayout);
        setupRecycler();
        return contactListLayout;
    }

    /**
     * Casts the host to BaseActivity2, so the host must be one. The expand listener returns true
     * for both events, which lets the search item expand and collapse; collapsing hides the host's
     * loading view again.
     */
    private void setMenuIcons(Menu menu) {

        ((BaseActivity2) getActivity()).hideLoadingView();
        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItemCompat.OnActionExpandListener listener = new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                LogUtils.trackAction(TAG + ",onMenuItemActionExpand(), " + item.getTitle());
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                LogUtils.trackAction(TAG + ",onMenuItemActionCollapse(), " + item.getTitle());
                ((BaseActivity2) getActivity()).hideLoadingView();
                return true;
            }
        };
        MenuItemCompat.setOnActionExpandListener(searchItem, listener);
    }

    /**
     * Each field takes its default when its key is absent; actionType keeps its field initializer
     * of -1 because field initializers run before onCreate.
     */
    private void readArguments() {
        if (getArguments() == null)
            return;
        Bundle args = getArguments();
        forwardMessage = args.containsKey("extra_fwd_msg") ? args.getString("extra_fwd_msg") : null;
        contentType = args.containsKey("extra_content_type") ? args.getInt("extra_content_type") : 0;
        showValidUser = args.containsKey("extra_show_valid_user") ? args
                .getBoolean("extra_show_valid_user") : false;
        forwardMessageIds = args.containsKey("extra_forward_msg_id") ? args
                .getIntegerArrayList("extra_forward_msg_id") : null;
        groupUnikey = args.containsKey("extra_group_unikey") ? args.getString("extra_group_unikey") : "";
        groupName = args.containsKey("extra_group_name") ? args.getString("extra_group_name") : "";
        shareWithSingle = args.containsKey("extra_is_share_with") ? args.getBoolean("extra_is_share_with") : false;
        shareWithMultiple = args.containsKey("extra_share_with_multiple") ? args.getBoolean("extra_share_with_multiple") : false;
        sharePaths = args.containsKey("extra_share_file_path") ? args.getParcelableArrayList("extra_share_file_path") : null;
        // Reads the same key as sharePaths, once as a list and once as a single Uri;
        // shareWithMultiple later decides which one is used.
        sharePath = args.containsKey("extra_share_file_path") ? (Uri) args.getParcelable("extra_share_file_path") : null;
        shareFileType = args.containsKey("extra_share_file_type") ? args.getInt("extra_share_file_type") : -1;
        shareTextMessage = args.containsKey("extra_share_text_message") ? args.getString("extra_share_text_message") : "";
        actionType = args.containsKey("extra_action") ? args.getInt("extra_action") : actionType;
        filterWith = args.containsKey("extra_is_filter_with") ? args.getBoolean("extra_is_filter_with") : false;
        forwardCommandMessage = args.containsKey("extra_fwd_command_msg") ? args.getString("extra_fwd_command_msg") : null;
    }

    /**
     * -1 unless the "extra_action" argument is present.
     */
    private int actionType = -1;

    /**
     * A tab outside 1 to 3 leaves contactList unchanged.
     */
    private void loadContactList() {
        switch (currentTab) {
            case 1:
                contactList = Contact2.loadAllContacts();
                break;
            case 2:
                contactList = Group.loadGroupList(getActivity(), false);
                break;
            case 3:
                contactList = Group.loadGroupList(getActivity(), true);
                break;
        }
    }

    /**
     * Does nothing until setupRecycler has created the adapter. It reloads the stored group-by
     * field and passes it to groupContacts only on tab 1, so groups are never grouped by field.
     * The index shows except on tab 1 with a field set; for example, tab 2 with a field stored
     * still shows it.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            SyncItem item = SyncItem.loadCurrent(getActivity());
            this.currentOrgField = item;
            setIndexEnabled(currentTab != 1 || currentOrgField == null);
            if (contactList != null) {
                adapter.setItems(SelectContactFragment3.groupContacts(contactList, currentTab == 1 ? item : null));
            }
            updateEmptyView();
            updateGroupByLabel(item);
        }
    }

    /**
     * Both views start hidden. An empty raw list shows the "you have no ..." text; a non-empty
     * list that the filter emptied shows the "not found" text; otherwise both stay hidden. Without
     * recycler or adapter nothing is shown.
     */
    private void updateEmptyView() {
        emptyElementView.setVisibility(View.GONE);
        emptyTextView.setVisibility(View.GONE);

        if (recyclerView == null || adapter == null)
            ;
        else if (contactList == null || contactList.isEmpty()) {
            emptyElementView.setVisibility(View.GONE);
            emptyTextView.setText(emptyMessageRes(currentTab, true));
            emptyTextView.setVisibility(View.VISIBLE);
        } else if (adapter.isEmpty()) {
            emptyTextView.setVisibility(View.GONE);
            emptyElementView.setText(emptyMessageRes(currentTab, false));
            emptyElementView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does the same tab switch as the popup in showActionMenu, but sets a plain drawable resource
     * on the tab item instead of a composite bitmap. Group-by and search are consumed with no
     * action; unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.trackAction(TAG + ",onOptionsItemSelected(), " + AppUtils.describeMenuItem(item, false));

        switch (item.getItemId()) {
            case R.id.action_contacts:
                contactList = Contact2.loadAllContacts();
                currentTab = 1;
                refreshAdapter();
                groupIconRes = R.drawable.ic_people_white_24dp;
                setMenuItemIcon(menu, R.id.action_menu_group, groupIconRes);
                break;
            case R.id.action_groups:
                contactList = Group.loadGroupList(getActivity(), false);
                currentTab = 2;
                refreshAdapter();
                groupIconRes = R.drawable.ic_group_white_24dp;
                setMenuItemIcon(menu, R.id.action_menu_group, groupIconRes);
                break;
            case R.id.action_public_group:
                contactList = Group.loadGroupList(getActivity(), true);
                currentTab = 3;
                refreshAdapter();
                groupIconRes = R.drawable.ic_broadcast_white_24dp;
                setMenuItemIcon(menu, R.id.action_menu_group, groupIconRes);
                break;
            case R.id.action_group_by:
            case R.id.action_search:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // The group-by bar is looked up through the activity and shown only on the contacts tab.
        getActivity().findViewById(R.id.action_group_by_layout).setVisibility(currentTab != 1 ? View.GONE : View.VISIBLE);

        return true;
    }

    private void updateClearButton(String query) {
        if (clearButton.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(query))
                clearButton.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(query))
                clearButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null field shows the plain name label. Otherwise the field's sort name is shown, or, if
     * that is empty, the string stored under its display name by the group-by dialog. The bar is
     * visible only on tab 1 with at least one item.
     */
    private void updateGroupByLabel(SyncItem item) {
        groupByText.setText(item == null ? getResources().getString(R.string.name_text)
                : (TextUtils.isEmpty(item.getSortName())) ? contactStore.getString(item.getDisplayName()) : item
                .getSortName());
        if (null != getView()) {
            getView().findViewById(R.id.action_group_by_layout).setVisibility(
                    adapter.getItemCount() > 0 && currentTab == 1 ? View.VISIBLE : View.GONE);
        }
    }

    private void setIndexEnabled(boolean enabled) {
        recyclerView.setIndexVisible(enabled);
    }

    /**
     * Undoes what onResume registered. unregisterReceiver throws IllegalArgumentException when the
     * receiver is not registered, which the catch absorbs. The spinner is stopped so it does not
     * stay visible after returning.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterSyncListener();
        try {
            if (null != connectivityReceiver)
                getActivity().unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != swipeContainer) {
            swipeContainer.setRefreshing(false);
            swipeContainer.destroyDrawingCache();
            swipeContainer.clearAnimation();
        }
    }

    // Pull-to-refresh is only allowed on the contacts tab while scrolled to the top.
    private void setupScrollListener() {

        // Recomputed on each scroll event; findFirstCompletelyVisibleItemPosition returns -1 when
        // no item is fully visible, which also disables refresh.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int firstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findFirstCompletelyVisibleItemPosition();

                if (currentTab != 1)
                    swipeContainer.setEnabled(false);
                else if (firstVisibleItemPosition == 0)
                    swipeContainer.setEnabled(true);
                else
                    swipeContainer.setEnabled(false);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }
        });
    }

    /**
     * A photo tap is handled like an item tap; long taps do nothing.
     */
    private RecyclerClickHelper.ItemClickListener itemClickListener = new RecyclerClickHelper.ItemClickListener() {

        @Override
        public void onPhotoClick(View v, int position) {
            onItemClick(v, position);
        }

        @Override
        public void onItemLongClick(View v, int position) {
        }

        @Override
        public void onItemClick(View v, int position) {
            final Contact2 userInfo = (Contact2) adapter.getItem(position);
            LogUtils.trackAction(TAG + ",onItemClick(), " + (userInfo == null ? "userInfo object is null" : ""));
            if (null == userInfo) {
                return;
            }
            // Taps on entries that are checked and neither hidden nor blocked are ignored.
            if (userInfo.isChecked && !userInfo.isHidden && !userInfo.isBlocked) {
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putParcelable("extra_user_details", userInfo);

            hideKeyboard();
            // Only the first matching branch runs: own profile first, then chat from MainActivity
            // or CommonAppCompactActivity, then the forward modes in fixed order (message ids,
            // share, search message, filter, command message). The message-id branch shows its
            // dialog only inside ForwardActionActivity.
            if (AuthenticatedUser.getInstance().getUserId().equals(userInfo.getUserId())) {
                UserProfileActivity.open(getActivity(), null);
            } else if (getActivity() instanceof MainActivity
                    || getActivity() instanceof CommonAppCompactActivity) {
                UserCommunicationActivity.open(getActivity(), bundle);
            } else if (null != forwardMessageIds && !forwardMessageIds.isEmpty()) {
                String message = String.format(getResources().getString(R.string.forward_dialog_message),
                        userInfo.getDisplayName(-1));
                if (getActivity() instanceof ForwardActionActivity)
                    AppUtils.showConfirmDialog(getActivity(), message, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs only after the user confirms; the ids are forwarded first, then
                            // the chosen user is handed back to the activity.
                            ChatManager.getInstance(getAppContext()).forwardMessagesById(
                                    forwardMessageIds, userInfo.userId, false);
                            ((ForwardActionActivity) getActivity()).returnUserResult(getActivity(), userInfo);
                        }
                    });
            } else if (shareWithSingle && getActivity() instanceof ForwardActionActivity) {
                // shareWithMultiple picks the URI list; otherwise the single URI is shared.
                if (shareWithMultiple)
                    ForwardActionActivity.shareMultipleItems(getActivity(), userInfo, shareTextMessage, sharePaths,
                            shareFileType);
                else
                    ForwardActionActivity.shareSingleItem(getActivity(), userInfo, shareTextMessage, sharePath,
                            shareFileType);
            } else if (forwardMessage != null && getActivity() instanceof ForwardActionActivity) {
                ((ForwardActionActivity) getActivity()).forwardSearchMessage2(forwardMessage, contentType, userInfo);
            } else if (filterWith && getActivity() instanceof ForwardActionActivity) {
                // Returns the tapped contact under "extra_file_filter_by" with RESULT_OK and
                // closes the activity.
                Intent intent = new Intent();
                intent.putExtra("extra_file_filter_by", userInfo);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else if (forwardCommandMessage != null && getActivity() instanceof ForwardActionActivity) {
                ((ForwardActionActivity) getActivity()).openChat(forwardCommandMessage, userInfo);
            } else {
                // With no mode matched, a ForwardActionActivity host is simply closed.
                if (getActivity() instanceof ForwardActionActivity)
                    getActivity().finish();
                LogUtils.trackAction(TAG + " , onItemClick(), " + (userInfo == null ? "userInfo object is null" : ""));
            }

        }
    };

    /**
     * The index shows only for an empty query and only where refreshAdapter would show it.
     * Filtering runs through the adapter's Filter, and onFilterComplete then updates the empty
     * views. A null query or a null adapter returns false.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        if (query != null) {
            if (adapter == null)
                return false;

            setIndexEnabled(TextUtils.isEmpty(query) && (currentTab != 1 || currentOrgField == null));
            adapter.getFilter().filter(query);
            return true;
        }
        return false;
    }

    /**
     * Returning false leaves the submit to the search view's default handling; results already
     * follow each keystroke.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Called when the adapter filter has published results, so the "not found" message matches the
     * filtered list.
     */
    @Override
    public void onFilterComplete(int count) {
        updateEmptyView();
    }

    /**
     * A new adapter is created with each view, and this fragment becomes its filter and join
     * listener. Section headers are enabled so grouped lists show their group titles.
     */
    public void setupRecycler() {

        recyclerView.setHasFixedSize(true);
        recyclerView.setFastScrollEnabled(true);
        recyclerView.setOrientation(screenOrientation);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new MemberAdapter(getActivity());
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
            adapter.setFilterListener(this);
            adapter.setJoinListener(this);
            adapter.setHeadersEnabled(true);
            adapter.setItemClickListener(itemClickListener);
        }
    }

    /**
     * Only the public-group tab changes after a join; the reload and adapter update are posted to
     * the UI thread.
     */
    @Override
    public void onGroupJoined(Group group) {
        if (currentTab == 3) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contactList = Group.loadGroupList(getActivity(), true);
                    refreshAdapter();
                }
            });
        }
    }

    /**
     * Regroups the already loaded list without reloading it. Unlike refreshAdapter, index
     * visibility here depends only on whether a tag is given, not on the tab. Before the adapter
     * exists the call changes nothing.
     */
    public void setOrgField(final SyncItem orgFieldTag) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    currentOrgField = orgFieldTag;
                    setIndexEnabled(orgFieldTag == null);
                    adapter.setItems(
                            SelectContactFragment3.groupContacts(
                                    contactList, currentTab == 1 ? orgFieldTag : null));
                }
            }
        });
    }

    /**
     * Success and completion do nothing here; only a failure ends the refresh.
     */
    @Override
    public void onSuccess(BaseRequest request) {
    }

    @Override
    public void onFailure(BaseRequest request) {
        // Not silent, so if the spinner is showing it stops, the updated-list toast appears and
        // the list reloads.
        finishRefresh(false);
    }

    @Override
    public void onComplete(BaseRequest request) {
    }

    /**
     * Reloads only when the list is null or empty. A 0 ms postDelayed runs the reload on a later
     * pass of the calling thread's looper; new Handler() needs a looper on that thread, and any
     * exception is caught. loadPending is cleared after the reload finishes.
     */
    public void scheduleReload() {
        try {
            if (loadPending)
                return;

            if (contactList == null || contactList.isEmpty()) {
                loadPending = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                        loadPending = false;
                    }
                }, 0L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the swipe layout to onRefresh and styles the group-by bar in the theme's primary
     * color. setupScrollListener comes last because it uses both the recycler and the swipe layout
     * found here.
     */
    public void bindViews(View contactListLayout) {
        emptyElementView = (TextView) contactListLayout.findViewById(R.id.emptyElement);
        recyclerView = (IndexableRecyclerView) contactListLayout.findViewById(R.id.lst_view);
        emptyTextView = (TextView) contactListLayout.findViewById(R.id.txtEmpty);
        swipeContainer = (SwipeRefreshLayout) contactListLayout.findViewById(R.id.swipe_container);
        swipeContainer.setOnRefreshListener(this);
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        contactListLayout.findViewById(R.id.action_group_by_layout).setVisibility(
                currentTab == 1 ? View.VISIBLE : View.GONE);
        groupByText = (TextView) contactListLayout.findViewById(R.id.tv_action_group_by);
        groupByText.setTypeface(FontUtils.getRegularTypeface(getAppContext()));
        contactListLayout.findViewById(R.id.action_group_inner_layout).setOnClickListener(groupByClickListener);
        groupByText.setTextColor(getResources().getColor(ThemeUtils.getPrimaryColorRes(AuthenticatedUser.getInstance())));
        ((ImageView) contactListLayout.findViewById(R.id.iv_action_group_by))
                .setImageDrawable(
                        AppUtils.getTintedDrawable(getActivity(), R.drawable.ic_arrow_down_blue,
                                ThemeUtils.getPrimaryColorRes(AuthenticatedUser.getInstance())));
        setupScrollListener();
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateClearButton(s.toString());
            recyclerView.setIndexVisible(TextUtils.isEmpty(s.toString()));
            adapter.getFilter().filter(s);
        }
    };

    /**
     * Clears the search first so the new grouping applies to the full list. A choice stores the
     * field id ("" for none) and maps the display name to its sort name, then updates the label
     * and regroups.
     */
    private View.OnClickListener groupByClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (searchView != null) {
                clearSearch(searchView);
            }
            GroupByDialog.show(getActivity(), getFragmentManager(), new GroupByDialog.GroupSelectedListener() {
                @Override
                public void onGroupSelected(SyncItem item) {
                    contactStore.setUserFieldTagId(item == null ? "" : item.getDisplayName());
                    if (null != item) {
                        contactStore.putString(item.getDisplayName(), item.getSortName());
                    }
                    updateGroupByLabel(item);
                    setOrgField(item);
                    LogUtils.trackAction(TAG + ", onClick(), " + (item == null ? "orgFieldTag object is null" : item
                            .getSortName()));
                }
            });
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Ignored while a sync started by any instance is still marked in progress.
     */
    @Override
    public void onRefresh() {
        if (!syncInProgress) {
            requestSync();
        }
    }

    /**
     * The flag is set before the sync starts. Without a network it shows a toast and finishes
     * silently, which stops the spinner, reloads the list and clears the flag.
     */
    private void requestSync() {
        synchronized (lock) {
            syncInProgress = true;
            if (AppUtils.isNetworkAvailable((Context) getActivity()))
                ContactSynchronizer.getInstance().executeSync(BaseRequest.Priority.LIGHT);
            else {
                AppUtils.showToast(getActivity(), "Server connection error.");
                finishRefresh(true);
            }
        }
    }

    /**
     * Registers for sync callbacks and broadcasts, shows the spinner if a sync is already running,
     * and applies a group-by field changed in the store while the fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerSyncListener();
        if (ContactSynchronizer.getInstance().isBusy())
            swipeContainer.setRefreshing(true);
        registerConnectivityReceiver();
        checkOrgFieldChanged();
    }

    /**
     * The spinner work is posted to the UI thread; only a visible spinner triggers the stop, toast
     * and reload. The flag is cleared both inside the posted work and right after posting, so a
     * new refresh is allowed before the posted work runs, and also when getActivity is null and
     * the post throws.
     */
    private void finishRefresh(final boolean silent) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (swipeContainer.isRefreshing()) {
                        swipeContainer.setRefreshing(false);
                        if (!silent)
                            AppUtils.showToast(getAppContext(), R.string.msg_your_contact_list_has_been_updated);
                        if (adapter != null) {
                            reload();
                        }
                    }
                    syncInProgress = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        syncInProgress = false;
    }

    /**
     * Same effect as reloadContacts: fetch the list for the current tab, then regroup it and
     * update the views.
     */
    private void reload() {
        loadContactList();
        refreshAdapter();
    }

    /**
     * Public entry point that logs and drops any exception from the reload.
     */
    public void refreshContacts() {
        try {
            reload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens for the three update actions; onPause unregisters the receiver.
     */
    private void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("${applicationId}.GROUP_PEOPLE_UPDATE");
        intentFilter.addAction("${applicationId}.ACTION_NAVIGATE_TO_RECENT_CHAT");
        intentFilter.addAction("${applicationId}.ACTION_UPDATE_PROFILE");
        getActivity().registerReceiver(connectivityReceiver, intentFilter);
    }

    /**
     * Broadcasts that arrive while the fragment is not visible are dropped; otherwise the list for
     * the current tab is reloaded.
     */
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isVisible()) {
                return;
            }
            reloadContacts();
        }
    };

    private void registerSyncListener() {
        ContactSynchronizer.getInstance().addListener(this);
    }

    private void unregisterSyncListener() {
        ContactSynchronizer.getInstance().removeListener(this);
    }

    /**
     * Compares the field held in memory with the stored field id, ignoring case. For example, a
     * null field gives "" and a stored "" matches, so nothing happens; a mismatch reloads the
     * field, updates the label and regroups. Any exception is caught.
     */
    private void checkOrgFieldChanged() {
        try {
            if (!currentOrgFieldId().equalsIgnoreCase(contactStore.getUserFieldTagId())) {
                SyncItem item = SyncItem.loadCurrent(App.getInstance().getApplicationContext());
                this.currentOrgField = item;
                updateGroupByLabel(item);
                setOrgField(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" for no field, matching the "" stored when the group-by dialog clears the
     * selection.
     */
    private String currentOrgFieldId() {
        if (currentOrgField == null)
            return "";
        return currentOrgField.getDisplayName();
    }

    private void reloadContacts() {
        switch (currentTab) {
            case 1:
                contactList = Contact2.loadAllContacts();
                break;
            case 2:
                contactList = Group.loadGroupList(getActivity(), false);
                break;
            case 3:
                contactList = Group.loadGroupList(getActivity(), true);
                break;
        }
        refreshAdapter();
    }

    /**
     * Hides the public-group entry for customers. Each choice reloads the tab's list and rebuilds
     * the toolbar action view with that tab's composite icon. Returning false leaves the click
     * unconsumed.
     */
    public void showActionMenu(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        v.setOnTouchListener(popup.getDragToOpenListener());
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.action_menu_group, popup.getMenu());
        if (AuthenticatedUser.getInstance().isCustomer()) {
            popup.getMenu().findItem(R.id.action_public_group).setVisible(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                LogUtils.trackAction(TAG + ",onOptionsItemSelected(), " + AppUtils.describeMenuItem(item, false));
                switch (item.getItemId()) {
                    case R.id.action_contacts:

                        contactList = Contact2.loadAllContacts();
                        currentTab = 1;
                        refreshAdapter();
                        groupIconRes = R.drawable.ic_people_white_24dp;
                        setupGroupMenu(menu, peopleIcon);
                        break;
                    case R.id.action_groups:

                        contactList = Group.loadGroupList(getActivity(), false);
                        currentTab = 2;
                        refreshAdapter();
                        groupIconRes = R.drawable.ic_group_white_24dp;
                        setupGroupMenu(menu, groupIcon);
                        break;
                    case R.id.action_public_group:

                        contactList = Group.loadGroupList(getActivity(), true);
                        currentTab = 3;
                        refreshAdapter();
                        groupIconRes = R.drawable.ic_broadcast_white_24dp;
                        setupGroupMenu(menu, broadcastIcon);
                        break;
                    default:
                        break;
                }

                getActivity().findViewById(R.id.action_group_by_layout).setVisibility(currentTab != 1 ? View.GONE : View.VISIBLE);
                return false;
            }
        });
        popup.show();
    }

    /**
     * Uses the focused view's window token; with no activity, window or focus it does nothing, and
     * exceptions are caught.
     */
    private void hideKeyboard() {
        try {
            if (getActivity() != null) {
                Window window = getActivity().getWindow();
                if (window != null && window.getCurrentFocus() != null)
                    AppUtils.hideKeyboard(getAppContext(), window.getCurrentFocus().getWindowToken());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
