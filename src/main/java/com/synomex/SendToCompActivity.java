/*
 * Lets the user pick recipients across three tabs (recent chats, people, groups) and sends one
 * message, described by the launching intent's extras, to each of them. start() passes the
 * caller's bundle along, and onCreate reads it, builds the tabs and then a view pager holding one
 * fragment per tab. Each fragment owns a ContactsAdapter whose checkbox toggles reach
 * onContactSelected through the OnContactSelectedListener the fragment takes from its host
 * activity in onAttach. The activity keeps every chosen contact in one selectedContacts map shared
 * by all tabs and shows the send button only while that map is non-empty. The send button's
 * handler builds and sends the messages through ChatManager, then finishes the activity.
 */
package com.synomex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.adapter.FavouriteListAdapter;
import com.synomex.adapter.SectionTags;
import com.synomex.fragments.BaseSearchFragment;
import com.synomex.fragments.GroupByDialog;
import com.synomex.fragments.SelectContactFragment3;
import com.synomex.image.AsyncImageLoader;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.model.RecentChat;
import com.synomex.model.SyncItem;
import com.synomex.prefs.PreferenceStore;
import com.synomex.scroll.OnContactSelectedListener;
import com.synomex.scroll.RecyclerClickHelper;
import com.synomex.service.ChatManager;
import com.synomex.service.IntegrationLoader;
import com.synomex.utils.AppUtils;
import com.synomex.utils.FontUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThemeUtils;
import com.synomex.widgets.IndexableRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnContactSelectedListener because each tab fragment casts its host activity to that
 * interface in onAttach and passes it down to its adapter.
 */
public class SendToCompActivity extends BaseActivity2 implements OnContactSelectedListener {
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Keyed by userId for all tabs together, so the same user checked in two tabs occupies a
     * single entry.
     */
    private HashMap<String, Contact2> selectedContacts = new HashMap<>();
    /**
     * extraType and messageContent are read once from the intent and passed unchanged to
     * ChatManager.createMessage for every recipient.
     */
    private int extraType;
    private String messageContent;
    private Button sendButton;
    /**
     * Handles the tab-to-pager direction; onCreate adds a TabLayoutOnPageChangeListener for the
     * pager-to-tab direction, so swiping and tapping stay in step.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            LogUtils.trackAction("SendToFragment, onTabSelected(), " + tab.getText());
            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }
    };

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_send_to);
        applyToolbarColor(toolbar);
    }

    @SuppressLint("NewApi")
    public static void start(Activity context, Bundle bundle) {

        // The caller's whole bundle becomes the intent's extras; readIntentExtras later looks for
        // extra_type and extra_messageContent in it.
        Intent intent = new Intent(context, SendToCompActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private void setupTabs(TabLayout tabLayout) {

        // Tab order must match the fragment order in setupAdapter (recent, people, group), because
        // a tab's position is used directly as the pager index.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.recent_tab));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.people_tab));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.group_tab));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Theme id 2 swaps in the light material text colors for unselected and selected tabs.
        if (currentUser != null && currentUser.getThemeId() == 2) {

            tabLayout.setTabTextColors(
                    getResources().getColor(R.color.primary_text_disabled_material_light),
                    getResources().getColor(R.color.primary_text_default_material_light));
        }


    }

    private void setupViewPager(ViewPager viewPager) {
        setupAdapter(viewPager);
    }

    private void readIntentExtras() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {

            // Without extra_type the method returns here, leaving extraType at 0 and
            // messageContent null. With it, a missing extra_messageContent becomes an empty
            // string.
            if (!bundle.containsKey("extra_type")) {
                return;
            }
            this.extraType = bundle.getInt("extra_type");

            this.messageContent = bundle.containsKey("extra_messageContent") ? bundle.getString("extra_messageContent") : "";
        }

    }

    private void setupAdapter(ViewPager viewPager) {
        // The page count comes from the tab count, so setupTabs must run before this. With no
        // tabs, getCount would return 0 and no page would show.
        SendPagerAdapter adapter = new SendPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        adapter.addFragment(RecentFragment.newInstance());
        adapter.addFragment(ContactListFragment.newInstance());
        adapter.addFragment(GroupFragment.newInstance());

        viewPager.setAdapter(adapter);
    }

    /**
     * Builds one ChatMessage per selected contact and hands the whole batch to ChatManager in one
     * call. With no network it only shows a toast and sends nothing.
     */
    private void sendMessages() {

        if (!AppUtils.isNetworkAvailable((Context) this)) {
            AppUtils.showToast(this, R.string.network_connection_unavailable);
            return;
        }
        HashMap<String, ChatMessage> messages = new HashMap<>();
        for (HashMap.Entry<String, Contact2> entry : selectedContacts.entrySet()) {
            Contact2 contact = entry.getValue();
            ChatMessage msg = ChatManager.getInstance(SendToCompActivity.this)
                    .createMessage(messageContent, contact.userId, extraType, contact.isSelected);
            // A null from createMessage drops that contact. Keying by message id means two
            // messages sharing an id would keep only the last.
            if (msg != null) messages.put(msg.getMessageId(), msg);


        }
        ChatManager.getInstance(SendToCompActivity.this).sendMessages(messages);
        // After handing off the batch, MainActivity is told to update its pager position.
        MainActivity.sendPagerPositionUpdate(SendToCompActivity.this);

    }

    @Override
    public void onContactSelected(Contact2 contact, boolean selected, int position) {
        if (contact != null) {
            if (selected) {
                if (selectedContacts.get(contact.userId) == null)
                    selectedContacts.put(contact.userId, contact);
            } else {
                if (selectedContacts.get(contact.userId) != null)
                    selectedContacts.remove(contact.userId);
            }

        }
        sendButton.setVisibility(selectedContacts.size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_to);

        // Extras are read before any view or fragment is set up.
        readIntentExtras();
        initToolbar();
        sendButton = (Button) findViewById(R.id.btnSend);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tabs must exist before setupViewPager, because the pager adapter sizes itself from
        // tabLayout.getTabCount().
        setupTabs(tabLayout);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        // A limit of 3 pages on each side, with only three pages, keeps every fragment alive while
        // switching tabs. No tab's adapter, and so no checkbox state, is rebuilt on a tab change.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(tabSelectedListener);

        // styleButton applies the theme first. A non-empty IntegrationLoader.pendingKey then
        // overrides the background through Color.parseColor, which throws IllegalArgumentException
        // on an unparseable string. Theme id 2 then forces black text.
        ThemeUtils.styleButton(sendButton, currentUser.getThemeId());
        if (!TextUtils.isEmpty(IntegrationLoader.pendingKey)) {
            sendButton.setBackgroundColor(Color.parseColor(IntegrationLoader.pendingKey));
        }
        if (currentUser.getThemeId() == 2) sendButton.setTextColor(Color.BLACK);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on every resume, so theme changes made elsewhere show when the user comes
        // back.
        ThemeUtils.applyToolbarTheme(this, toolbar, currentUser);
        ThemeUtils.applyTabLayoutTheme(this, tabLayout, currentUser);
    }


    public void sendPostOrNoteMessage(View view) {
        // The activity finishes right after sendMessages, including when sendMessages returned
        // early for lack of network.
        LogUtils.trackAction("SendToFragment, sendPostOrNoteMessage(), SEND");

        sendMessages();
        this.finish();
    }


    /**
     * Flattens an ordered map of section label to contacts into one row list. Every position
     * lookup walks the sections in insertion order. Checked states live in checkedState keyed by
     * userId, not by position, so they survive regrouping and filtering.
     */
    private static class ContactsAdapter extends RecyclerView.Adapter implements
            CompoundButton.OnCheckedChangeListener, Filterable, SectionTags.SectionAdapter {

        /**
         * Fast-scroll index of one entry per lowercase letter plus '#'. getPositionForSection
         * matches an entry to a section key that is the same one-character string.
         */
        public static String ALPHABET = "abcdefghijklmnopqrstuvwxyz#";
        private OnContactSelectedListener selectionListener;
        private Context context;
        private boolean showHeaders;
        private Filter.FilterListener filterListener;
        /**
         * Replaced wholesale by publishResults after filtering, and refilled in place by
         * setSections.
         */
        Map<String, ArrayList<Contact2>> sections = null;
        /**
         * Unfiltered snapshot taken on the first filter pass after setSections. Later queries
         * filter this snapshot instead of the previous result, and setSections resets it to null.
         */
        private Map<String, ArrayList<Contact2>> filteredSections = null;
        /**
         * Guards the snapshot copies in performFiltering, which Filter runs on a worker thread.
         */
        private final Object filterLock = new Object();
        private Filter filter;
        private AsyncImageLoader avatarLoader;
        /**
         * Maps a userId to its last checkbox state; a missing entry reads as unchecked.
         */
        private HashMap<String, Boolean> checkedState = new HashMap<>();


        public ContactsAdapter(Context context) {
            this.context = context;
            sections = new LinkedHashMap<>();
            avatarLoader = new AsyncImageLoader(context);


        }

        private void notifySelectionChanged(Contact2 contact, boolean checked) {
            if (selectionListener != null) {
                // The position passed on is always 0.
                selectionListener.onContactSelected(contact, checked, 0);
            }
        }

        private boolean isChecked(String userId) {
            return checkedState.get(userId) != null ? checkedState.get(userId) : false;
        }


        public ContactViewHolder createHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(context).inflate(R.layout.multi_choice_participation_list_item, parent, false);

            ContactViewHolder holder = new ContactViewHolder(row);
            // The adapter itself is every row's checkbox listener, so all toggles end in
            // onCheckedChanged.
            holder.checkBox.setOnCheckedChangeListener(this);
            return holder;
        }

        public Object getItemAt(int position) {
            // Converts a flat position to a section and an offset. With sections a:[x, y] and
            // b:[p, q, r], position 3 gives section 1, offset 1, so it returns q.
            return this.getContact(getSectionForPosition(position), getPositionInSection(position));
        }

        public Object getContact(int section, int position) {
            // The section index is resolved through a fresh key list on each call, in map
            // insertion order.
            return sections.get(getSectionKeys().get(section)).get(position);
        }

        @Override
        public ArrayList<String> getSectionKeys() {
            // Returns a new list on each call, so callers may index it without touching sections.
            return new ArrayList<>(sections.keySet());
        }

        public void setFilterListener(Filter.FilterListener filterListener) {
            this.filterListener = filterListener;
        }

        /**
         * The listener is detached while the tag and stored state are applied, so binding a
         * recycled row reports nothing to checkedState or to the activity.
         */
        public void bindHolder(ContactViewHolder holder, int position) {
            Contact2 contact = (Contact2) this.getItemAt(position);
            // When last-seen privacy or a server name applies, the contact's status is used if its
            // last-seen value is empty, otherwise getStatusText. All other contacts show
            // label_away.
            String status = contact.isLastSeenPrivacy() || contact.hasServerName() ? TextUtils.isEmpty(contact.getLastSeen()) ? contact.status : contact.getStatusText(context)
                    : AppUtils.getString(R.string.label_away);

            holder.nameText.setText(AppUtils.fromHtml(contact.name));
            holder.statusText.setText(AppUtils.fromHtml(status));
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setTag(contact);
            holder.checkBox.setChecked(isChecked(contact.userId));
            holder.checkBox.setOnCheckedChangeListener(this);
            if (!TextUtils.isEmpty(IntegrationLoader.pendingKey)) {
                AppUtils.tintCheckBox(holder.checkBox, Color.parseColor(IntegrationLoader.pendingKey));
            }


            avatarLoader.loadImage(contact.getProfileThumbUrl(), contact.name, holder.avatarView);
            // A header shows only on the first row of a section, and only when headers are
            // enabled.
            this.bindHeader(holder, position, this.isHeaderPosition(position));
        }

        protected void bindHeader(ContactViewHolder holder, int position, boolean hasHeader) {
            if (hasHeader) {
                holder.headerText.setVisibility(View.VISIBLE);
                int section = this.getSectionForPosition(position);
                String sectionText = this.getSectionKeys().get(section);
                // Labels that AppUtils.isOtherSection accepts show label_others; all others are
                // shown capitalized.
                holder.headerText.setText(AppUtils.isOtherSection(sectionText) ? context.getResources().getString(R.string.label_others) : FavouriteListAdapter.capitalize(sectionText));
            } else {
                // Hides the header on rows that are not a section's first row.
                holder.headerText.findViewById(R.id.header).setVisibility(View.GONE);
            }
        }


        public void setSelectionListener(OnContactSelectedListener listener) {
            this.selectionListener = listener;
        }


        /**
         * Refills the same map object and nulls the snapshot so the next filter pass copies the
         * new data, then redraws. checkedState is kept, so earlier choices stay checked.
         */
        public void setSections(Map<String, ArrayList<Contact2>> collection) {
            sections.clear();
            sections.putAll(collection);
            filteredSections = null;
            this.notifyDataSetChanged();
        }


        public void setHeadersEnabled(boolean headersEnabled) {
            showHeaders = headersEnabled;
        }


        public int getSectionCount() {
            return this.getSectionKeys().size();
        }

        protected int getPositionInSection(int absPosition) {
            // The offset is the flat position minus the section's start. In the example above, 3 -
            // 2 gives 1.
            return absPosition - getSectionStartPosition(getSectionForPosition(absPosition));
        }

        /**
         * Adds section sizes until the running total passes absPosition, then steps back one.
         * Trace for a:2, b:3 and position 3: total 2 after section 0, then 5 after section 1; 5 >
         * 3 stops with currSection 2, so the result is 1. Position 2 also ends at section 1.
         */
        protected int getSectionForPosition(int absPosition) {
            int currSection = 0;
            int currPosition = 0;

            while (currPosition <= absPosition && currSection <= getSectionCount()) {
                currPosition += getSectionSize(currSection);
                currSection++;
            }

            return currSection - 1;
        }

        @Override
        public Object[] getSections() {
            // This local array hides the sections field inside the method.
            String[] sections = new String[ALPHABET.length()];
            for (int i = 0; i < ALPHABET.length(); i++)
                sections[i] = "" + ALPHABET.charAt(i);
            return sections;
        }

        public boolean hasSection(int position) {
            return this.getSectionKeys().get(position) != null;
        }


        @Override
        public int getPositionForSection(int section) {

            // Example: section index 1 gives "b". With keys [a, b] that returns the start of b,
            // which is 2 in the example above. A letter with no matching key scrolls to 0.
            String sectionString = String.valueOf(ALPHABET.charAt(section));
            int index = getSectionKeys().indexOf(sectionString);
            if (index != -1) {
                return getSectionStartPosition(index);
            } else {
                return 0;
            }
        }

        /**
         * Sums the sizes of the sections before the given index, capped at the section count.
         * Passing getSectionCount() yields the total row count, which is what getItemCount relies
         * on.
         */
        protected int getSectionStartPosition(int section) {
            int absPosition = 0;
            for (int i = 0; i < Math.min(sections.size(), section); i++) {
                absPosition += getSectionSize(i);
            }
            return absPosition;
        }

        public int getSectionSize(int section) {
            String sectionName = this.getSectionKeys().get(section);
            return sections.get(sectionName).size();
        }

        @Override
        public Filter getFilter() {
            if (filter == null)
                filter = new ContactFilter();
            return filter;
        }

        @Override
        public int getItemCount() {
            // Total rows across all sections, e.g. 2 + 3 = 5 for the example above.
            return getSectionStartPosition(getSectionCount());
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so a row's id changes whenever the data before it changes.
            return position;
        }


        protected boolean isHeaderPosition(int position) {
            // Headers are marked where a section begins, e.g. positions 0 and 2 in the example
            // above.
            if (showHeaders) {
                int section = getSectionForPosition(position);
                return hasSection(section) && getSectionStartPosition(section) == position;
            }
            return false;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindHolder((ContactViewHolder) holder, position);
        }

        /**
         * Every toggle, whether made by the user or by a row click, is stored and forwarded to the
         * activity.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            LogUtils.trackAction("SendToFragment, onCheckedChanged(), " + isChecked);
            // The contact comes from the tag bindHolder sets before reattaching the listener. The
            // state is stored before the activity hears of it.
            checkedState.put(((Contact2) buttonView.getTag()).userId, isChecked);
            notifySelectionChanged((Contact2) buttonView.getTag(), isChecked);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return createHolder(parent, viewType);
        }

        public class ContactViewHolder extends RecyclerView.ViewHolder {

            private TextView nameText;
            private TextView statusText;
            private TextView headerText;
            private ImageView avatarView;
            private AppCompatCheckBox checkBox;

            public ContactViewHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.profile_name_text_view);
                statusText = (TextView) itemView.findViewById(R.id.profile_status_text_view);
                headerText = (TextView) itemView.findViewById(R.id.header);
                avatarView = (ImageView) itemView.findViewById(R.id.profile_pic_img_view);
                checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.checkbox);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggling the box sends a row tap through the same onCheckedChanged path
                        // as a tap on the box.
                        checkBox.toggle();
                    }
                });
            }
        }

        /**
         * Matches contacts whose name contains the query, ignoring case. It keeps the section
         * order and drops sections left without matches.
         */
        private class ContactFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();
                // Takes the snapshot only once per setSections, so it stays the full data while
                // the query narrows.
                if (filteredSections == null) {
                    synchronized (filterLock) {
                        filteredSections = new LinkedHashMap<String, ArrayList<Contact2>>(sections);
                    }
                }
                if (prefix == null || prefix.length() == 0) {
                    synchronized (filterLock) {
                        // An empty query returns a shallow copy of the snapshot, which restores
                        // the full list.
                        Map<String, ArrayList<Contact2>> list = new LinkedHashMap<String, ArrayList<Contact2>>(filteredSections);
                        results.values = list;
                        results.count = list.size();
                    }
                } else {
                    // Example: "an" keeps "Ann" and "Dana" in their original sections. A contact
                    // with an empty name never matches.
                    String prefixString = prefix.toString().toLowerCase();

                    Map<String, ArrayList<Contact2>> values = filteredSections;
                    int count = values.size();

                    Map<String, ArrayList<Contact2>> newValues = new LinkedHashMap<String, ArrayList<Contact2>>(count);

                    for (Map.Entry<String, ArrayList<Contact2>> entry : values.entrySet()) {
                        ArrayList<Contact2> value = values.get(entry.getKey());
                        for (Contact2 contact : value) {

                            if (!TextUtils.isEmpty(contact.getName()) && contact.getName().toLowerCase().contains(prefixString)) {
                                // The first match in a section creates that section's list; later
                                // matches append to it.
                                if (newValues.containsKey(entry.getKey())) {
                                    newValues.get(entry.getKey()).add(contact);
                                } else {
                                    ArrayList<Contact2> list = new ArrayList<Contact2>();
                                    list.add(contact);
                                    newValues.put(entry.getKey(), list);
                                }

                            }
                        }

                    }

                    results.values = newValues;
                    // The count is the number of sections with matches, not the number of
                    // contacts, and onFilterComplete receives this value.
                    results.count = newValues.size();
                }

                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter calls publishResults on the main thread. Swapping in the result map
                // leaves the snapshot available for the next query.
                sections = (LinkedHashMap<String, ArrayList<Contact2>>) results.values;
                // filterListener must be set before any filtering; ContactListFragment sets it in
                // setupRecyclerView.
                filterListener.onFilterComplete(results.count);


                int i = results.count;
                notifyDataSetChanged();

            }
        }
    }

    /**
     * Recent tab: recent chat partners in one unnamed section, with headers and fast scroll turned
     * off.
     */
    public static class RecentFragment extends ContactListFragment {
        private ArrayList<Contact2> recentContacts = new ArrayList<>();

        public static RecentFragment newInstance() {
            return new RecentFragment();
        }

        public Map<String, ArrayList<Contact2>> wrapInSingleSection(
                ArrayList<Contact2> participants) {
            Map<String, ArrayList<Contact2>> contactMap = new LinkedHashMap<>();
            // Uses an empty key, so no alphabet letter matches it in getPositionForSection.
            contactMap.put("", participants);
            return contactMap;
        }

        @Override
        public void setupViews(View parentView) {

            super.setupViews(parentView);
            // Runs after super.setupViews because the adapter only exists once that call has
            // created it.
            recyclerView.setFastScrollEnabled(false);
            ((ContactsAdapter) recyclerView.getAdapter()).setHeadersEnabled(false);
        }

        @Override
        public void loadCurrentOrg() {
            // Loads recent chats only while the cached list is empty; later calls reuse it.
            if (recentContacts.isEmpty()) recentContacts = RecentChat.loadRecentChats(getAppContext());
            if (getAdapter() != null && recentContacts != null) getAdapter().setSections(wrapInSingleSection(recentContacts));
            // Passes the contact count, so the empty view appears only when there are no recent
            // chats.
            onFilterComplete(getAdapter() == null ? 0 : getAdapter().getItemCount());
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onFilterComplete(int count) {
            super.onFilterComplete(count);
            // Replaces the no_people_found text that the base onFilterComplete sets.
            if (getEmptyView() != null) getEmptyView().setText(R.string.no_record_found);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            return super.onOptionsItemSelected(item);
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return super.onQueryTextChange(newText);
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return super.onQueryTextSubmit(query);
        }
    }

    /**
     * Group tab: group items arranged by SelectContactFragment3.groupContacts with no grouping
     * item; everything else comes from ContactListFragment.
     */
    public static class GroupFragment extends ContactListFragment {
        private ArrayList<Contact2> groupContacts = new ArrayList<>();

        public static GroupFragment newInstance() {
            return new GroupFragment();
        }

        @Override
        public void loadCurrentOrg() {
            // Loads group items only while the cached list is empty, as the recent tab does.
            if (groupContacts.isEmpty()) groupContacts = Group.loadGroupItems(getAppContext());
            if (getAdapter() != null && groupContacts != null) getAdapter().setSections((SelectContactFragment3.groupContacts(groupContacts, null)));
            onFilterComplete(getAdapter() == null ? 0 : getAdapter().getItemCount());
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onFilterComplete(int count) {
            super.onFilterComplete(count);
            // Replaces the no_people_found text that the base onFilterComplete sets.
            if (getEmptyView() != null) getEmptyView().setText(R.string.no_group_found);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            LogUtils.trackAction("SendToFragment, onOptionsItemSelected(), " + AppUtils.describeMenuItem(item, true));
            return super.onOptionsItemSelected(item);
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return super.onQueryTextChange(newText);
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return super.onQueryTextSubmit(query);
        }
    }

    /**
     * People tab and base of the other two tabs: owns the list, its adapter, the search box and
     * the group-by control. The lifecycle sets things up in order: onAttach captures the listener,
     * onCreate records the orientation, onCreateView builds the adapter, and onActivityCreated
     * loads data through loadCurrentOrg.
     */
    public static class ContactListFragment extends BaseSearchFragment implements

            SearchView.OnQueryTextListener, Filter.FilterListener, RecyclerClickHelper.ItemClickListener {

        public IndexableRecyclerView recyclerView;
        public ArrayList<Contact2> contacts = new ArrayList<>();
        public SearchView searchView;
        /**
         * Passed to the IndexableRecyclerView at setup and again on each configuration change.
         */
        int orientation;
        private ContactsAdapter adapter;
        private RecyclerView.LayoutManager layoutManager;
        private OnContactSelectedListener listener;
        private TextView emptyView;
        private TextView groupByView;
        /**
         * Current group-by item; null when none is chosen, which is also when the fast-scroll
         * index shows.
         */
        private SyncItem selectedOrg = null;
        /**
         * Preference storage that keeps the chosen grouping and its labels.
         */
        private PreferenceStore groupingHelper = new PreferenceStore(App.getInstance().getApplicationContext());
        private View.OnClickListener groupByClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search is cleared first so that the regrouped list is not shown through a
                // leftover query.
                if (searchView != null) clearSearch(searchView);
                GroupByDialog.show(getActivity(), getFragmentManager(), new GroupByDialog.GroupSelectedListener() {
                    @Override
                    public void onGroupSelected(SyncItem orgFieldTag) {
                        // Stores the display name as the field tag id, or an empty string for a
                        // null choice. It also maps the display name to the sort name, so
                        // updateGroupByLabel can fall back to it when an item's sort name is
                        // empty.
                        groupingHelper.setUserFieldTagId(orgFieldTag == null ? "" : orgFieldTag.getDisplayName());
                        if (orgFieldTag != null) groupingHelper.putString(orgFieldTag.getDisplayName(), orgFieldTag.getSortName());
                        updateGroupByLabel(orgFieldTag);
                        setSelectedOrg(orgFieldTag);
                        LogUtils.trackAction("SendToFragment, onClick(), " + (orgFieldTag == null ? "orgFieldTag object is null" : orgFieldTag.getSortName()));
                    }
                });
            }
        };

        public static ContactListFragment newInstance() {
            return new ContactListFragment();
        }

        private void updateGroupByLabel(SyncItem orgFieldTag) {
            // Label choice: name_text when there is no item, else the item's sort name, or the
            // stored string under its display name when that sort name is empty.
            groupByView.setText(orgFieldTag == null ? getResources().getString(R.string.name_text) : (TextUtils.isEmpty(orgFieldTag.getSortName())) ? groupingHelper.getString(orgFieldTag.getDisplayName()) : orgFieldTag.getSortName());
            if (getView() != null)
                getView().findViewById(R.id.action_group_by_layout).setVisibility(getAdapter().getItemCount() > 0 ? View.VISIBLE : View.GONE);
        }

        private void setupRecyclerView(View parentView) {

            recyclerView = (IndexableRecyclerView) parentView.findViewById(R.id.recyclerView);
            recyclerView.setHasFixedSize(true);

            recyclerView.setFastScrollEnabled(true);
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);

            adapter = new ContactsAdapter(getActivity());
            // The listener must already be set, because the adapter keeps this reference. onAttach
            // runs before onCreateView, so it is.
            adapter.setSelectionListener(listener);
            adapter.setFilterListener(this);
            adapter.setHeadersEnabled(true);

            recyclerView.setAdapter(adapter);
            recyclerView.setOrientation(orientation);
        }

        @Override
        public void clearSearch(View view) {
            SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) view.findViewById(R.id.search_src_text);
            if (searchAutoComplete != null) {
                searchAutoComplete.setText("");

                AppUtils.hideKeyboard(getAppContext(), searchAutoComplete.getWindowToken());
                if (view instanceof android.widget.SearchView)
                    ((android.widget.SearchView) view).setQuery("", false);
            }
        }

        @Override
        public void onPhotoClick(View view, int position) {

        }

        public void setSelectedOrg(SyncItem item) {
            // Loads all contacts only when the list is null or empty, and reuses them on later
            // regroupings.
            if (contacts == null || contacts.isEmpty()) contacts = Contact2.loadAllContacts();
            if (getAdapter() != null && contacts != null) {
                // selectedOrg changes only when the adapter exists.
                selectedOrg = item;
                getAdapter().setSections(SelectContactFragment3.groupContacts(contacts, item));
            }
            updateGroupByLabel(item);
            // The fast-scroll index is visible only when no grouping item is chosen.
            setFastScrollVisible(item == null);
            // Passes the row count to onFilterComplete so the empty view matches the regrouped
            // data.
            onFilterComplete(getAdapter() != null ? getAdapter().getItemCount() : 0);

        }

        public void setFastScrollVisible(boolean value) {
            recyclerView.setIndexVisible(value);

        }

        protected ContactsAdapter getAdapter() {
            return adapter;
        }


        public void setupViews(View parentView) {
            setupRecyclerView(parentView);
            emptyView = (TextView) parentView.findViewById(R.id.emptyElement);
            // The group-by row starts visible only when the target fragment is a
            // ContactListFragment; otherwise it is hidden.
            parentView.findViewById(R.id.action_group_by_layout).setVisibility(getTargetFragment() instanceof ContactListFragment ? View.VISIBLE : View.GONE);
            groupByView = (TextView) parentView.findViewById(R.id.tv_action_group_by);
            groupByView.setTypeface(FontUtils.getRegularTypeface(getAppContext()));
            // Theme id 4 gets the red secondary color; every other theme gets
            // color_secondary_primary_300.
            groupByView.setTextColor(getResources().getColor(AuthenticatedUser.getInstance().getThemeId() == 4 ? R.color.color_red_secondary : R.color.color_secondary_primary_300));

            parentView.findViewById(R.id.action_group_inner_layout).setOnClickListener(groupByClickListener);
        }

        @Override
        public void onItemClick(View view, int position) {
        }

        protected TextView getEmptyView() {
            return emptyView;
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }

        public void loadCurrentOrg() {
            // Base version: loads the saved SyncItem and groups the contacts by it. The recent and
            // group tabs override this with their own sources.
            selectedOrg = SyncItem.loadCurrent(getActivity());
            setSelectedOrg(selectedOrg);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // onCreateView has already run, so the adapter and views exist when data is loaded
            // here.
            loadCurrentOrg();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                // A host that does not implement the interface fails here, with the activity's
                // name in the message.
                listener = (OnContactSelectedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement IDidItemSelectedListener");
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            orientation = newConfig.orientation;
            recyclerView.setOrientation(orientation);
            recyclerView.invalidate();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            orientation = getResources().getConfiguration().orientation;
            // Keeps this fragment instance across configuration changes; onConfigurationChanged
            // then updates the orientation.
            setRetainInstance(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.post_or_note_menu, menu);

            // Hides the next and send items of the shared menu; only search is used on these tabs.
            menu.findItem(R.id.menu_next).setVisible(false);
            menu.findItem(R.id.menu_send).setVisible(false);

            searchView = (SearchView) MenuItemCompat.getActionView(menu
                    .findItem(R.id.action_search));
            if (searchView != null) {
                searchView.setQueryHint(getString(R.string.hint_search));
                applySearchViewTheme(searchView);
                // Each tab registers itself, so a query filters only the tab whose menu created
                // this SearchView.
                searchView.setOnQueryTextListener(ContactListFragment.this);
                MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search), new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        LogUtils.trackAction("SendToFragment , onMenuItemActionCollapse(), " + item.getTitle());
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        LogUtils.trackAction("SendToFragment , onMenuItemActionExpand(), " + item.getTitle());
                        return true;
                    }
                });
            }

            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View parentView = inflater.inflate(R.layout.fragment_recycle_view_list,
                    container, false);

            setupViews(parentView);
            return parentView;
        }

        @Override
        public void onFilterComplete(int count) {

            // Any count of 0 or less shows the empty view; subclasses then replace its text.
            emptyView.setVisibility(count <= 0 ? View.VISIBLE : View.GONE);
            emptyView.setText(R.string.no_people_found);
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            if (newText == null) {
                return false;
            } else if (adapter == null) {
                return false;
            }
            boolean consumed = false;
            // Filtering is asynchronous; its result reaches publishResults and then
            // onFilterComplete.
            adapter.getFilter().filter(newText);
            // Hides the fast-scroll index for any non-empty query. For an empty one it shows the
            // index unless a grouping item is set. Example: "" with no grouping shows it, and "jo"
            // hides it.
            setFastScrollVisible(TextUtils.isEmpty(newText) ? (this instanceof ContactListFragment && selectedOrg != null) ? false : true : false);
            consumed = true;

            return consumed;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submission to the SearchView's default handling.
            return false;
        }

        @Override
        public void onResume() {
            super.onResume();
        }

    }

    /**
     * Pager adapter over fragments built up front; getItem hands back those same instances instead
     * of creating new ones.
     */
    public class SendPagerAdapter extends FragmentStatePagerAdapter {
        int pageCount;
        private final List<Fragment> fragments = new ArrayList<>();

        public SendPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

        @Override
        public int getCount() {
            // The count comes from the constructor, not from the fragment list, so getItem needs
            // at least pageCount fragments added. setupAdapter gives three tabs and three
            // fragments.
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Leaves FragmentStatePagerAdapter's default, which treats every page as unchanged.
            return super.getItemPosition(object);
        }
    }

}
