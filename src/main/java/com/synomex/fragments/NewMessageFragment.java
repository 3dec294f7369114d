/*
 * Starts a new chat by letting the user pick from an indexed list of contacts and groups, sorted
 * into letter sections. A header above the list holds rows for a new group, a new broadcast group,
 * a post and a note. onCreate reads the setup and group flags, onCreateView binds the list, and
 * onActivityCreated adds the header and then loads contacts into a fresh adapter. Search text
 * filters that adapter, and while text is present it hides the header rows and the letter index. A
 * receiver that is live only between onResume and onPause reloads the contacts when its broadcast
 * arrives.
 */
package com.synomex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.BaseActivity;
import com.synomex.CommonActivity;
import com.synomex.MainActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.UserProfileActivity;
import com.synomex.adapter.FavouriteListAdapter;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.model.integration.FeatureGate;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;
import com.synomex.widgets.IndexableListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.TreeMap;

public class NewMessageFragment extends BaseFragment implements SearchView.OnQueryTextListener, View.OnClickListener, Filter.FilterListener {
    public static final String TAG = "ai";
    /**
     * Builds the fragment with the given arguments and places it into R.id.container right away
     * through ChatUtils.replaceFragment under TAG, passing showFragment through.
     */
    public static NewMessageFragment newInstance(Context context, boolean showFragment, Bundle args) {
        NewMessageFragment fragment = new NewMessageFragment();
        fragment.setArguments(args);

        ChatUtils.replaceFragment(TAG, R.id.container, fragment, context, showFragment);

        return fragment;
    }
    private FavouriteListAdapter adapter;
    private RelativeLayout newNoteLayout;
    private RelativeLayout newPostLayout;
    private RelativeLayout newBroadcastLayout;
    private RelativeLayout newGroupLayout;
    private IndexableListView peopleList;
    private LinearLayout headerView;
    private TextView emptyView;
    private SearchView searchView;
    /**
     * The parent's adapter accounts for the header row. The header was added without data, so
     * tapping it yields a null item, which is logged and ignored.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Contact2 info = (Contact2) parent.getAdapter().getItem(position);
            LogUtils.trackAction(TAG + ", onItemClick(), " + (info == null ? "userInfo object is null" : ""));

            if (info == null) {
                return;
            }

            Bundle args = new Bundle();
            args.putParcelable("extra_user_details", info);

            AuthenticatedUser u = AuthenticatedUser.getInstance();
            // Picking oneself opens one's own profile instead of a conversation.
            if (u.getUserId().equals(info.getUserId())) {
                UserProfileActivity.open(getActivity(), null);
                return;
            }

            // During initial setup, the profile verification date is stamped, the host is finished
            // and MainActivity is started with the chosen user id as targetId, instead of opening
            // a conversation.
            if (initialSetup) {
                u.setProfileVerificationDate(ChatUtils.now());
                getActivity().finish();
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("targetId", info.getUserId());
                getActivity().startActivity(intent);
                return;
            }

            UserCommunicationActivity.open(getActivity(), args);

            // The back press after opening the conversation removes this picker, so backing out of
            // the chat does not return to it.
            getActivity().onBackPressed();
        }
    };

    private boolean initialSetup;
    private boolean isGroupMember;
    private boolean isPublicGroup;

    /**
     * Groups contacts by the lowercased first character of their name, and puts empty names and
     * non-letters under "#". For example, "Anna", "bob", "7even" and an empty name give the keys
     * a, b and #, with two entries under #. The LinkedHashMap keeps keys in first-seen order, so
     * they are copied into a TreeMap that uses SelectContactFragment3.NAME_COMPARATOR for the
     * section order.
     */
    private TreeMap<String, ArrayList<Contact2>> groupByLetter(ArrayList<Contact2> arr) {

        LinkedHashMap<String, ArrayList<Contact2>> result = new LinkedHashMap<>();

        for (Contact2 contact : arr) {

            String letter = AppUtils.isEmpty(contact.name) ? "" : String.valueOf(contact.name.charAt(0)).toLowerCase();

            if (!TextUtils.isEmpty(letter) && Character.isLetter(letter.charAt(0))) {
            } else {
                letter = "#";
            }

            // When blocked contacts are to be hidden, both branches skip them before touching the
            // map, so a letter whose contacts are all blocked gets no section.
            if (AppUtils.shouldHideBlocked()) {

                if (result.containsKey(letter)) {

                    if (contact.isBlocked) {
                        continue;
                    }

                    ArrayList<Contact2> infos = result.get(letter);
                    infos.add(contact);

                } else {

                    if (contact.isBlocked) {
                        continue;
                    }

                    ArrayList<Contact2> infos = new ArrayList<>();
                    infos.add(contact);

                    result.put(letter, infos);

                }

            } else {

                if (result.containsKey(letter)) {
                    ArrayList<Contact2> infos = result.get(letter);
                    infos.add(contact);
                } else {
                    ArrayList<Contact2> infos = new ArrayList<>();
                    infos.add(contact);
                    result.put(letter, infos);
                }
            }

        }

        TreeMap<String, ArrayList<Contact2>> sorted = new TreeMap<>(SelectContactFragment3.NAME_COMPARATOR);
        sorted.putAll(result);

        return sorted;
    }

    public BroadcastReceiver userLoadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadContacts();
        }
    };

    /**
     * The parent may intercept again only on ACTION_UP. Returning true marks every event as
     * consumed after the list has handled it.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Disallow the parent to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                    // Allow the parent to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // Handle ListView touch events.
            v.onTouchEvent(event);
            return true;

        }
    };

    /**
     * Opens the composer of a new post (1) or note (2), its recipients picked after writing. A
     * CommonActivity host is finished. Any other host pops the framework fragment back stack
     * instead.
     */
    private void showMessageAndClose(int messageId) {

        AppUtils.openComposer(getActivity(), null, messageId);

        if (getActivity() instanceof CommonActivity) {
            getActivity().finish();
        } else {
            getActivity().getFragmentManager().popBackStack();
        }
    }

    /**
     * The listener only logs; returning true from both callbacks lets the search item expand and
     * collapse normally.
     */
    private void setupMenuIcons(Menu menu) {
        final MenuItem searchItem = menu.findItem(R.id.action_search);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                LogUtils.trackAction(TAG + ",onMenuItemActionExpand(), " + item.getTitle());

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                LogUtils.trackAction(TAG + ",onMenuItemActionCollapse(), " + item.getTitle());

                return true;
            }

        });

    }

    private void bindViews(View v) {
        peopleList = (IndexableListView) v.findViewById(R.id.peopleList);
        peopleList.setOnTouchListener(touchListener);
        peopleList.setOnItemClickListener(itemClickListener);

        // Fast scroll lets the user jump through the letter sections that groupByLetter produces.
        peopleList.setFastScrollEnabled(true);


        emptyView = (TextView) v.findViewById(R.id.emptyElement);
    }

    /**
     * TextView children are always hidden. Other header rows show only with an empty query and
     * isGroupMember. The group row also needs isCodeOneAllowed; the broadcast row needs
     * isCodeTwoAllowed and a non-public group.
     */
    private void updateHeaderVisibility(boolean searchQueryEmpty) {
        if (headerView == null) {
            return;
        }
        for (int i = 0; i < headerView.getChildCount(); i++) {
            if (headerView.getChildAt(i) instanceof TextView) {
                (headerView.getChildAt(i)).setVisibility(View.GONE);
                continue;
            }
            (headerView.getChildAt(i)).setVisibility((searchQueryEmpty && isGroupMember) ? View.VISIBLE : View.GONE);

            switch (headerView.getChildAt(i).getId()) {
                case R.id.new_broadcast_layout:
                    headerView.getChildAt(i).setVisibility( FeatureGate.isCodeTwoAllowed() && searchQueryEmpty && isGroupMember && !isPublicGroup ? View.VISIBLE : View.GONE);
                    break;
                case R.id.new_group_layout:
                    headerView.getChildAt(i).setVisibility( FeatureGate.isCodeOneAllowed() && searchQueryEmpty && isGroupMember ? View.VISIBLE : View.GONE);
                    break;
                default:
                    break;
            }

        }
    }

    private void updateEmptyView() {
        if (emptyView == null || peopleList == null) {
            return;
        }
        // The list shows emptyView by itself whenever the adapter holds no items, so setting it
        // after each filter pass is enough to keep it current.
        peopleList.setEmptyView(emptyView);


    }

    /**
     * Each call merges the stored contacts with the group items and attaches a new adapter,
     * unfiltered, before handing it the letter groups. It runs from onActivityCreated and again
     * for every load-user broadcast.
     */
    private void loadContacts() {

        ArrayList<Contact2> contacts = Contact2.loadAllContacts();
        contacts.addAll(Group.loadGroupItems(getActivity()));

        if (contacts == null) {
            return;
        }

        adapter = new FavouriteListAdapter(getActivity());
        adapter.setFilterListener(this);

        peopleList.setAdapter(adapter);

        adapter.setGroups(groupByLetter(contacts));

    }

    /**
     * Builds the header rows and wires their clicks to onClick. The group and broadcast rows start
     * with the same feature-gate rules that updateHeaderVisibility applies for an empty query.
     */
    private void addHeaderViews() {
        headerView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.new_message_header_view, null);

        newGroupLayout = (RelativeLayout) headerView.findViewById(R.id.new_group_layout);
        newBroadcastLayout = (RelativeLayout) headerView.findViewById(R.id.new_broadcast_layout);
        newPostLayout = (RelativeLayout) headerView.findViewById(R.id.new_post_layout);
        newNoteLayout = (RelativeLayout) headerView.findViewById(R.id.new_note_layout);
        newGroupLayout.setOnClickListener(this);
        newBroadcastLayout.setOnClickListener(this);
        newPostLayout.setOnClickListener(this);
        newNoteLayout.setOnClickListener(this);

        newGroupLayout.setVisibility(FeatureGate.isCodeOneAllowed() && isGroupMember ? View.VISIBLE : View.GONE);
        newBroadcastLayout.setVisibility(FeatureGate.isCodeTwoAllowed() && isGroupMember && !isPublicGroup ? View.VISIBLE : View.GONE);

        // Post and note start hidden. Once a query is cleared, though, updateHeaderVisibility
        // applies its general rule, so they show when isGroupMember is true.
        newPostLayout.setVisibility(View.GONE);
        newNoteLayout.setVisibility(View.GONE);

        peopleList.addHeaderView(headerView);
    }

    public void setActionBarTitle() {

        // This cast means the host activity must be a CommonActivity.
        CommonActivity mActivity = (CommonActivity) getActivity();
        mActivity.setTitle(getResources().getString(R.string.label_new_chat).toUpperCase());

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setActionBarTitle();
        // The header goes in before loadContacts sets the adapter; older ListView versions reject
        // addHeaderView after setAdapter.
        addHeaderViews();
        loadContacts();
    }

    @Override
    public void onClick(View v) {

        String action = "";

        // The broadcast row opens NewGroupFragment as a public group and the group row as a
        // private one. Post passes 1 and note passes 2 to showMessageAndClose. Any other id logs
        // an empty action.
        switch (v.getId()) {

            case R.id.new_broadcast_layout:
                action = "New public group";
                NewGroupFragment.newWithVisibility(getActivity(), true, true);
                break;
            case R.id.new_group_layout:
                action = "New group";
                NewGroupFragment.newWithVisibility(getActivity(), false, true);
                break;
            case R.id.new_post_layout:
                action = "New post";
                showMessageAndClose(1);
                break;
            case R.id.new_note_layout:
                action = "New note";
                showMessageAndClose(2);
                break;
        }

        LogUtils.trackAction(TAG + ",onClick(), " + action);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps its fields and adapter across configuration changes, and
        // onCreate is not run again for it then.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        if (getArguments() == null) {
            return;
        }

        Bundle args = getArguments();

        // initialSetup keeps its current value when the key is absent, while the two group flags
        // fall back to false.
        initialSetup = (args.containsKey("extra_initial_setup")) ? args.getBoolean("extra_initial_setup") : initialSetup;
        isGroupMember = (args.containsKey("extra_is_group_with")) ? args.getBoolean("extra_is_group_with") : false;
        isPublicGroup = (args.containsKey("extra_is_public_group")) ? args.getBoolean("extra_is_public_group") : false;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ((BaseActivity) getActivity()).delegate.getMenuInflater().inflate(R.menu.select_contact_menu, menu);

        // Init search view
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint(getString(R.string.hint_search_contact));
        searchView.setOnQueryTextListener(this);

        AppUtils.styleSearchView(searchView);
        setupSearchView(searchView);
        setupMenuIcons(menu);

        // The same menu resource serves other screens; the group-by item is hidden here.
        menu.findItem(R.id.action_group_by).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.new_message_layout, container, false);

        bindViews(v);
        return v;
    }

    @Override
    public void onFilterComplete(int count) {

        // Runs after each filter pass so the list and empty view reflect the filtered count.
        updateEmptyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        LogUtils.trackAction(TAG + ",onOptionsItemSelected(), " + AppUtils.describeMenuItem(item, true));

        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the registration in onResume, so contact reloads happen only while the
        // fragment is resumed.
        getActivity().unregisterReceiver(userLoadReceiver);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Before loadContacts has built an adapter, typing is ignored and false is returned. After
        // that, the header rows and the letter index show only for an empty query.
        if (newText == null || adapter == null) {
            return false;
        }

        updateHeaderVisibility(TextUtils.isEmpty(newText));
        peopleList.setIndexVisible(TextUtils.isEmpty(newText));

        adapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to SearchView itself; filtering already happens
        // as the text changes.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers the reload receiver for this screen's resumed period, then refreshes the
        // options menu so the search item is rebuilt.
        getActivity().registerReceiver(userLoadReceiver, new IntentFilter("${applicationId}.ACTION_LOAD_USER"));

        ((BaseActivity) getActivity()).refreshOptionsMenu();
    }

}
