/*
 * Builds the screen for creating a chat group or, in broadcast mode, a broadcast list, together
 * with a nested picker fragment for choosing its members. The factory methods place the fragment
 * into the activity's container. The user types a subject, can pick a thumbnail through the camera
 * or gallery and crop flow, and can add members through the picker. The picker reports its checked
 * contacts back through setMembers on its target fragment. Pressing create fires a
 * CreateGroupClientEvent, and on success the picked image is uploaded for the returned group id
 * before the activity finishes. The static selectedMemberIds array is shared by both fragments so
 * that the picker sees which members are already chosen.
 */
package com.synomex.fragments;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.BaseActivity;
import com.synomex.CloneGroupActivity;
import com.synomex.CommonActivity;
import com.synomex.MainActivity;
import com.synomex.adapter.MemberListAdapter;
import com.synomex.adapter.ParticipantListAdapter;
import com.synomex.database.DatabaseContract;
import com.synomex.image.ProfileUploadManager;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.model.config.AppDefaults;
import com.synomex.model.Group;
import com.synomex.model.GroupMember;
import com.synomex.model.integration.UserProfile;
import com.synomex.network.Request;
import com.synomex.network.Response;
import com.synomex.request.ClientEvent;
import com.synomex.request.CreateGroupClientEvent;
import com.synomex.scroll.CreateTeamListener;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.GroupService;
import com.synomex.utils.AppUtils;
import com.synomex.utils.CameraManager;
import com.synomex.utils.FontUtils;
import com.synomex.utils.LogUtils;
import com.synomex.widgets.IndexableListView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.ChatUtils;

/**
 * Handles creating new group or broadcast list
 */

public class NewGroupFragment
        extends BaseFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, MemberListAdapter.ItemRemovedListener,
        CreateTeamListener, ResponseListener, BaseFragment.OnSelectionListener
{
    public static final String TAG = "";

    /**
     * Record ids of the chosen members, shared with the picker's adapter; it is replaced with a
     * fresh array in every onCreate and rebuilt from the member adapter whenever a member is
     * removed.
     */
    private static SparseBooleanArray selectedMemberIds;
    /**
     * Chosen contacts; the same list instance is handed to membersAdapter, so it is changed in
     * place with clear and addAll rather than reassigned.
     */
    private ArrayList<Contact2> members;
    private MemberListAdapter membersAdapter;

    private ImageView thumbnail;
    private EditText subjectEdit;
    private ListView selectedMembersList;
    private MenuItem createMenuItem;
    /**
     * Path of the cropped thumbnail image, set only by the crop result; while it is null, no image
     * is uploaded after creation.
     */
    private String imagePath;

    private CameraManager imagePicker;
    private TextView countText;
    private ImageButton addMemberButton;
    /**
     * Group loaded by the server-returned id in startGroupSetup; the upload callback does nothing
     * while this is null.
     */
    private Group groupInfo;
    private TextView addMemberText;
    private ProfileUploadManager groupCreator;
    private Uri imageUri;
    /**
     * Read from the "extra_is_public" argument and false when absent; it switches hints, icons,
     * titles, error texts and the member section's visibility.
     */
    private boolean isBroadcast;
    /**
     * Name of a group being copied; when present, the subject is prefilled as "Copy Of " followed
     * by this name.
     */
    private String copiedGroupName;

    public NewGroupFragment()
    {}

    /**
     * Creates a fragment prefilled with the given members and copied group name, and immediately
     * shows it in R.id.container via ChatUtils.replaceFragment; allowBack is passed through to
     * that call.
     */
    public static NewGroupFragment newWithMembers(Context context, ArrayList<Contact2> members, String groupName, boolean allowBack)
    {
        NewGroupFragment fragment = new NewGroupFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList("extra_user_details", members);
        args.putString("extra_group_name", groupName);
        fragment.setArguments(args);

        ChatUtils.replaceFragment(TAG, R.id.container, fragment, context, allowBack);
        return fragment;
    }

    /**
     * Creates and shows a fragment whose only argument is the broadcast flag, so it starts with no
     * members and an empty subject.
     */
    public static NewGroupFragment newWithVisibility(Context context, boolean isBroadcast, boolean allowBack)
    {
        NewGroupFragment fragment = new NewGroupFragment();

        Bundle args = new Bundle();
        args.putBoolean("extra_is_public", isBroadcast);
        fragment.setArguments(args);

        ChatUtils.replaceFragment(TAG, R.id.container, fragment, context, allowBack);
        return fragment;
    }

    /**
     * Binds the views of the inflated layout and configures them for the current mode. It must run
     * after readArguments, because both the hint and the default icon depend on isBroadcast and
     * the prefilled text depends on copiedGroupName.
     */
    private void initViews(View parentView)
    {
        countText = (TextView)parentView.findViewById(R.id.count_char_text);

        subjectEdit = (EditText)parentView.findViewById(R.id.editText);
        thumbnail = (ImageView)parentView.findViewById(R.id.thumbnail_icon);
        addMemberText = (TextView)parentView.findViewById(R.id.addMemberText);
        subjectEdit.setHint(isBroadcast? R.string.hint_new_broadcast_text : R.string.hint_new_group_text);
        subjectEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        subjectEdit.setTypeface(FontUtils.getRegularTypeface(getAppContext()));
        // With no copied name, the field is set to an empty string, so the subject starts blank.
        subjectEdit.setText(TextUtils.isEmpty(copiedGroupName) ? "":"Copy Of " + copiedGroupName);
        addMemberButton = (ImageButton)parentView.findViewById(R.id.addMember);
        addMemberButton.setOnClickListener(this);

        thumbnail.setOnClickListener(this);
        thumbnail.setImageResource(isBroadcast? R.drawable.ic_broadcast: R.drawable.ic_groups);

        selectedMembersList = (ListView)parentView.findViewById(R.id.selectedMembers);

        // The keyboard is opened and the text watcher is attached only after the subject is set,
        // so the prefilled text above does not pass through the watcher.
        AppUtils.showKeyboard(subjectEdit);
        watchSubjectText();
    }

    /**
     * Sets the subtitle only when the host is a CommonActivity or a CloneGroupActivity, which
     * expose a toolbar field; in any other host it does nothing.
     */
    private void setToolbarSubtitle(String subtitle)
    {
        Toolbar bar;
        if(getActivity() instanceof CommonActivity) {
            bar = ((CommonActivity) getActivity()).toolbar;
        } else if(getActivity() instanceof CloneGroupActivity) {
            bar = ((CloneGroupActivity) getActivity()).toolbar;
        } else {
            return;
        }
        bar.setSubtitle(subtitle);
    }

    /**
     * If enabled == true then enable all controls else disable them
     */
    private void setControlsEnabled(boolean enabled)
    {
        // Each view is checked for null because this can run before the views are bound or before
        // the options menu has been created.
        if (thumbnail != null)
        {
            thumbnail.setEnabled(enabled);
        }

        if (subjectEdit != null)
        {
            subjectEdit.setEnabled(enabled);
        }

        if (addMemberButton != null)
        {
            addMemberButton.setEnabled(enabled);
        }

        if (createMenuItem != null)
        {
            createMenuItem.setEnabled(enabled);
        }
    }

    /**
     * Copies the bundle arguments into fields; with no arguments at all, members stays null and
     * onCreate supplies an empty list.
     */
    private void readArguments()
    {
        if(getArguments() == null)
            return;

        isBroadcast = (getArguments().containsKey("extra_is_public")) ? getArguments().getBoolean("extra_is_public") : false;

        if (getArguments().containsKey("extra_user_details"))
        {
            members = getArguments().getParcelableArrayList("extra_user_details");
        }
        if (getArguments().containsKey("extra_group_name"))
        {
            copiedGroupName = getArguments().getString("extra_group_name");
        }
    }

    /**
     * Picks the thumbnail for the current subject. A blank subject, or any picked image, shows the
     * default group or broadcast icon, and showThumbnail then replaces it with the image when
     * imagePath is set. Otherwise a round letter avatar is built from the first character: for the
     * subject "Team" the text is "T", and its colour comes from ColorGenerator.MATERIAL for that
     * text.
     */
    private void updateThumbnail(String subject)
    {
        if (subject.length() == 0 || !TextUtils.isEmpty(imagePath))
        {
            thumbnail.setImageResource(isBroadcast? R.drawable.ic_broadcast: R.drawable.ic_groups);
            showThumbnail();
            return;
        }
        char ch = subject.charAt(0);
        String text = String.valueOf(ch);
        com.amulyakhare.textdrawable.TextDrawable drawable = com.amulyakhare.textdrawable.TextDrawable.builder().buildRound(text, com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL.getColor(text));
        thumbnail.setImageDrawable(drawable);
    }

    /**
     * Runs after the server confirms creation; it does work only when an image was picked. It
     * shows the image, looks up the group by id, and submits an upload through the group's
     * ProfileUploadManager with a newly generated profile key and this fragment as listener. The
     * upload is skipped if the manager already reports an upload in progress for that group.
     */
    private void startGroupSetup(final String groupId)
    {
        try {
            if (imagePath == null) {
                return;
            }
            UserProfileFragment.loadPicture(groupId, imagePath, thumbnail);

            // Load the group info.
            groupInfo = Group.findByGroupId(groupId);

            groupCreator = ProfileUploadManager.forGroup(groupInfo);
            if (groupCreator.isUploading())
                return;

            groupCreator.setFilePath(imagePath);
            groupCreator.setProfileKey(AppUtils.generateId());
            groupCreator.addListener(this);
            groupCreator.submit();

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Marks the record id of every preset member as true in selectedMemberIds; with no members it
     * leaves the array empty.
     */
    private void loadSelectedMembers()
    {
        if(members != null) {
            for (Contact2 m : members) {
                selectedMemberIds.put(m.getRecordId(), true);
            }
        }
    }

    /**
     * Shows the picked image from its file path; with no path the current drawable is kept.
     */
    private void showThumbnail(){
        if(TextUtils.isEmpty(imagePath))
            return;

        Uri imageUri = Uri.fromFile(new File(imagePath));
        if(imageUri == null)
            return;

        thumbnail.setImageURI(imageUri);
    }

    /**
     * Handles the create menu item. It stops when the subject is blank or the network is
     * unavailable, each time with a toast. Otherwise it stores the authenticated user in the
     * database and then fires the create request.
     */
    private void submitCreate(){
        try{
            // validateSubject returns true when the subject is blank, so a true result here means
            // the create is abandoned.
            if(validateSubject())
                return;

            if (!AppUtils.isNetworkAvailable(getAppContext()))
            {
                AppUtils.showToast(getAppContext(), R.string.network_connection_not_available);
                return;
            }

            // The user record is stored before the request is fired, so it is already in the
            // database when the request runs.
            AuthenticatedUser.getInstance().saveToDatabase(App.getInstance().getApplicationContext());

            startCreateTask();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void closeFragment(){
        if(getActivity() != null){
            getActivity().finish();
        }
    }

    /**
     * Sends the group built from the current screen state. Any exception during setup is logged,
     * and in that case the controls stay enabled.
     */
    private void startCreateTask(){
        try {
            CreateGroupClientEvent task = new CreateGroupClientEvent(getAppContext(), buildGroupInfo());
            task.setListener(this);
            // The result callback is delivered on the main looper because onGroupCreateResult
            // touches views and shows toasts.
            task.setLooper(Looper.getMainLooper());
            task.fire();

            // Controls stay disabled while the request is pending; onGroupCreateResult enables
            // them again on both the error and the success path.
            setControlsEnabled(false);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Members selector is always hidden in broadcast list mode
     */
    private void updateMemberVisibility()
    {
        // Depends on the root view, so it returns quietly when called before onCreateView or after
        // the view is destroyed.
        if(getView() == null)
            return;

        getView().findViewById(R.id.addMemberLayout).setVisibility(isBroadcast? View.GONE: View.VISIBLE);
        selectedMembersList.setVisibility(isBroadcast? View.GONE: View.VISIBLE);
    }

    /**
     * Opens the participant picker in the same container with back navigation enabled, setting
     * this fragment as its target so the picker can call setMembers before popping back.
     */
    private void openMemberPicker()
    {
        ParticipantPickerFragment fragment = ParticipantPickerFragment.newInstance();
        fragment.setTargetFragment(this, 0);
        ChatUtils.replaceFragment(TAG, R.id.container, fragment, getActivity(), true);
    }

    /**
     * Uses AppUtils.isBlank on the raw text, so a subject made only of whitespace counts as
     * missing; the toast wording follows the broadcast mode.
     */
    private boolean validateSubject()
    {
        if(AppUtils.isBlank(subjectEdit.getText().toString())){
            AppUtils.showToast(getAppContext(), isBroadcast? R.string.provide_broadcast_subject_text : R.string.provide_group_subject_text);
            return true;
        }
        return false;
    }

    /**
     * Keeps the remaining-characters counter and the thumbnail in step with every edit to the
     * subject.
     */
    private void watchSubjectText()
    {
        subjectEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Subject is limited to 25 characters
                int left = 25 - s.length();
                countText.setText(String.valueOf(left));

                // The subject is trimmed so that leading spaces do not become the avatar letter; a
                // subject made only of spaces shows the default icon.
                updateThumbnail(s.toString().trim());
            }
        });
    }

    /**
     * Builds the request payload from the screen: subject, broadcast flag, a locally generated
     * group id, the creation time, and the admin and organisation taken from the authenticated
     * user. Each chosen contact becomes a GroupMember carrying its userId and name under that
     * group id. An empty member list produces a group with no members.
     */
    private Group buildGroupInfo()
    {
        Group info = new Group();
        info.groupName = subjectEdit.getText().toString();
        info.isPublic = isBroadcast;
        info.groupId = AppUtils.generateId();
        info.createdAt = AppUtils.formatDate(ChatUtils.now(), "");
        info.adminUserId = AuthenticatedUser.getInstance().getUserId();
        info.orgId = AuthenticatedUser.getInstance().getOrgId();

        ArrayList<GroupMember> broadcastMembers = new ArrayList<GroupMember>();
        GroupMember m;
        Contact2 detail;
        for(int i=0, size = members.size(); i<size; i++)
        {
            detail = members.get(i);
            m = GroupMember.newMember(detail.userId, info.groupId);
            m.name = detail.name;
            broadcastMembers.add(m);
        }
        info.members = broadcastMembers;
        return info;
    }

    /**
     * Multi-choice contact list for picking members. It loads users through a CursorLoader, groups
     * them by first letter for the indexed list, filters them by the search text, and shows the
     * checked count as the toolbar subtitle.
     */
    public static class ParticipantPickerFragment
            extends BaseFragment
            implements LoaderManager.LoaderCallbacks, Filter.FilterListener, ParticipantListAdapter.OnCheckedCountListener
    {
        public static final String TAG = "";

        private ParticipantListAdapter contactsAdapter;
        private EditText searchEdit;
        private TextView emptyTextView, emptyView;
        private ImageButton clearButton;
        private IndexableListView contactList;

        /**
         * Section map from a lowercase first letter, or an empty key for names that do not start
         * with a letter, to the contacts in that section, ordered by
         * SelectContactFragment3.NAME_COMPARATOR.
         */
        private TreeMap<String, ArrayList<Contact2>> contactsByLetter = new TreeMap<String, ArrayList<Contact2>>(SelectContactFragment3.NAME_COMPARATOR);

        /**
         * On every edit of the search text, the clear button is updated, the alphabet index is
         * shown only while the search is empty, and the adapter filter is run; onFilterComplete
         * then refreshes the empty view.
         */
        private TextWatcher searchWatcher = new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                updateClearButton(s.toString());
                contactList.setIndexVisible(TextUtils.isEmpty(s));

                if (s != null)
                {
                    contactsAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void afterTextChanged(Editable s)
            {}
        };

        public ParticipantPickerFragment()
        {}

        public static ParticipantPickerFragment newInstance()
        {
            return new ParticipantPickerFragment();
        }

        private void initViews(View parentView)
        {
            searchEdit = (EditText)parentView.findViewById(R.id.search_edit_text);
            searchEdit.setTypeface(FontUtils.getRegularTypeface(getAppContext()));
            searchEdit.addTextChangedListener(searchWatcher);
            clearButton = (ImageButton)parentView.findViewById(R.id.delete_button);
            searchEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            emptyView = (TextView)parentView.findViewById(R.id.emptyElement);
            emptyTextView = (TextView)parentView.findViewById(R.id.txtEmptyElement);

            // Register clear listener for delete button.
            clearButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Setting the text to empty also triggers searchWatcher, which filters with an
                    // empty query and so restores the full list.
                    LogUtils.debug("AddGroupMemberFragment " + ", onClick(), delete button");

                    // Clear the text.
                    searchEdit.setText("");

                    // Hide the button.
                    clearButton.setVisibility(View.GONE);

                    // Display index view.
                    contactList.setIndexVisible(true);
                }
            });

            contactList = (IndexableListView)parentView.findViewById(R.id.multi_choice_list);
        }

        /**
         * Shows the clear button only when there is search text and hides it when the text is
         * emptied; it changes visibility only when the current state differs from the wanted one.
         */
        private void updateClearButton(String text)
        {
            if(clearButton.getVisibility() == View.VISIBLE)
            {
                if(TextUtils.isEmpty(text))
                {
                    clearButton.setVisibility(View.GONE);
                }
            }else if(!TextUtils.isEmpty(text))
            {
                clearButton.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Reads every cursor row into a contact and buckets it by first letter, then merges the
         * buckets into contactsByLetter and hands the map to the adapter. For example, "alice"
         * goes under "a", while "9Lives" and a blank name both go under the empty key. A null or
         * empty cursor merges nothing. Any exception is logged, and then the adapter is not
         * updated.
         */
        private void loadContacts(Cursor data)
        {
            try{
                // Load contacts from cursor.
                String tmp;
                Contact2 contact;
                ArrayList<Contact2> contacts;
                Map<String, ArrayList<Contact2>> prepared = new LinkedHashMap<String, ArrayList<Contact2>>();
                if(data != null && data.moveToFirst())
                {
                    do
                    {
                        // Load contact from cursor.
                        contact = Contact2.fromCursor(data);
                        // Inside a do-while, continue jumps to the moveToNext condition, so a row
                        // that yields no contact is skipped without stopping the loop.
                        if(contact == null)
                            continue;

                        if(AppUtils.isBlank(contact.name)) {
                            tmp = "";
                        }else {
                            tmp = String.valueOf(contact.name.charAt(0)).toLowerCase();
                        }

                        // Any first character that is not a letter, such as a digit or a symbol,
                        // sends the contact to the empty key, so all such names share one section.
                        if (TextUtils.isEmpty(tmp) || (!Character.isLetter(tmp.charAt(0)))) {
                            tmp = "";
                        }

                        if (prepared.containsKey(tmp)) {
                            contacts = prepared.get(tmp);
                            contacts.add(contact);

                        } else {
                            contacts = new ArrayList<Contact2>();
                            contacts.add(contact);
                            prepared.put(tmp, contacts);
                        }
                    }while(data.moveToNext());
                }

                // Buckets are first built in a LinkedHashMap and then merged, so the TreeMap's
                // comparator decides the section order; a key already present in the map takes the
                // new list.
                contactsByLetter.putAll(prepared);

                contactsAdapter.setGroups(contactsByLetter);

            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        private void setupAdapter()
        {
            // The adapter receives the static selectedMemberIds, the same array that
            // NewGroupFragment fills from its current members.
            contactsAdapter = new ParticipantListAdapter(getActivity(), selectedMemberIds);
            contactsAdapter.setFilterListener((Filter.FilterListener)this);
            contactsAdapter.setListener((ParticipantListAdapter.OnCheckedCountListener)this);
            contactList.setAdapter(contactsAdapter);
            contactList.setFastScrollEnabled(true);
            contactList.setOrientation(orientation);
        }

        private void initContactLoader()
        {
            // Registers this fragment for the loader with id 9, so onCreateLoader and
            // onLoadFinished below supply and receive the contact cursor.
            getLoaderManager().initLoader(9, null, this);
        }

        /**
         * Chooses which empty message the list shows: "no contacts" when nothing was loaded at
         * all, and "no people found" when contacts exist but the current filter matches none. When
         * the filtered adapter still has rows, it changes nothing.
         */
        private void updateEmptyView()
        {
            if(contactList == null || emptyView == null)
                return;

            if(contactsByLetter.isEmpty()){
                emptyView.setText(getString(R.string.you_have_no_contacts));
            }else
            {
                if(!contactsAdapter.isEmpty())
                    return;

                emptyTextView.setText(getString(R.string.no_people_found));
                contactList.setEmptyView(emptyTextView);
                return;
            }

            contactList.setEmptyView(emptyView);
        }

        private void setToolbarSubtitle(String subtitle)
        {
            Toolbar bar;
            if(getActivity() instanceof CommonActivity) {
                bar = ((CommonActivity) getActivity()).toolbar;
            } else if(getActivity() instanceof CloneGroupActivity) {
                bar = ((CloneGroupActivity) getActivity()).toolbar;
            } else {
                return;
            }
            bar.setSubtitle(subtitle);
        }

        /**
         * Turns the adapter's checked count into the subtitle: for 3 checked contacts it shows the
         * xx_selected string formatted with 3, and for 0 it clears the subtitle.
         */
        @Override
        public void onCheckedCountChanged(int newCount)
        {
            try {
                String text = newCount > 0 ? String.format(getString(R.string.xx_selected), newCount) : "";
                setToolbarSubtitle(text);
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        /**
         * Handles the loaded cursor. Results that arrive while the fragment is not visible are
         * dropped. After loading, it refreshes the options menu so that onPrepareOptionsMenu
         * enables Done according to the new contactsByLetter.
         */
        public void onContactsLoaded(Loader<Cursor> loader, final Cursor data)
        {
            if(!isVisible())
                return;

            if(contactsAdapter != null)
            {
                loadContacts(data);
            }

            updateEmptyView();
            ((BaseActivity)getActivity()).refreshOptionsMenu();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            // The adapter is created before the loader is started, so it exists when loadContacts
            // needs it; onContactsLoaded skips loading when it is null.
            setupAdapter();
            initContactLoader();
        }

        /**
         * Passes the new orientation to the indexed list and redraws it.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig)
        {
            super.onConfigurationChanged(newConfig);
            contactList.setOrientation(newConfig.orientation);
            contactList.invalidate();
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Pans the window instead of resizing it when the keyboard opens over the search
            // field.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        /**
         * Queries users who have a userId, are not the signed-in user, have deletedDate 0 and
         * roleId other than 100, and match the non-admin filter from DatabaseContract. The orgID
         * column is bound to the current profile's email, or to "" when that is empty. Results are
         * sorted by lowercase name.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            UserProfile currentUser = UserProfile.loadCurrent(getAppContext());

            String orgId = TextUtils.isEmpty(currentUser.getEmail()) ? "" : currentUser.getEmail();

            final String selection = "userId is not null AND userId !=? AND orgID =? AND deletedDate = 0 AND roleId != 100 AND "
                    + DatabaseContract.UserTables.nonAdminUserFilter;

            // When stored user ids exist, the query is narrowed further with an IN clause built
            // from AppDefaults.getStoredUserIdsDedup(), which is joined directly into the
            // selection text.
            final String finalSelection =
                    AppDefaults.hasStoredUserIds() ? selection + " AND userId IN (" + AppDefaults.getStoredUserIdsDedup() + ")": selection;
            final String[] selectionArgs = {AuthenticatedUser.getInstance().getUserId(), orgId};
            return new CursorLoader(getActivity(), DatabaseContract.UserTables.userUri, null, finalSelection, selectionArgs, "LOWER(name) ASC");
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            inflater.inflate(R.menu.done_item_menu, menu);

            // Done starts disabled until at least one section of contacts has been loaded.
            menu.findItem(R.id.menu_done).setEnabled((contactsByLetter != null && !contactsByLetter.isEmpty()));
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.multi_choice_participation_list_layout, container, false);
            initViews(view);
            return view;
        }

        @Override
        public void onFilterComplete(int count)
        {
            updateEmptyView();
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            onContactsLoaded(loader, (Cursor)data);
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            LogUtils.debug(TAG + ", onOptionsItemSelected(), " + AppUtils.describeMenuItem(item, true));

            int itemId = item.getItemId();
            if (itemId == R.id.menu_done)
            {
                // Reports the checked contacts to the target only when the target is a
                // NewGroupFragment. With no contacts checked, it returns without going back, so
                // the picker stays open. For any other target, it just goes back.
                BaseFragment parent = (BaseFragment)getTargetFragment();
                if (parent instanceof NewGroupFragment)
                {
                    ArrayList<Contact2> contacts = contactsAdapter.getCheckedItems();
                    if (contacts == null)
                        return true;
                    else if (contacts.isEmpty())
                        return true;

                    ((NewGroupFragment)parent).setMembers(contacts);
                }

                // Going back pops the picker and returns to the NewGroupFragment, whose onResume
                // clears the subtitle left by the picker.
                getActivity().onBackPressed();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu)
        {
            // Done is enabled only when there are contacts to pick from
            menu.findItem(R.id.menu_done).setEnabled((contactsByLetter != null && !contactsByLetter.isEmpty()));
            super.onPrepareOptionsMenu(menu);
        }

        @Override
        public void onResume()
        {
            super.onResume();
            ((BaseActivity)getActivity()).refreshOptionsMenu();
        }
    }

    /**
     * Replaces the chosen members in place, keeping the list instance shared with membersAdapter,
     * and passes the same contacts to the adapter. It assumes onActivityCreated has already
     * created membersAdapter.
     */
    public void setMembers(ArrayList<Contact2> members)
    {
        this.members.clear();
        this.members.addAll(members);

        membersAdapter.setMembers(members);
    }

    /**
     * Sets the title to the new group or new broadcast list text, but only in the two host
     * activity types that expose setToolbarTitle.
     */
    public void updateTitle()
    {
        int resId = isBroadcast? R.string.menu_new_broadcast_list: R.string.menu_new_group;
        if(getActivity() instanceof CommonActivity)
        {
            ((CommonActivity)getActivity()).setToolbarTitle(resId);
        }else if(getActivity() instanceof CloneGroupActivity)
        {
            ((CloneGroupActivity)getActivity()).setToolbarTitle(resId);
        }
    }

    /**
     * Handles a finished group image upload. It records the server's imageUpdateDate, saves the
     * profile image and refetches the group. It loads the new thumbnail into a temporary "group"
     * image file only while the fragment is still attached to an activity.
     */
    @Override
    public void onGroupImageUpdated(Response response)
    {
        if(groupInfo == null)
            return;

        String image = null;
        try{
            JSONObject result = new JSONObject(response.getResponseBody());
            groupInfo.imageUpdateDate = (String)AppUtils.getJsonValue(result, "imageUpdateDate");
        }catch (JSONException ex){
            ex.printStackTrace();
        }

        // When the response carries no imageUpdateDate, or its body could not be parsed as JSON,
        // the current time is used instead, so the field is never left null.
        if(groupInfo.imageUpdateDate == null){
            groupInfo.imageUpdateDate = AppUtils.formatDate(ChatUtils.now(), "");
        }

        groupInfo.updateProfileImage();

        GroupService.getInstance().fetchGroup(groupInfo.groupId);

        image = CameraManager.getTempImageFile("group").getAbsolutePath();
        if(getActivity() == null)
            return;

        UserProfileFragment.loadPicture(groupInfo.profileThumbUrl, image,  null);
    }

    /**
     * Creates the camera helper and the member adapter over the shared members list, then shows
     * any picked image and hides the member section in broadcast mode.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        imagePicker = CameraManager.getInstance(this);
        membersAdapter = new MemberListAdapter(getActivity(), members, this);
        selectedMembersList.setAdapter(membersAdapter);

        showThumbnail();
        updateMemberVisibility();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed camera, gallery or crop step leaves the current thumbnail
        // unchanged.
        if(resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode){
            case 100: // photo taken with the camera
                try {
                    // The camera and gallery results both feed into the crop step under the
                    // "group" name, and the crop result is then delivered with request code 106.
                    imageUri = imagePicker.getPhotoUri();
                    // Set correct  username
                    imagePicker.setUserName("group");
                    imagePicker.cropImage(true);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                break;

            case 103: // photo picked from the gallery
                try{
                    if(data == null)
                        return;

                    imageUri = data.getData();
                    imagePicker.setPhotoUri(imageUri);
                    // Set correct  username
                    imagePicker.setUserName("group");
                    imagePicker.cropImage(true);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                break;

            case 106: // cropped photo
                try{
                    Bundle extras = data.getExtras();
                    if (extras != null) {

                        // Only "cropped-image-path" is used; that path becomes imagePath, the
                        // image later uploaded in startGroupSetup.
                        Uri uri = (Uri)extras.getParcelable("return-data");

                        // Get the file path
                        imagePath = extras.getString("cropped-image-path");

                        // Display the resulting image.
                        Uri imageUri = Uri.fromFile(new File(imagePath));
                        thumbnail.setImageURI(imageUri);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){}

    /**
     * The keyboard is hidden before acting on either button, so it does not cover the picker or
     * the image source dialog.
     */
    @Override
    public void onClick(View v)
    {
        AppUtils.hideKeyboard(getActivity(), subjectEdit.getWindowToken());
        switch (v.getId()){
            case R.id.addMember:
                LogUtils.debug(TAG + ", onClick(), Add member icon");
                openMemberPicker();
                break;
            case R.id.thumbnail_icon:
                LogUtils.debug(TAG + ", onClick(), Thumbnail icon");
                imagePicker.showImageSourceDialog(getActivity(), this);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The keyboard is kept visible on this screen so the subject can be typed straight away.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Arguments are read before the empty-list fallback so that preset members are kept; the
        // fallback guarantees members is never null for buildGroupInfo and the adapter.
        readArguments();

        if(members == null)
            members = new ArrayList<Contact2>();

        // A fresh array replaces the one any earlier instance used, and it is then filled with the
        // preset members' record ids.
        selectedMemberIds = new SparseBooleanArray();
        loadSelectedMembers();

        updateTitle();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.create_item_menu, menu);
        // The create item is kept so that setControlsEnabled can disable it while a request is
        // pending.
        createMenuItem = menu.findItem(R.id.menu_create);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.new_group_layout, container, false);
        initViews(view);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        AppUtils.hideKeyboard(getActivity(), subjectEdit.getWindowToken());
        LogUtils.debug(TAG + ", onOptionsItemSelected(), " + AppUtils.describeMenuItem(item, true));
        switch (item.getItemId()){
            case R.id.menu_create:
                submitCreate();
                return true;

            case android.R.id.home:
                getActivity().onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Clears the "selected" subtitle that the picker may have left when the user returns from
        // it.
        setToolbarSubtitle("");
        ((BaseActivity)getActivity()).refreshOptionsMenu();
    }

    @Override
    public void onSyncCallback(Response response){}

    /**
     * Rebuilds the members list from the adapter after a member is removed from it;
     * collectAdapterMembers also resets selectedMemberIds, so the picker no longer shows that
     * member as chosen.
     */
    @Override
    public void onItemRemoved()
    {
        LogUtils.debug(TAG + ", onDeleteMember() ");

        ArrayList<Contact2> contacts = collectAdapterMembers();
        if(contacts == null)
            return;

        members.clear();
        members.addAll(contacts);
    }

    /**
     * Handles the server reply to the create request. An error only shows a failure toast and
     * leaves the screen open for another try. A reply with a detail starts the image upload for
     * the returned "groupID", updates the main pager position and finishes the host activity; a
     * reply with neither only re-enables the controls.
     */
    @Override
    public void onGroupCreateResult(final ApiError error, final Object detail, final ClientEvent task)
    {
        try {
            setControlsEnabled(true);

            if (error != null) {
                AppUtils.showToast(getActivity(), isBroadcast? getString(R.string.could_not_create_broadcast):getString(R.string.could_not_create_group));
                return;
            }

            if (detail != null) {
                try {
                    JSONObject result = new JSONObject(detail.toString());
                    // The upload uses the id returned by the server rather than the locally
                    // generated id sent in buildGroupInfo.
                    String groupId = (String) AppUtils.getJsonValue(result, "groupID");
                    startGroupSetup(groupId);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // Runs even when the reply's JSON could not be parsed, so the screen closes in
                // that case without an image upload.
                MainActivity.sendPagerPositionUpdate(getAppContext());
                closeFragment();

                return;
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Reacts to a non-null error for the image request by showing a toast, evicting the cached
     * bitmap stored under the request's storage id, and deleting the local file at that same path;
     * a null error is ignored.
     */
    @Override
    public void onSessionUpdate(Request id, ApiError resource)
    {
        if(resource == null)
            return;

        try {
            AppUtils.showToast(getAppContext(), R.string.group_icon_update_failed);
            // Clean the client cache
            App.getInstance().removeCachedBitmap(id.getStorageId());

            // Delete file on device
            File image = new File(id.getStorageId());
            // The file is deleted only if it exists, so a path that no longer points to a file is
            // skipped.
            if (image != null && image.exists()) {
                image.delete();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the member list and selectedMemberIds from the adapter's current rows in adapter
     * order; it returns null before the adapter exists, and callers then leave members unchanged.
     */
    private ArrayList<Contact2> collectAdapterMembers(){
        if(membersAdapter == null)
            return null;

        ArrayList<Contact2> members = new ArrayList<Contact2>();
        int size = membersAdapter.getCount();
        // The shared array is cleared first, so ids of members no longer in the adapter are
        // dropped rather than left marked as true.
        selectedMemberIds.clear();
        Contact2 contact;
        for(int i=0; i<size; i++){
            contact = (Contact2)membersAdapter.getItem(i);
            members.add(contact);
            selectedMemberIds.put(contact.getRecordId(), true);
        }

        return members;
    }
}
