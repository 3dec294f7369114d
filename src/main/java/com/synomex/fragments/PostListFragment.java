/*
 * Lists the posts (messages of type 8) exchanged with one contact or group. It supports
 * swipe-to-refresh, a new-post button, and a menu to clear or email the posts. Arguments supply
 * the contact; the chat target becomes its server name when present, otherwise its user id, with
 * the phone number as a fallback. loadNextPage raises loadedCount by 10 and rereads posts from the
 * local store. loadPosts fetches from the network with MessagesLoadTask, then rereads the local
 * store on ChatManager.dbQueue and refreshes the list on the UI thread. Live updates arrive
 * through the ChatMessageListener callbacks and a broadcast receiver. Both are registered in
 * onCreate or onCreateOptionsMenu and released in onDestroy.
 */
package com.synomex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.FrameLayout;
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

public class PostListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ChatManager.ChatMessageListener {

    RecyclerView recyclerView;
    PostNoteAdapter adapter;
    LinearLayoutManager layoutManager;
    private CardView emptyCard;
    /**
     * Holds the contact's server name; when non-empty, hasUserToken() is true, it becomes the chat
     * target, and loads run in group mode.
     */
    private String userToken;
    private String userIdentifier;
    private String chatTarget;
    private Contact2 user;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * posts is replaced wholesale by every loadNextPage call; postsById indexes posts by message
     * id so updates can find the existing entry.
     */
    private ArrayList<ChatMessage> posts = new ArrayList<>();
    private HashMap<String, ChatMessage> postsById = new HashMap<>();
    /**
     * Non-null while a network load is running; it is cleared on completion, on error while
     * visible, or by cancelLoad.
     */
    private AsyncTask<String, ?, ?> loadTask = null;
    private MenuItem emailMenuItem;
    private MenuItem clearMenuItem;
    private FrameLayout frameLayout;
    /**
     * How many posts are requested from the local store. It only grows, by 10 per page, and is
     * never reset in this class.
     */
    private int loadedCount;
    private FloatingActionButton newPostButton;


    /**
     * On a new post, comment or like, the receiver rereads the local store with one more page and
     * redraws the list.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadNextPage();
            updateView();
        }
    };

    /**
     * With no contact in the arguments, the three target fields stay null.
     */
    private void readArguments(Bundle args) {
        user = args.getParcelable("extra_user_details");
        if (user != null) {
            userIdentifier = user.getPhoneNumber();
            userToken = user.getServerName();
            chatTarget = user.getUserId();
        }

        // Runs after the fields are read, so a non-empty server name overrides the user id as the
        // chat target.
        updateChatTarget();
    }

    private void initViews(View rootView) {
        frameLayout = (FrameLayout) rootView.findViewById(R.id.frame_layout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.post_note_recyclerView);
        emptyCard = (CardView) rootView.findViewById(R.id.cardViewNoPostOrNote);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        setupRefresh();

        newPostButton = (FloatingActionButton) rootView.findViewById(R.id.fabButtonNew);
        newPostButton.setOnClickListener(this);

        // The button is themed from the signed-in user's settings.
        ThemeUtils.applyFabTheme(getActivity(), newPostButton, AuthenticatedUser.getInstance());

        TextView newPostText = (TextView) rootView.findViewById(R.id.buttonNew);
        newPostText.setText(AppUtils.formatButtonText(getResources().getString(R.string.title_new_post)));
        rootView.findViewById(R.id.buttonNew).setOnClickListener(this);
    }

    /**
     * Ignores null messages and non-posts, but still calls updateView. A post whose id is already
     * known is replaced in place. A new post gets the sender's name and thumbnail from the contact
     * lookup, is prepended, and is indexed.
     */
    private void addOrUpdatePost(ChatMessage message) {
        if (message != null && message.isPost()) {
            if (postsById.containsKey(message.getMessageId())) {
                ChatMessage dbMessage = postsById.get(message.getMessageId());
                if (dbMessage != null && dbMessage.isPost()) {
                    // The adapter returns -1 for a message it does not hold, and the message is
                    // then appended to posts.
                    int index = (int) adapter.getItemIdOf(dbMessage);
                    if (index == -1) {
                        posts.add(message);
                    } else {
                        if (posts.size() > 0) {
                            posts.set(index - 1, message);
                        }
                    }
                }
            } else {
                Contact2 sender = Contact2.findByUserId(message.getSenderId());
                if (sender != null) {
                    message.setSenderName(sender.name);
                    message.setSenderThumbnail(sender.profileThumbUrl);
                }
                posts.add(0,message);
                postsById.put(message.getMessageId(), message);
            }
        }

        updateView();
    }



    private void updateMenuState() {
try
{boolean enabled = posts != null && !posts.isEmpty();
        if (emailMenuItem != null) {
            emailMenuItem.setEnabled(enabled);
        }
        if (clearMenuItem != null) {
            clearMenuItem.setEnabled(enabled);
        }
    }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Set up swipe-down-refresh on the post list
     *
     */
    private void setupRefresh() {
        // Any spinner left from a previous run is stopped before the listener is attached.
        stopRefreshing();
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
    }

    private void stopRefreshing() {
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
                // Swipe-to-refresh is enabled only while the first item is fully visible and the
                // list is scrolling toward the top, so a pull in mid-list does not trigger a
                // refresh.
                swipeRefresh.setEnabled(layoutManager.findFirstCompletelyVisibleItemPosition() == 0 && dy < 0);
            }
        });
    }

    /**
     * Called from onActivityCreated, which runs after onCreateView, so recyclerView already exists
     * here.
     */
    private void setupRecycler() {
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new PostNoteAdapter(getActivity(), true);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new PostNoteAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                ChatMessage message = adapter.getItem(position);
                UserCommunicationActivity.openMessage(getActivity(), message);
            }
        });

        setupScrollListener();
    }

    /**
     * With no posts, the adapter is cleared and given a single placeholder item of type 8 that
     * carries the contact. Otherwise the posts are indexed and shown. The empty card is hidden in
     * both branches, and the menu state is refreshed.
     */
    private void refreshList() {
        if (posts.isEmpty()) {
            emptyCard.setVisibility(View.GONE);
            ChatMessage message = new ChatMessage();
            message.messageType = 8;
            message.sendStatus = user;
            adapter.clear();
            adapter.addItem(message,0);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyCard.setVisibility(View.GONE);
            indexPosts();
            adapter.setItems(posts);
        }
        this.updateMenuState();
    }

    /**
     * Only adds ids that are missing; an entry already indexed, such as one put there by
     * addOrUpdatePost, is not overwritten.
     */
    private void indexPosts() {
        for (ChatMessage message : posts) {
            if (!postsById.containsKey(message.getMessageId())) {
                postsById.put(message.getMessageId(), message);
            }
        }
    }

    private void updateChatTarget() {
        if (hasUserToken()) {
            chatTarget = userToken;
        }
    }

    /**
     * Falls back in order: chat target, then userIdentifier, then the contact's phoneNumber field.
     * For example, a contact with no server name and an empty user id resolves to its phone
     * number.
     */
    private String resolveChatTarget() {
        String recipientId;
        if (!TextUtils.isEmpty(chatTarget)) {
            recipientId = chatTarget;
        } else {
            recipientId = userIdentifier;
        }

        if (TextUtils.isEmpty(recipientId)) {
            recipientId = user.phoneNumber;
        }

        return recipientId;
    }

    /**
     * Rereads up to loadedCount type-8 messages for the target; after three calls that is 30. The
     * result replaces the posts list.
     */
    private void loadNextPage() {
        loadedCount += 10;
        posts = UserCommunicationActivity.loadMessages(getActivity(), resolveChatTarget(), hasUserToken(), 8, loadedCount);
    }

    private void sortPosts() {
        // Orders newest first by descending sortDate; posts with equal dates keep their order
        // because Collections.sort is stable.
        Collections.sort(posts, new Comparator<ChatMessage>() {
            public int compareByDate(ChatMessage one, ChatMessage two) {
                if (one.sortDate > two.sortDate)
                    return -1;
                if (one.sortDate < two.sortDate)
                    return 1;
                return 0;
            }

            @Override
            public int compare(ChatMessage lhs, ChatMessage rhs) {
                return compareByDate(lhs, rhs);
            }
        });
    }

    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private boolean isLoading() {
        // A cancelled task counts as not loading, so a new load may start.
        return loadTask != null && !loadTask.isCancelled();
    }

    /**
     * Shows a toast and stops the spinner when offline. It does nothing while a load is already
     * running. The offset is the number of messages already stored locally for the target, and
     * mode 2 is used for server-name targets, mode 1 otherwise.
     */
    private void loadPosts() {
        if (!AppUtils.isNetworkAvailable(getAppContext())) {
            AppUtils.showToast(getAppContext(), getAppContext().getString(R.string.network_connection_unavailable));
            stopRefreshing();
            return;
        }

        if (isLoading()) {
            return;
        }
        int offset = ChatMessage.countMessages(getAppContext(), resolveChatTarget(), hasUserToken());
        loadTask = new MessagesLoadTask(getActivity(), offset, hasUserToken() ? 2 : 1, new ChatManager.ChatSessionListener() {
            @Override
            public void onError(ApiError error) {
                if (isVisible()) {
                    AppUtils.showToast(getAppContext(), R.string.err_occurred_msg);
                    stopRefreshing();
                    loadTask = null;
                }
            }

            @Override
            public void onMessagesLoaded(ArrayList<ChatMessage> loadedItems) {
                // Results that arrive after the fragment stops being visible are dropped here, and
                // loadTask is then not cleared on this path.
                if (!isVisible()) {
                    return;
                }
                if (loadedItems != null) {
                    // The local reread runs on the database queue, off the UI thread. Only
                    // refreshList and stopping the spinner are posted back to the UI thread. The
                    // activity check covers a fragment that was detached before the queue ran.
                    ChatManager.dbQueue.post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            loadNextPage();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshList();
                                    stopRefreshing();
                                }
                            });
                        }
                    });
                } else {
                    // A null list from the loader is treated as "no more posts".
                    AppUtils.showToast(getAppContext(), R.string.no_more_posts_to_load);
                    stopRefreshing();
                }
                loadTask = null;
            }

        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resolveChatTarget());
        } else {
            loadTask.execute(resolveChatTarget());
        }
    }

    @Override
    public void onPostUpdated(ChatMessage message) {
        onPostAdded(message);
        if(isVisible()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().invalidateOptionsMenu();
                }
            });
        }
    }

    public boolean hasUserToken() {
        return !TextUtils.isEmpty(userToken);
    }

    public void refreshIfEmpty() {
        // Loads and redraws only when the list is empty. The work is queued on the database queue
        // 80 ms later.
        if (posts == null || posts.isEmpty()) {
            ChatManager.dbQueue.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNextPage();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                        }
                    });
                }
            }, 80);
        }

    }

    @Override
    public void onPostAdded(final ChatMessage message) {
        if (isVisible()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addOrUpdatePost(message);
                    RecentChat.setUnreadCountForUser(getAppContext(), 0, chatTarget);
                }
            });
        }

    }

    /**
     * Without an adapter, or with zero or one post, the list is rebuilt through refreshList;
     * otherwise the posts are sorted newest first and handed to the adapter.
     */
    public void updateView() {
        if (!isVisible()) return;
        if (adapter == null || posts.isEmpty() || posts.size() == 1) {
            refreshList();
        } else {
            sortPosts();
            adapter.setItems(posts);
        }
        adapter.notifyItemInserted(0);
    }

    public void clearAllPosts() {
        // Deletes the target's type-8 messages from local storage. Only when that succeeds does it
        // recache the last message, empty the list, show the placeholder, and broadcast the
        // deletion.
        boolean deleted = ChatMessage.deleteMessagesByType(resolveChatTarget(), hasUserToken(), 8);
        if (deleted) {
            ChatMessage.getLastMessageAndCache(resolveChatTarget(), hasUserToken());
            posts.clear();
            refreshList();
            UserCommunicationActivity.broadcastAllDeleted(getActivity(), 8);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupRecycler();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonNew:
            case R.id.fabButtonNew:
                LogUtils.trackAction("PostFragment, onClick(), New post");
                AppUtils.openComposer(getActivity(), user, 1);
                return;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps posts, loadedCount and the target fields across
        // configuration changes.
        this.setRetainInstance(true);
        setHasOptionsMenu(true);
        readArguments(getArguments());
        // The receiver is registered on the application context, matching the unregister call in
        // onDestroy.
        getAppContext().registerReceiver(refreshReceiver, new IntentFilter("${applicationId}.POST_COMMENT_LIKE_ADDED"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The chat listener is registered each time the menu is built; onDestroy clears it by
        // registering null.
        ChatManager.getInstance(getAppContext()).registerChatListener(this);
        menu.clear();
        // The overflow submenu is always shown as an action. Its items are kept so updateMenuState
        // can enable or disable them later.
        SubMenu moreMenu = menu.addSubMenu(Menu.NONE, R.id.menu_overflow, 0, "More Option");
        moreMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        moreMenu.getItem().setIcon(R.drawable.ic_more_vert_white_24dp);
        moreMenu.clear();
        moreMenu.add(Menu.NONE, R.id.menu_clear_chat, 0, R.string.menu_clear_post);
        moreMenu.add(Menu.NONE, R.id.menu_email_chat, 0, R.string.menu_email_post);
        emailMenuItem = moreMenu.findItem(R.id.menu_email_chat);
        clearMenuItem = moreMenu.findItem(R.id.menu_clear_chat);
        updateMenuState();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_post_or_note_list, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        try {
            // Errors here, such as unregistering a receiver that is not registered, are printed so
            // that super.onDestroy still runs.
            ChatManager.getInstance(getAppContext()).registerChatListener(null);
            if (refreshReceiver != null) {
                getAppContext().unregisterReceiver(refreshReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.trackAction("PostFragment, onOptionsItemSelected(), " + AppUtils.describeMenuItem(item,true));
        switch (item.getItemId()) {
            case R.id.menu_clear_chat:
                ((UserCommunicationActivity) getActivity()).setCurrentFragment(this);
                ((UserCommunicationActivity) getActivity()).confirmClearChat(getActivity());
                return true;
            case R.id.menu_email_chat:
                ((UserCommunicationActivity) getActivity()).saveWithPermission(getActivity(), 8);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        // Cancelling the network load here means its callbacks no longer count as an active load
        // once the fragment resumes.
        cancelLoad();
        super.onPause();
    }
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        updateMenuState();
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRefresh() {
        ChatManager.dbQueue.post(new Runnable() {
            @Override
            public void run() {
                if (posts == null && posts.isEmpty()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadPosts();
                        }
                    });
                } else {
                    // Rereads the local store with one more page. If the number of posts then
                    // differs from loadedCount, for example 14 stored against 20 requested, more
                    // are fetched from the network; otherwise the spinner stops.
                    loadNextPage();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                            if (posts.size() != loadedCount) {
                                loadPosts();
                            } else {
                                stopRefreshing();
                            }
                        }
                    });
                }
            }
        });
    }
}
