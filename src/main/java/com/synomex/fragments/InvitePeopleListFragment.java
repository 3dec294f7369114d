/*
 * Lets the user pick device contacts to invite and sends the invitation. On activity creation,
 * contacts are loaded, sorted by lowercased display name, grouped into sections keyed by their
 * first lowercase letter or "#", and handed to the nested adapter, which flattens them and tracks
 * checkbox state by contact id. Text typed in the search view goes to the adapter's filter, which
 * rebuilds the section map from a snapshot taken the first time it filters. Tapping invite
 * collects the checked contacts, rejects emails already on record or equal to the user's own,
 * fills the TemplateBundle and sends it through InvitationService, then reports the outcome
 * through InviteCallback. Views are bound in onViewCreated, which the lifecycle runs before
 * onActivityCreated builds the adapter on them.
 */
package com.synomex.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.SignupAppCompActivity;
import com.synomex.adapter.SectionTags;
import com.synomex.contacts.Contact;
import com.synomex.contacts.ContactLoader;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.TemplateBundle;
import com.synomex.model.UserContact;
import com.synomex.network.Response;
import com.synomex.scroll.CreateTeamListener;
import com.synomex.service.InvitationService;
import com.synomex.signup.presenter.InviteSession;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;
import com.synomex.widgets.IndexableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Signup screen that pairs the contact list with a search action, a select-all checkbox, a
 * selected-count label and an invite button that only shows while something is selected.
 */
public class InvitePeopleListFragment extends BaseSignupFragment implements SearchView.OnQueryTextListener  {


    private IndexableListView listView;
    private TextView emptyView;
    private TextView selectedCountText;
    private LinearLayout inviteButton;
    private ArrayList<Contact> contacts = new ArrayList<Contact>();
    /**
     * Insertion-ordered grouping filled by groupContactsBySection, then copied into
     * sectionedContacts. Both maps are cleared on each regrouping.
     */
    private Map<String, ArrayList<Contact>> contactsByLetter = new LinkedHashMap<String, ArrayList<Contact>>();
    /**
     * Same buckets as contactsByLetter, ordered by the comparator passed in. This is the map given
     * to the adapter.
     */
    private TreeMap<String, ArrayList<Contact>> sectionedContacts = new TreeMap<String, ArrayList<Contact>>(SectionComparators.NAME_COMPARATOR);
    private ContactListAdapter adapter;
    private TemplateBundle invitation;
    private InviteCallback callback;
    private TextView selectAllText;
    private CheckBox selectAllCheckBox;
    private ProgressBar progressBar;

    /**
     * Filled only at the end of onActivityCreated. While it is null, findDuplicateContact reports
     * no duplicate.
     */
    private Set<String> existingEmails;

    /**
     * Returns the first selected primary email that is either in existingEmails or equal to the
     * signed-in user's email, or null if none matches. It also returns null when the email set or
     * the user is missing. Example: with existingEmails {"a@x"} and a selection of "b@x" then
     * "a@x", the result is "a@x".
     */
    private String findDuplicateContact(ArrayList<Contact> contacts) {

        AuthenticatedUser user = AuthenticatedUser.getInstance();
        if (this.existingEmails == null)
            return null;

        if (user == null)
            return null;

        for (Contact contact : contacts) {
            if (this.existingEmails.contains(contact.getPrimaryEmail()) || user.getEmail().equals(contact.getPrimaryEmail()))
                return contact.getPrimaryEmail();
        }
        return null;
    }

    /**
     * Does nothing before onViewCreated has bound the progress bar. While the bar shows, the
     * invite button is disabled, so a second send cannot start until the response arrives.
     */
    private void setProgressVisible(boolean visible) {

        if (this.progressBar == null) {
            return;
        }
        this.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        inviteButton.setEnabled(!visible);

    }

    /**
     * The invite button is hidden rather than disabled when nothing is selected.
     */
    private void setInviteButtonVisible(boolean visible) {

        inviteButton.setVisibility(visible ? View.VISIBLE : View.GONE);

    }


    public static InvitePeopleListFragment newInstance() {
        return new InvitePeopleListFragment();
    }

    /**
     * Hides the select-all checkbox and its label when the adapter has no rows. It returns early
     * until those views are bound.
     */
    private void updateEmptyState() {
        if (this.emptyView == null || this.selectAllCheckBox == null)
            return;

        if (this.selectAllText == null)
            return;

        // True only when an adapter exists and is empty. Before setupAdapter runs, the controls
        // therefore stay visible.
        boolean visibility = this.adapter != null && this.adapter.isEmpty();
        listView.setEmptyView(emptyView);
        this.selectAllCheckBox.setVisibility(visibility ? View.GONE : View.VISIBLE);
        selectAllText.setVisibility(visibility ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs after every filter pass, so a search with no matches also hides the select-all
     * controls.
     */
    private Filter.FilterListener filterListener = new Filter.FilterListener() {
        @Override
        public void onFilterComplete(int count) {
            updateEmptyState();
        }
    };

    /**
     * Lets the host learn the outcome of the send. It fires only while the fragment is still
     * visible.
     */
    public interface InviteCallback {
        void onInviteSucceeded();

        void onInviteFailed();
    }

    /**
     * Reads the "invitePeople" parcelable. Falling back to a new TemplateBundle means later code
     * always has a bundle to fill.
     */
    private void loadArguments() {
        if (getArguments() != null) {
            invitation = getArguments().getParcelable("invitePeople");
        }

        if (invitation == null)
            invitation = new TemplateBundle();

    }

    /**
     * Builds the adapter from the grouped contacts and wires the filter and selection listeners
     * before attaching it to the list. The empty state is then refreshed for the initial data.
     */
    private void setupAdapter() {
        this.adapter = new ContactListAdapter(getActivity());
        adapter.setFilterListener(this.filterListener);

        groupContactsBySection();

        this.adapter.setContacts(sectionedContacts);
        adapter.setSelectionListener(new ContactListAdapter.SelectionListener() {
            @Override
            public void onSelectedCountChanged(int value) {
                LogUtils.trackAction("InvitePeopleListFragment , onSelectPeople(), " +
                        value);
                // Shows the invite button for any selection count above zero. The count label is
                // updated on every change.
                setInviteButtonVisible(value != 0);
                selectedCountText.setText(String.valueOf(value));
            }
        });
        listView.setAdapter(this.adapter);

        updateEmptyState();
    }

    /**
     * Buckets contacts by the lowercased first character of the display name. Example: "Bob" goes
     * to "b", "alice" to "a", and both a blank name and "9lives" go to "#". Because loadContacts
     * has already sorted the list, each bucket keeps name order.
     */
    private void groupContactsBySection() {

        this.contactsByLetter.clear();
        this.sectionedContacts.clear();

        for (Contact contact : contacts) {

            String key;
            if (AppUtils.isBlank(contact.displayName))
                key = "";
            else
                key = String.valueOf(contact.displayName.charAt(0)).toLowerCase();

            // An empty key or a key that is not a letter (digit, symbol, emoji surrogate) falls
            // into the single "#" bucket.
            if (TextUtils.isEmpty(key) || !Character.isLetter(key.charAt(0)))
                key = "#";

            if (contactsByLetter.containsKey(key)) {
                contactsByLetter.get(key).add(contact);
            } else {
                ArrayList<Contact> contactArrayList = new ArrayList<Contact>();
                contactArrayList.add(contact);
                contactsByLetter.put(key, contactArrayList);
            }
        }

        // Re-sorts the buckets through the TreeMap's comparator; the original insertion order only
        // reflects which letter appeared first.
        this.sectionedContacts.putAll(this.contactsByLetter);
    }

    @Override
    public void setupViews() {

    }

    public void setInviteListener(InviteCallback callback) {
        this.callback = callback;
    }

    @Override
    public String getTitle() {
        return getString(R.string.invite_friend);
    }

    /**
     * Replaces the contact list with a fresh load and sorts it case-insensitively by display name.
     */
    private void loadContacts() {
        ContactLoader loader = new ContactLoader(getAppContext());
        contacts = loader.loadContacts();

        Collections.sort(contacts, new Comparator<Contact>() {
            // A null contact or an empty name compares as "", so unnamed contacts sort ahead of
            // named ones. Example: "bob" vs "Alice" compares "bob" with "alice" and puts Alice
            // first.
            public int compareContacts(Contact leftContact, Contact rightContact) {
                String leftName = "";
                String rightName = "";
                try {
                    if (leftContact != null && !TextUtils.isEmpty(leftContact.displayName)) {
                        leftName = leftContact.displayName.toLowerCase();
                    }
                    if (rightContact != null && !TextUtils.isEmpty(rightContact.displayName)) {
                        rightName = rightContact.displayName.toLowerCase();
                    }
                    return leftName.compareTo(rightName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return -1;
                }
            }

            @Override
            public int compare(Contact left, Contact right) {
                return compareContacts(left, right);
            }
        });

        // Puts the full contact list into the bundle. sendInvitations later replaces it with only
        // the selected contacts.
        if (invitation != null) {
            invitation.setFields(contacts);
        }

    }


    @Override
    protected InviteSession getPresenter() {
        return super.getPresenter();
    }

    @Override
    public SignupAppCompActivity getSignupActivity() {
        return super.getSignupActivity();
    }


    /**
     * Order matters: contacts are loaded before setupAdapter groups them. Existing emails are
     * fetched last, so they are only needed by the time invite is tapped.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadContacts();

        setupAdapter();

        existingEmails = UserContact.getAllEmailAddresses();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Passes the new orientation to the list view and redraws it. The fragment itself is not
        // recreated because it is retained.
        listView.setOrientation(newConfig.orientation);
        listView.invalidate();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps contacts, selections and the bundle across configuration
        // changes, and onCreate is not run again for them.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        loadArguments();

    }


    /**
     * Inflates the search menu and makes this fragment the query listener, so typing drives
     * onQueryTextChange.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contact_info_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            searchView.setQueryHint(getString(R.string.hint_search_contact));
            applySearchViewTheme(searchView);
            AppUtils.styleSearchView(searchView);
            searchView.setOnQueryTextListener(this);

            MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search),
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            LogUtils.trackAction("InvitePeopleListFragment, onMenuItemActionCollapse(), " +
                                    item.getTitle());
                            // Returning true lets the search action collapse and expand normally.
                            // The listener only logs.
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            LogUtils.trackAction("InvitePeopleListFragment, onMenuItemActionExpand(), " +
                                    item.getTitle());
                            return true;
                        }
                    });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_invite_people_list_layout, container, false);
    }


    /**
     * Skip finishes the hosting activity. The item is still passed to the superclass afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.trackAction("InvitePeopleListFragment , onOptionsItemSelected(), " + AppUtils.describeMenuItem(item, true));
        if (item.getItemId() == R.id.action_skip) {
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);

    }


    /**
     * Filtering runs asynchronously and the result arrives in publishResults. The side index is
     * shown only while the query is empty. Returns false before the adapter exists so the
     * SearchView handles the text itself.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText != null && adapter != null) {
            adapter.getFilter().filter(newText);
            listView.setIndexVisible(TextUtils.isEmpty(newText));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens as the text changes.
        return false;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // With ADJUST_NOTHING the keyboard overlays the list instead of resizing or panning the
        // layout.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        super.onViewCreated(view, savedInstanceState);

        listView = (IndexableListView) view.findViewById(R.id.contact_lst);
        listView.setFastScrollEnabled(true);
        // orientation comes from the base fragment and sets the list's initial layout before any
        // configuration change.
        listView.setOrientation(orientation);

        inviteButton = (LinearLayout) view.findViewById(R.id.btn_invite);

        selectedCountText = (TextView) view.findViewById(R.id.sel_people_count);

        this.selectAllCheckBox = (CheckBox) view.findViewById(R.id.chk_select_all);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        this.emptyView = (TextView) view.findViewById(R.id.txtEmptyElement);
        this.selectAllText = (TextView) view.findViewById(R.id.txtViewSelectAll);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.trackAction("InvitePeopleListFragment, onClick(), button invite");
                sendInvitations();
            }
        });

        // Select-all is ignored when there are no rows; otherwise it sets every contact's checked
        // state at once.
        this.selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtils.trackAction("InvitePeopleListFragment, onCheckedChanged(), " + isChecked);
                if (adapter == null || adapter.isEmpty())
                    return;

                adapter.selectAll(isChecked);
            }
        });

        // Starts hidden; the selection listener reveals the button once the count is non-zero.
        setInviteButtonVisible(false);

    }

    /**
     * Validates the selection, checks for duplicates, then fills the bundle and sends it. The
     * progress bar stays up until the service calls back.
     */
    private void sendInvitations() {
        final ArrayList<Contact> selectedContacts = adapter.getSelectedContacts();
        // Shows the "select at least one" alert when the adapter returns null and stops before
        // anything is sent.
        if (selectedContacts == null) {
            AppUtils.showAlert(getActivity(),
                    getResources().getString(R.string.alert_msg_at_least_one_people_to_select_for_invite));
            return;
        }

        // A selected email that already exists, or equals the user's own, aborts the send with an
        // alert naming that email.
        String duplicateEmail = findDuplicateContact(selectedContacts);
        if (duplicateEmail != null) {
            AppUtils.showAlert(getActivity(), String.format(getResources().getString(R.string.alert_msg_email_already_exist), duplicateEmail));
            return;
        }


        if (invitation == null)
            return;

        // Disables the invite button until a response or an error arrives.
        setProgressVisible(true);

        // The language code of the default locale is passed to setUrl, for example "en".
        invitation.setUrl(Locale.getDefault().getLanguage());
        invitation.setValue("sendInvitationV2");
        invitation.setLabel(AuthenticatedUser.getInstance().getName());
        invitation.setName(AuthenticatedUser.getInstance().getOrgId());
        invitation.setFields(selectedContacts);

        InvitationService.getInstance().sendInvitation(invitation,
                new CreateTeamListener() {
                    @Override
                    public void onResponse(Response response) {
                        // If the fragment is no longer visible, the result is dropped: the
                        // progress bar and the callback are left untouched.
                        if (!InvitePeopleListFragment.this.isVisible())
                            return;
                        setProgressVisible(false);
                        if (InvitePeopleListFragment.this.callback != null)
                            InvitePeopleListFragment.this.callback.onInviteSucceeded();


                    }

                    @Override
                    public void onError(Response response) {
                        if (!InvitePeopleListFragment.this.isVisible())
                            return;

                        setProgressVisible(false);

                        if (InvitePeopleListFragment.this.callback != null)
                            InvitePeopleListFragment.this.callback.onInviteFailed();
                    }
                });

    }


    /**
     * Sectioned adapter over the contact map. Checked state lives in checkedStates keyed by the
     * integer-parsed contact id, so it survives row recycling and filtering. Every contact id must
     * parse as an int, or the parsing calls throw.
     */
    public static class ContactListAdapter extends SectionTags implements CompoundButton.OnCheckedChangeListener,
            Filterable, SectionTags.SectionAdapter {

        public interface SelectionListener {
            void onSelectedCountChanged(int value);
        }
        /**
         * The currently displayed section map. The filter replaces it with each result, and the
         * section methods read it through getSectionKeys.
         */
        private Map<String, ArrayList<Contact>> sections;
        /**
         * Flattened list of every contact taken at setContacts time. selectAll walks this list.
         */
        private ArrayList<Contact> allContacts;
        /**
         * Copy of allContacts made in setContacts; selection counts and getSelectedContacts walk
         * it.
         */
        private ArrayList<Contact> visibleContacts;

        /**
         * Maps contact id to checked flag. Ids with no entry read as false.
         */
        private SparseBooleanArray checkedStates;
        private SelectionListener selectionListener;
        private Context context;
        private LayoutInflater inflater;
        private Filter.FilterListener filterListener;
        /**
         * Unfiltered snapshot of sections, taken once on the first filter call and reused for
         * every later query.
         */
        private Map<String, ArrayList<Contact>> originalSections;
        private String indexChars = SectionTags.SECTION_CHARS;
        /**
         * Guards creation and copying of the snapshot, since filtering runs off the UI thread.
         */
        private final Object lock = new Object();
        /**
         * Lazily built TreeMap over sections in natural key order, so "#" (a lower character code)
         * comes before the letters.
         */
        private Map<String, ArrayList<Contact>> sortedSections;
        private Filter filter;

        public ContactListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            checkedStates = new SparseBooleanArray();
            sections = new LinkedHashMap<String, ArrayList<Contact>>();
        }

        /**
         * Uppercases the first character only, for example "a" to "A". It needs a non-empty
         * string, so getSectionView calls it only for non-blank keys.
         */
        public static String capitalize(String string) {
            StringBuilder sb = new StringBuilder(string);
            sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
            return sb.toString();
        }

        /**
         * Recounts the selection and pushes the total to the listener after every checkbox change
         * or select-all.
         */
        private void notifySelectionChanged() {
            int selectedCount = getSelectedCount();
            if (this.selectionListener != null) {
                this.selectionListener.onSelectedCountChanged(selectedCount);
            }
        }

        /**
         * Concatenates the sorted sections into one list. Example: {"b":[Bob], "a":[Ann, Al]}
         * becomes [Ann, Al, Bob]. The TreeMap is built only on the first call and reused after
         * that.
         */
        private ArrayList<Contact> flattenContacts() {
            ArrayList<Contact> sortedVisibleContacts = new ArrayList<Contact>();

            if (this.sortedSections == null) {
                this.sortedSections = new TreeMap<String, ArrayList<Contact>>();
                this.sortedSections.putAll(this.sections);
            }
            for (ArrayList<Contact> list : this.sortedSections.values()) {
                sortedVisibleContacts.addAll(list);
            }

            return sortedVisibleContacts;
        }

        @Override
        public Filter getFilter() {

            // One filter instance is created and reused for every query.
            if (this.filter == null) {
                this.filter = new ContactFilter();
            }

            return filter;
        }

        @Override
        public int getSectionCount() {
            return this.getSectionKeys().size();
        }

        /**
         * Turns a section index into its key in the current sections map and returns that bucket's
         * size.
         */
        @Override
        public int getSectionSize(int section) {
            String sectionHeader = this.getSectionKeys().get(section);
            ArrayList<Contact> sectionItems = this.sections.get(sectionHeader);
            return sectionItems.size();
        }

        @Override
        public View getSectionView(int section, View view, ViewGroup viewGroup) {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater
                        .inflate(R.layout.favourite_section_layout, viewGroup, false);
            }

            TextView sectionHeader = (TextView) view.findViewById(R.id.section_text);

            sectionHeader.setAllCaps(false);
            // text
            String sectionName = this.getSectionKeys().get(section);
            // A blank key shows the "others" label; otherwise the key is capitalized, so "b"
            // becomes "B" and "#" stays "#".
            sectionHeader.setText(AppUtils.isBlank(sectionName) ?
                    this.context.getResources().getString(R.string.label_others) : capitalize(sectionName));


            return view;
        }

        /**
         * Reuses a recycled row's ViewHolder when one is given. The checkbox listener and row
         * click are attached only when a row is first inflated.
         */
        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;

            View rowView = convertView;
            // optimization
            if (rowView == null) {

                viewHolder = new ViewHolder();

                rowView = this.inflater.inflate(R.layout.multi_choice_invite_contact_item, parent, false);
                viewHolder.avatarImage = (ImageView) rowView.findViewById(R.id.profile_pic_img_view);
                viewHolder.nameText = (TextView) rowView.findViewById(R.id.profile_name_text_view);
                viewHolder.statusText = (TextView) rowView.findViewById(R.id.profile_status_text_view);
                viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
                viewHolder.checkBox.setOnCheckedChangeListener(this);

                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtils.trackAction("InvitePeopleListFragment, onClick(), position "+viewHolder.checkBox.isChecked());
                        // Tapping anywhere on the row toggles the checkbox, which in turn updates
                        // checkedStates through onCheckedChanged.
                        viewHolder.checkBox.toggle();
                    }
                });

                rowView.setTag(viewHolder);



            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            // fill data
            Contact contact = (Contact) this.getItem(position);

            viewHolder.nameText.setText(TextUtils.isEmpty(contact.displayName)
                    ? this.context.getResources().getString(R.string.label_no_name) : contact.displayName);
            // Cleared first so a recycled row keeps no previous text. The first labeled email is
            // preferred, and the given name is used as a fallback.
            viewHolder.statusText.setText("");

            if (contact.labeledEmails != null && contact.labeledEmails.size() > 0 && contact.labeledEmails.get(0) != null)
                viewHolder.statusText.setText(contact.labeledEmails.get(0).value);

            else if (contact.names != null && contact.names.size() > 0 && contact.names.get(0) != null)
                viewHolder.statusText.setText(contact.names.get(0).givenName);
            // The tag is set before setChecked so that the change event triggered by setChecked
            // writes to this contact's id rather than to the id a recycled row held before.
            viewHolder.checkBox.setTag(Integer.parseInt(contact.id));
            viewHolder.checkBox.setChecked(checkedStates.get(Integer.parseInt(contact.id)));

            // Shows the contact's photo when a URI exists; otherwise shows the placeholder
            // drawable.
            if (!TextUtils.isEmpty(contact.photoUri))
                viewHolder.avatarImage.setImageURI(Uri.parse(contact.photoUri));
            else
                viewHolder.avatarImage.setImageResource(R.drawable.ic_people_picture);

            return rowView;
        }

        public void setFilterListener(Filter.FilterListener listener) {
            this.filterListener = listener;
        }

        public void setSelectionListener(SelectionListener selectionListener) {
            this.selectionListener = selectionListener;
        }

        /**
         * Marks every contact in allContacts, including rows hidden by a filter, then notifies the
         * listener and refreshes the list.
         */
        public void selectAll(boolean value) {
            for (int i = 0; i < this.allContacts.size(); i++) {
                Contact contact = this.allContacts.get(i);
                checkedStates.put(Integer.parseInt(contact.id), value);

            }
            notifySelectionChanged();
            notifyDataSetChanged();
            notifyDataSetInvalidated();
        }

        /**
         * Replaces the sections and rebuilds both flat lists. Row data then comes from the new
         * map.
         */
        public void setContacts(Map<String, ArrayList<Contact>> contacts) {
            this.sections.clear();
            this.sections.putAll(contacts);
            this.allContacts = flattenContacts();
            this.visibleContacts = new ArrayList<>(this.allContacts);
            notifyDataSetChanged();
        }


        /**
         * Counts checked entries in visibleContacts. Returns 0 before setContacts has run.
         */
        public int getSelectedCount() {

            int selectedCount = 0;

            if (this.visibleContacts == null)
                return selectedCount;

            for (int i = 0; i < this.visibleContacts.size(); i++) {
                Contact contact = this.visibleContacts.get(i);
                boolean isChecked = checkedStates.get(Integer.parseInt(contact.id));
                selectedCount += isChecked ? 1 : 0;
            }

            return selectedCount;
        }

        @Override
        public boolean isSectionValid(int section) {
            // A section index is valid when its key in the current map is non-null.
            String sectionHeader = this.getSectionKeys().get(section);
            return sectionHeader != null;
        }

        /**
         * Splits indexChars into one-character strings for the fast-scroll index.
         */
        @Override
        public Object[] getSections() {
            String[] items = new String[this.indexChars.length()];
            for (int i = 0; i < this.indexChars.length(); i++)
                items[i] = this.indexChars.charAt(i) + "";
            return items;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        /**
         * Collects the checked contacts in flattened order. Returns an empty list before
         * setContacts has run.
         */
        public ArrayList<Contact> getSelectedContacts() {

            ArrayList<Contact> selectedContacts = new ArrayList<>();

            if (this.visibleContacts == null)
                return selectedContacts;

            for (int i = 0; i < this.visibleContacts.size(); i++) {
                Contact contact = this.visibleContacts.get(i);
                boolean isChecked = checkedStates.get(Integer.parseInt(contact.id));
                if (isChecked) {
                    selectedContacts.add(contact);
                }
            }

            return selectedContacts;

        }

        /**
         * Maps an index character to the start row of the section with that same key, or row 0
         * when the current sections have no such key. Example: with keys [a, b, c], "c" is section
         * 2 and the result is that section's start position.
         */
        @Override
        public int getPositionForSection(int section) {
            String sectionLetter = String.valueOf(this.indexChars.charAt(section));
            int sectionPosition = 0;
            if (this.getSectionKeys().indexOf(sectionLetter) != -1) {
                int sectionIndex = this.getSectionKeys().indexOf(sectionLetter);

                sectionPosition = getSectionStartPosition(sectionIndex);
            }

            return sectionPosition;
        }

        @Override
        public int getSectionForPosition(int position) {
            return super.getSectionForPosition(position);
        }

        /**
         * Reads an item by section index and position within that section's bucket.
         */
        @Override
        public Object getItemAt(int section, int position) {
            ArrayList<Contact> sectionItems = this.sections.get(this.getSectionKeys().get(section));
            return sectionItems.get(position);
        }

        /**
         * Returns a new key list on each call, in the current map's iteration order.
         */
        @Override
        public ArrayList<String> getSectionKeys() {
            return new ArrayList<>(this.sections.keySet());
        }

        /**
         * The checkbox tag holds the boxed contact id set in getItemView.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            checkedStates.put((Integer) buttonView.getTag(), isChecked);
            notifySelectionChanged();

        }

        public static class ViewHolder {
            ImageView avatarImage;
            TextView nameText;
            TextView statusText;
            CheckBox checkBox;


        }

        /**
         * Filters by case-insensitive substring match on display names, rebuilding a section map
         * from the snapshot.
         */
        private class ContactFilter extends Filter {


            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();

                // Snapshots the sections the first time filtering runs. Every later query filters
                // this copy, not the currently filtered map.
                if (originalSections == null) {
                    synchronized (lock) {
                        ContactListAdapter.this.originalSections = new LinkedHashMap<String, ArrayList<Contact>>(sections);
                    }
                }
                // reset the filter
                if (constraint == null || constraint.length() == 0) {
                    // An empty or null query returns a copy of the full snapshot. The count is the
                    // number of sections, not the number of contacts.
                    synchronized (lock) {
                        Map<String, ArrayList<Contact>> map = new LinkedHashMap<String, ArrayList<Contact>>(
                                originalSections);
                        results.values = map;
                        results.count = map.size();
                    }
                } else {
                    // Both the query and the names are lowercased, and a match may appear anywhere
                    // in the name. Example: "an" matches "Dana" and "Andrew".
                    String prefixString = constraint.toString().toLowerCase();
                    Map<String, ArrayList<Contact>> source = ContactListAdapter.this.originalSections;
                    int count = source.size();

                    Map<String, ArrayList<Contact>> newValueList = new LinkedHashMap<String, ArrayList<Contact>>(count);
                    for (Map.Entry<String, ArrayList<Contact>> entry : source.entrySet()) {


                        for (Contact value : source.get(entry.getKey())) {

                            // Contacts without a display name never match a non-empty query.
                            if (!TextUtils.isEmpty(value.displayName)) {
                                String valueText = value.displayName.toLowerCase();

                                if (valueText.contains(prefixString)) {

                                    // Matches keep their original section key, and only sections
                                    // with at least one match appear, in snapshot order.
                                    if (newValueList.containsKey(entry.getKey())) {
                                        newValueList.get(entry.getKey()).add(value);

                                    } else {
                                        ArrayList<Contact> values = new ArrayList<Contact>();
                                        values.add(value);
                                        newValueList.put(entry.getKey(), values);
                                    }

                                }

                            }


                        }

                    }

                    results.values = newValueList;
                    // A count of 0 means no section matched.
                    results.count = newValueList.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {

                // Runs on the UI thread and swaps in the filtered map. The flat lists used for
                // selection are not rebuilt here.
                ContactListAdapter.this.sections = (LinkedHashMap<String, ArrayList<Contact>>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetChanged();
                    notifyDataSetInvalidated();
                }

                // Notifies the fragment so it can update the empty state for the new result.
                ContactListAdapter.this.filterListener.onFilterComplete(results.count);

            }

        }
    }

}
