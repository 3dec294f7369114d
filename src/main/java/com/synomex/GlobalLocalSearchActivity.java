/*
 * Shows a search screen with a transparent window background that filters one combined list of
 * chats and media messages as the user types, and opens the matching conversation when a row is
 * tapped. onCreate binds the views, then builds the adapter, then loads data. That order matters
 * because loadSearchData and the text watcher both use the adapter field, which only
 * setupRecyclerView assigns. Data reaches the adapter as a map of two named sections, "Chats" and
 * "Messages". Each tapped row is turned into a Contact2 that is passed to
 * UserCommunicationActivity in a Bundle.
 */
package com.synomex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;

import com.alphabiov3.R;
import com.synomex.adapter.ContactListAdapter;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.scroll.RecyclerClickHelper;
import com.synomex.utils.AppUtils;
import com.synomex.widgets.IndexableRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Global search for both contacts and messages
 */
public class GlobalLocalSearchActivity extends BaseActivity2 implements View.OnClickListener, Filter.FilterListener {
    private IndexableRecyclerView recyclerView;
    private ContactListAdapter adapter;
    private EditText searchField;
    private ImageButton upButton;
    private ImageButton emptyButton;

    /**
     * Convenience launcher; the activity takes no extras.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, GlobalLocalSearchActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //show  translucent background
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.activity_global_local_search);
        initViews();
        setupRecyclerView();
        // Must run after setupRecyclerView, since it calls adapter.setData.
        loadSearchData();
    }

    /**
     * The results list and the clear button always share one visibility, so the clear button is
     * hidden whenever there is nothing to show.
     */
    private void setResultsVisible(boolean visible) {
        emptyButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void loadSearchData() {
        // Contacts and group items are merged into one list, and a null source is simply skipped.
        ArrayList<Contact2> contacts2 = Contact2.loadAllContacts();
        ArrayList<Contact2> groupChatItems = Group.loadGroupListItems(this);
        final List<Object> contacts = new ArrayList<>();
        if (contacts2 != null)
            contacts.addAll(contacts2);
        if (groupChatItems != null)
            contacts.addAll(groupChatItems);
        // Every element is cast to Contact2, which holds because both sources return Contact2
        // lists. A null name compares as "", so it sorts before any named entry. For example, the
        // names null, "bob" and "Alice" sort as null, "alice", "bob".
        Collections.sort(contacts, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                Contact2 lItem = ((Contact2) lhs);
                Contact2 rItem = ((Contact2) rhs);
                String lhsName = lItem.getName() == null ? "" : lItem.getName().toLowerCase();
                String rhsName = rItem.getName() == null ? "" : rItem.getName().toLowerCase();

                return lhsName.compareTo(rhsName);

            }
        });

        final List<Object> messages = new ArrayList<>();
        List<ChatMessage> recentMedia = ChatMessage.getRecentMedia(10000);
        // Messages keep the order getRecentMedia returns; unlike chats, they are not sorted.
        messages.addAll(recentMedia);

        final HashMap<String, ArrayList<Object>> itemsMap = new HashMap<>();
        String chatSectionName = "Chats";
        // These casts succeed because both lists were created as ArrayList instances.
        itemsMap.put(chatSectionName, (ArrayList<Object>) contacts);
        String messageSectionName = "Messages";
        itemsMap.put(messageSectionName, (ArrayList<Object>) messages);
        adapter.setData(itemsMap);
    }

    public void initViews() {
        recyclerView = (IndexableRecyclerView) findViewById(R.id.recyclerView);
        searchField = (EditText) findViewById(R.id.searchTextView);
        upButton = (ImageButton) findViewById(R.id.action_up_btn);
        emptyButton = (ImageButton) findViewById(R.id.action_empty_btn);

        upButton.setOnClickListener(this);
        emptyButton.setOnClickListener(this);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filtering runs on every keystroke with the full current text, not just the
                // changed range.
                adapter.getFilter().filter(charSequence.toString());
                // An empty query hides the results, so clearing the field leaves an empty screen
                // rather than the unfiltered list.
                setResultsVisible(charSequence.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    public void setupRecyclerView() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setFastScrollEnabled(true);
        recyclerView.setIndexVisible(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ContactListAdapter(this);
        // Once the adapter is attached, filter results, section headers and row clicks are all
        // routed through it.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
            adapter.setFilterListener(this);
            adapter.setShowHeaders(true);
            // itemListener is a field initializer, so it is already set when onCreate reaches this
            // line.
            adapter.setItemClickListener(this.itemListener);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_up_btn:
                onBackPressed();
                break;

            case R.id.action_empty_btn:
                // Setting the text fires onTextChanged, which filters on "" and hides the results
                // and this button.
                searchField.setText("");    // reset and will get updated
                adapter.getFilter().filter("");
                break;
        }
    }

    /**
     * Nothing happens when a filter finishes; visibility is driven only by the text watcher.
     */
    @Override
    public void onFilterComplete(int i) {

    }


    private RecyclerClickHelper.ItemClickListener itemListener = new RecyclerClickHelper.ItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            // Returns without doing anything if the position yields no item.
            Object item = adapter.getItem(position);
            if (item != null) {
                if (item instanceof Contact2) {
                    Contact2 contact = (Contact2) item;
                    Bundle data = new Bundle();
                    data.putParcelable("extra_user_details", contact);
                    UserCommunicationActivity.open(GlobalLocalSearchActivity.this, data);
                } else if (item instanceof ChatMessage) {
                    ChatMessage message = (ChatMessage) item;
                    // A message is turned into a Contact2 for the conversation screen. For a group
                    // chat, the group's fields are copied into a new Contact2, and some Contact2
                    // fields carry group-only values such as the public flag and mute settings. If
                    // the group is missing, the tap is ignored.
                    Contact2 targetContact = new Contact2();
                    if (message.isGroupChat()) {
                        Group group = Group.findByGroupId(message.getTargetId());
                        if (group == null)
                            return;
                        targetContact.serverName = group.groupId;
                        targetContact.name = group.groupName;
                        targetContact.allowedTransmissionMediums = group.allowedMediumTypes;
                        targetContact.profileThumbUrl = group.profileThumbUrl;
                        targetContact.profileKey = group.profileKey;
                        targetContact.photoUri = group.profilePic;
                        targetContact.isChecked = group.isPublic;
                        targetContact.timestamp = group.muteStartTime;
                        targetContact.syncState = group.muteTimeType;
                    } else {
                        // For a direct message, the sender id is used when it is present, and the
                        // target id otherwise. If no contact is found, nothing is opened.
                        targetContact = Contact2.findByUserId(AppUtils.isEmpty(message.getSenderId()) ? message.getTargetId() : message.getSenderId());
                    }
                    if (targetContact != null) {
                        Bundle data = new Bundle();
                        data.putParcelable("extra_user_details", targetContact);
                        // Unlike a contact tap, a message tap also passes the message's sort date
                        // and the current query text.
                        data.putLong("extra_sort_date", message.getSortDate());
                        data.putString("extra_search_query", searchField.getText().toString());
                        UserCommunicationActivity.open(GlobalLocalSearchActivity.this, data);
                    }
                }
            }
        }

        @Override
        public void onItemLongClick(View v, int position) {
        }

        @Override
        public void onPhotoClick(View v, int position) {

        }
    };
}
