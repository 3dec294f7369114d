/*
 * Shows one contact's notes (messages of type 9) in a swipe-refreshable list, and shows a single
 * placeholder row when there are none. Notes are read from local storage by loadNextPage on
 * ChatManager.dbQueue, and updateViews then pushes the notes list into PostNoteAdapter on the UI
 * thread. Pull-to-refresh reloads local notes and may start a remote MessagesLoadTask through
 * fetchNotes. Live notes arrive through the ChatListener callbacks and are merged by insertNote.
 * The fragment registers as chat listener when its options menu is built and unregisters in
 * onDestroy; adapter stays null until onActivityCreated runs setupRecyclerView.
 */
package com.synomex.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alphabiov3.R;
import com.github.clans.fab.FloatingActionButton;
import com.synomex.UserCommunicationActivity;
import com.synomex.adapter.PostNoteAdapter;
import com.synomex.image.MessagesLoadTask;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.model.RecentChat;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class NoteFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        ChatManager.ChatListener {
    private PostNoteAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The list being shown; loadNextPage replaces it with a new list, while insertNote and
     * clearNotes change it in place.
     */
    private ArrayList<ChatMessage> notes = new ArrayList<ChatMessage>();
    /**
     * Maps a message id to its message so insertNote can tell new notes from updates; entries are
     * only ever added here, never removed.
     */
    private HashMap<String, ChatMessage> notesByKey = new HashMap<String, ChatMessage>();
    /**
     * Starts at 0 and grows by 10 on every loadNextPage, so the first local load passes 10;
     * onRefresh compares the note count against it.
     */
    private int offset;
    LinearLayoutManager layoutManager;
    private CardView emptyCard;
    private Contact2 userDetails;
    private String userId;
    private String ownerKey;
    /**
     * Starts as the contact's user id but is replaced by ownerKey whenever ownerKey is non-empty;
     * it is the preferred lookup key and the key whose unread count is reset.
     */
    private String ownerKeyOverride;
    private MenuItem clearMenuItem;
    private MenuItem emailMenuItem;
    private FloatingActionButton fabNew;
    /**
     * The running remote fetch; non-null and not cancelled means fetchNotes will not start another
     * one.
     */
    private AsyncTask<String, ?, ?> loadTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps notes, offset and loadTask across configuration changes,
        // while the views are rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // getArguments() must be non-null, since loadArguments calls getParcelable on it directly.
        loadArguments(getArguments());
    }

    private void loadArguments(Bundle arguments) {
        userDetails = arguments.getParcelable("extra_user_details");
        // With no contact details, userId, ownerKey and ownerKeyOverride stay null and
        // hasOwnerKey() is false.
        if (userDetails != null) {
            userId = userDetails.getPhoneNumber();
            ownerKey = userDetails.getServerName();
            ownerKeyOverride = userDetails.getUserId();
        }
        // Runs after the fields are read so a non-empty server name takes precedence over the user
        // id.
        useOwnerKey();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post_or_note_list, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.post_note_recyclerView);
        emptyCard = (CardView) view.findViewById(R.id.cardViewNoPostOrNote);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        // Must follow the findViewById above, because setupSwipeRefresh uses swipeRefresh right
        // away.
        setupSwipeRefresh();

        fabNew = (FloatingActionButton) view.findViewById(R.id.fabButtonNew);
        fabNew.setOnClickListener(this);
        AuthenticatedUser currentUser = AuthenticatedUser.getInstance();
        ThemeUtils.applyFabTheme(getActivity(), fabNew, currentUser);

        TextView buttonNew = (TextView) view.findViewById(R.id.buttonNew);
        buttonNew.setText(AppUtils.formatButtonText(getResources().getString(R.string.title_new_note)));
        // Both the text button and the floating button go to onClick, which opens the composer.
        view.findViewById(R.id.buttonNew).setOnClickListener(this);

    }

    /**
     * Merges one incoming note into notes. A known id replaces the entry at the adapter's item id
     * minus one, or is appended when the adapter reports -1; a new id gets its sender name and
     * thumbnail from the matching Contact2 and is put at the head of the list and in the index.
     * Any exception is printed and swallowed.
     */
    private void insertNote(ChatMessage message) {
        try {
            if (message != null && message.isNote()) {
                if (notesByKey.containsKey(message.getMessageId())) {
                    ChatMessage existingMessage = notesByKey.get(message.getMessageId());
                    if (existingMessage != null && existingMessage.isNote()) {
                        // The id is treated as one-based: an id of 3 replaces notes index 2, and
                        // -1 means the adapter does not hold the message.
                        long position = adapter.getItemIdOf(existingMessage);
                        if (position == -1) {
                            notes.add(message);
                        } else {
                            if (notes.size() > 0) {
                                notes.set((int) position - 1, message);
                            }
                        }
                    }
                } else {
                    Contact2 contact = Contact2.findByUserId(message.getSenderId());
                    if (contact != null) {
                        message.setSenderName(contact.name);
                        message.setSenderThumbnail(contact.profileThumbUrl);
                    }
                    // Put at the head; refreshList then sorts by sortDate whenever more than one
                    // note is present.
                    notes.add(0, message);
                    notesByKey.put(message.getMessageId(), message);
                }
            }
            // Runs even for a null or non-note message, so the list is re-rendered every time.
            refreshList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both the email and clear items are enabled only while at least one note exists; they are
     * null until onCreateOptionsMenu has run.
     */
    private void updateMenuState() {
        try {
            boolean enabled = notes != null && !notes.isEmpty();
            if (emailMenuItem != null) {
                emailMenuItem.setEnabled(enabled);
            }
            if (clearMenuItem != null) {
                clearMenuItem.setEnabled(enabled);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupSwipeRefresh() {
        // Clears any spinner left from an earlier view before the listener is attached.
        stopRefreshing();
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    private void stopRefreshing() {
        // Guarded because swipeRefresh is null until initViews runs, while async callbacks may
        // call this at any time.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
            swipeRefresh.destroyDrawingCache();
            swipeRefresh.clearAnimation();
        }
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is enabled only while the first row is fully visible and the
                // scroll is not downward (dy <= 0). Any other scroll disables it.
                swipeRefresh.setEnabled(layoutManager.findFirstCompletelyVisibleItemPosition() == 0 && dy <= 0);
            }
        });
    }

    /**
     * Runs from onActivityCreated, after onCreateView has set recyclerView; the scroll listener
     * reads layoutManager, which is assigned here.
     */
    private void setupRecyclerView() {
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new PostNoteAdapter(getActivity(), false);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new PostNoteAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                ChatMessage message = adapter.getItem(position);
                UserCommunicationActivity.openMessage(getActivity(), message);
            }
        });

        setupScrollListener();
    }

    /**
     * With no notes, hides the empty card and replaces the adapter contents with a single
     * placeholder message of type 9 holding userDetails in its sendStatus field. Otherwise it
     * shows the list, indexes the notes and hands them to the adapter. Menu item states are
     * refreshed in both cases.
     */
    private void updateViews() {
        if (notes.isEmpty()) {
            emptyCard.setVisibility(View.GONE);
            ChatMessage newPlaceHolder = new ChatMessage();
            newPlaceHolder.messageType = 9;
            newPlaceHolder.sendStatus = userDetails;
            adapter.clear();
            adapter.addItem(newPlaceHolder, 0);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyCard.setVisibility(View.GONE);
            indexNotes();
            adapter.setItems(notes);
        }
        updateMenuState();
    }

    /**
     * Adds only ids that are missing, so an id already in the map keeps pointing at its first
     * message object.
     */
    private void indexNotes() {
        for (ChatMessage message : notes) {
            if (message != null && !notesByKey.containsKey(message.getMessageId())) {
                notesByKey.put(message.getMessageId(), message);
            }
        }
    }

    private void useOwnerKey() {
        if (hasOwnerKey()) {
            ownerKeyOverride = ownerKey;
        }
    }

    /**
     * Picks the first non-empty of ownerKeyOverride, userId and the contact's phone number; for
     * example, with no server name and an empty user id the phone number is used. Because
     * useOwnerKey copied ownerKey into the override, a non-empty ownerKey always wins.
     */
    private String resolveUserKey() {
        String userKey = !TextUtils.isEmpty(ownerKeyOverride) ? ownerKeyOverride : userId;
        if (TextUtils.isEmpty(userKey)) {
            userKey = userDetails.phoneNumber;
        }
        return userKey;
    }

    /**
     * Bumps offset by 10 and replaces notes with whatever loadMessages returns for type 9, rather
     * than appending to it. Callers run it on dbQueue and then call updateViews on the UI thread.
     */
    private void loadNextPage() {
        offset = offset + 10;
        notes = UserCommunicationActivity
                .loadMessages(getActivity(),
                        resolveUserKey(),
                        hasOwnerKey(),
                        9,
                        offset);
    }

    /**
     * Orders notes newest first: a larger sortDate comes earlier, and because Collections.sort is
     * stable, equal dates keep their current order.
     */
    private void sortNotes() {
        Collections.sort(notes, new Comparator() {
            public int compareNotes(ChatMessage s1, ChatMessage s2) {
                if (s1.sortDate > s2.sortDate)
                    return -1;
                else if (s1.sortDate < s2.sortDate)
                    return 1;
                else
                    return 0;
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareNotes((ChatMessage) lhs, (ChatMessage) rhs);
            }
        });
    }

    /**
     * cancel(true) may interrupt the worker; clearing the field lets the next fetchNotes start a
     * new task.
     */
    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private boolean isLoading() {
        return loadTask != null && !loadTask.isCancelled();
    }

    /**
     * Fetches notes remotely. It gives up with a toast when the network is down and does nothing
     * while a fetch is already running. The stored message count is used as the task's offset,
     * with mode 2 when an owner key exists and mode 1 otherwise. If the fragment is not visible
     * when a result arrives, the callback returns before clearing loadTask, so the task still
     * counts as running until onPause calls cancelLoad.
     */
    private void fetchNotes() {
        if (!AppUtils.isNetworkAvailable(getAppContext())) {
            AppUtils.showToast(getAppContext(), getAppContext().getString(R.string.network_connection_unavailable));
            stopRefreshing();
            return;
        }
        if (isLoading()) {
            //Task is already running
            return;
        }
        int offSet = ChatMessage.countMessages(getAppContext(), resolveUserKey(), hasOwnerKey());
        loadTask = new MessagesLoadTask(getActivity(), offSet,
                hasOwnerKey() ? 2 : 1,
                new ChatManager.ChatSessionListener() {

                    @Override
                    public void onResult(ArrayList<ChatMessage> messages) {
                        if (!isVisible()) {
                            return;
                        }
                        if (messages != null) {
                            // Rereads local storage off the UI thread; the activity is checked
                            // again because the fragment may detach while the job waits in the
                            // queue.
                            ChatManager.dbQueue.post(new Runnable() {
                                @Override
                                public void run() {
                                    Activity activity = getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    // The fetched list itself is not used here; notes are read
                                    // again through loadNextPage.
                                    loadNextPage();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateViews();
                                            stopRefreshing();
                                        }
                                    });

                                }
                            });
                        } else {
                            // A null result means there is nothing more to load, so the user is
                            // told and the spinner stops.
                            AppUtils.showToast(getAppContext(), R.string.no_more_note_to_load);
                            stopRefreshing();
                        }
                        loadTask = null;
                    }

                    @Override
                    public void onError(ApiError error) {
                        if (isVisible()) {
                            AppUtils.showToast(getAppContext(), R.string.err_occurred_msg);
                            stopRefreshing();
                            loadTask = null;
                        }
                    }
                });

        // Uses the thread pool on Honeycomb and later so this fetch does not wait behind other
        // tasks on the serial default executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resolveUserKey());
        } else {
            loadTask.execute(resolveUserKey());
        }

    }

    /**
     * Handles a change the same way as an addition, then invalidates the options menu so
     * onPrepareOptionsMenu recomputes the item states.
     */
    @Override
    public void onNoteChanged(final ChatMessage message) {
        onNoteAdded(message);

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().invalidateOptionsMenu();
                }
            });
        }
    }

    public boolean hasOwnerKey() {
        return !TextUtils.isEmpty(ownerKey);
    }

    /**
     * Only when there are no notes, loads the first local page on dbQueue after an 80 ms delay and
     * then renders it; getActivity() must still be non-null when the job runs.
     */
    public void loadIfEmpty() {
        if (notes == null || notes.isEmpty()) {
            ChatManager.dbQueue.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNextPage();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateViews();
                        }
                    });
                }
            }, 80);
        }
    }

    /**
     * Callbacks may arrive off the UI thread, so the insert is posted to it; the call is dropped
     * entirely while the fragment is not visible. After inserting, the unread count for
     * ownerKeyOverride is reset to 0.
     */
    @Override
    public void onNoteAdded(final ChatMessage message) {
        if (isVisible()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    insertNote(message);
                    RecentChat.setUnreadCountForUser(getAppContext(), 0, ownerKeyOverride);
                }
            });
        }
    }

    /**
     * With no adapter or at most one note, rebuilds through updateViews; otherwise sorts and
     * resets the adapter items. An insertion at position 0 is signalled in both cases.
     */
    public void refreshList() {
        if (!isVisible()) {
            return;
        }
        if (adapter == null || notes.isEmpty() || notes.size() == 1) {
            updateViews();
        } else {
            sortNotes();
            adapter.setItems(notes);
        }
        adapter.notifyItemInserted(0);
    }

    /**
     * Deletes the stored type-9 messages for this contact. Only if that succeeds does it recache
     * the last message, empty the list, show the placeholder and broadcast the deletion; on
     * failure nothing changes.
     */
    public void clearNotes(){
        if (ChatMessage.deleteMessagesByType(resolveUserKey(), hasOwnerKey(), 9)) {
            ChatMessage.getLastMessageAndCache(resolveUserKey(), hasOwnerKey());
            notes.clear();
            updateViews();
            UserCommunicationActivity.broadcastAllDeleted(getActivity(), 9);
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupRecyclerView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonNew:
            case R.id.fabButtonNew:
                LogUtils.debug("NoteFragment, onClick(), " + "New note ");
                AppUtils.openComposer(getActivity(), userDetails , 2);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Registration happens every time the menu is built, and a later call takes the place of
        // an earlier listener.
        ChatManager.getInstance(getAppContext()).setChatListener(this);
        menu.clear();
        SubMenu submenu = menu.addSubMenu(0, R.id.menu_overflow, 0, "More Option");
        submenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        submenu.getItem().setIcon(R.drawable.ic_more_vert_white_24dp);

        submenu.clear();
        submenu.add(0, R.id.menu_clear_chat, 0, R.string.menu_clear_note);
        submenu.add(0, R.id.menu_email_chat, 0, R.string.menu_email_note);
        // The item references are kept so updateMenuState can enable or disable them later.
        emailMenuItem = submenu.findItem(R.id.menu_email_chat);
        clearMenuItem = submenu.findItem(R.id.menu_clear_chat);
        updateMenuState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ChatManager.getInstance(getAppContext()).setChatListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.debug("NoteFragment, onOptionsItemSelected(), "  + AppUtils.describeMenuItem(item,true));
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_clear_chat:
                ((UserCommunicationActivity)getActivity()).setCurrentFragment(this);
                ((UserCommunicationActivity)getActivity()).confirmClearChat(getActivity());
                return true;
            case R.id.menu_email_chat:
                ((UserCommunicationActivity)getActivity()).saveWithPermission(getActivity(), 9);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Cancels a running remote fetch so its callbacks do not run while the fragment is paused.
        cancelLoad();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        updateMenuState();
    }

    @Override
    public void onRefresh() {
        // Runs on dbQueue. With notes present, it reloads a local page, renders it, and fetches
        // remotely unless the count equals offset. With no notes, it fetches remotely at once.
        ChatManager.dbQueue.post(new Runnable() {
            @Override
            public void run() {
                if (notes != null && !notes.isEmpty()) {
                    loadNextPage();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateViews();
                            // For example, after the first reload offset is 10: if 7 notes come
                            // back, 7 != 10 and fetchNotes runs; if exactly 10 come back, the
                            // spinner just stops.
                            if (notes.size() != offset) {
                                fetchNotes();
                            } else {
                                stopRefreshing();
                            }
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fetchNotes();
                        }
                    });
                }

            }
        });
    }
}
