/*
 * Lists chat messages that carry media, read from the chat message content provider and narrowed
 * by the user's organisation, an optional sender, target or group, and an optional file-type code.
 * onCreate reads the arguments into sender, target, isGroup, tabIndex and messageType, and
 * onCreateView binds the list, empty text and loading wheel. Each load has loadMedia build a SQL
 * selection, cancel the previous LoadItemsTask and start a new one. That task queries on a worker
 * thread, turns the rows into one group of de-duplicated, named messages and hands it to the
 * adapter on the UI thread. Search text filters the adapter, and tapping a row opens the message.
 */
package com.synomex.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.adapter.FileAdapter;
import com.synomex.adapter.MessageAdapter;
import com.synomex.database.DatabaseContract;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.model.Group;
import com.synomex.model.UserContact;
import com.synomex.scroll.OnScrollLoadListener;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileListFragment extends BaseSearchFragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    /**
     * Used as the fragment transaction tag in attachTo and as the prefix of tracked actions.
     */
    public static final String TAG = "u";
    private FileAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    private ProgressWheel loadingWheel;
    /**
     * -1 means no type filter, because loadMedia appends appendTypeFilter only for values above
     * -1.
     */
    private int messageType = -1;
    private int tabIndex;
    private String sender;
    private String target;
    private OnScrollLoadListener scrollListener;
    private boolean isGroup;
    /**
     * Holds the latest result so the UI-thread runnable in showResults can pass it to the adapter.
     */
    private ArrayList<Pair<String, List<ChatMessage>>> groups;
    /**
     * The newest load; loadMedia cancels it before starting the next, so only the last query
     * reaches the list.
     */
    private LoadItemsTask currentLoadTask;

    public FileListFragment() {
    }

    /**
     * Writes the keys that readArguments reads back in onCreate. No sender or message type is set,
     * so messageType stays -1, and for a non-group target readArguments fills the sender with the
     * current user.
     */
    public static FileListFragment newInstance(int tabIndex, String target, boolean isGroup) {
        FileListFragment fragment = new FileListFragment();
        Bundle args = new Bundle();
        args.putInt("extra_pager_tab_index", tabIndex);
        args.putString("extra_target", target);
        args.putBoolean("extra_is_group", isGroup);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * The fragment gets no arguments, so readArguments changes nothing: tabIndex 0, no sender or
     * target, no type filter, and loadMedia falls back to its default selection.
     */
    public static FileListFragment attachTo(Context context, boolean addToBackStack) {

        FileListFragment fragment = new FileListFragment();
        ChatUtils.replaceSupportFragment(TAG, R.id.container, fragment, context, addToBackStack);
        return fragment;
    }


    /**
     * Shows the localized "you" label for the current user's own messages, otherwise the contact
     * name looked up by sender id.
     */
    private String getSenderName(ChatMessage chatMessage) {

        if (AuthenticatedUser.getInstance().belongsToUser(chatMessage.getSenderId()))
            return getString(R.string.label_you);
        else
            return UserContact.getName(getAppContext(), chatMessage.getSenderId());
    }

    /**
     * Codes 1 and 2 match the type column directly, 11 to 16 match file-name endings, and 17
     * excludes types 1 and 2 and every ending used by the other codes. Any other code returns the
     * selection unchanged. Example: code 14 appends " AND fileName Like '%pdf'", so "report.pdf"
     * matches. Only the end of the name is tested, so "notes.docx" matches code 12 but not code
     * 11.
     */
    private String appendTypeFilter(String selection, int messageType) {
        StringBuilder selectionBuilder = new StringBuilder(selection);
        switch (messageType) {
            case 1:
            case 2:


                selectionBuilder.append(" AND ").append("type").append(" = ").append(messageType);

                break;

            case 12:

                selectionBuilder.append(" AND ").append("(").append("fileName").append(" Like '%doc'").append(" OR ").append("fileName").append(" Like '%docx' )");
                break;
            case 16:

                selectionBuilder.append(" AND ").append("(").append("fileName").append(" Like '%xls'").append(" OR ").append("fileName").append(" Like '%xlsx' )");
                break;
            case 11:

                selectionBuilder.append(" AND ").append("fileName").append(" Like '%txt'");
                break;

            case 13:

                selectionBuilder.append(" AND ").append("fileName").append(" Like '%csv'");
                break;

            case 14:

                selectionBuilder.append(" AND ").append("fileName").append(" Like '%pdf'");
                break;

            case 15:

                selectionBuilder.append(" AND ").append("fileName").append(" Like '%ppt'");
                break;

            case 17:

                selectionBuilder.append(" AND ").append("type").append(" != ").append(1);
                selectionBuilder.append(" AND ").append("type").append(" != ").append(2);

                //exclude main docs
                selectionBuilder.append(" AND ").append("(").append("fileName").append(" NOT Like '%txt'").append(" AND ")
                        .append("fileName").append(" NOT Like '%doc'").append(" AND " ).append("fileName").append(" NOT Like '%docx'").append(" AND " )
                        .append("fileName").append(" NOT Like '%xls'").append(" AND ").append("fileName").append(" NOT Like '%xlsx'").append(" AND ")
                        .append("fileName").append(" NOT Like '%csv'").append(" AND ").append("fileName").append(" NOT Like '%pdf'").append(" AND ")
                        .append("fileName").append(" NOT Like '%ppt')");
                break;
        }

        return  selectionBuilder.toString();
    }

    /**
     * Returns a single pair with an empty key that holds every message in row order. Input that is
     * null or empty gives an empty list. For a repeated message id only the first row is kept. If
     * an exception occurs, the exception is printed and whatever list had been built so far is
     * returned.
     */
    private ArrayList<Pair<String, List<ChatMessage>>> toGroupedItems(final Context context, final ArrayList<ContentValues> contentValues) {

        ArrayList<Pair<String, List<ChatMessage>>> groupMessages = null;

        final Map<String, ChatMessage> chatMessages = new HashMap<>();

        try {
            groupMessages = new ArrayList<>();

            final List<ChatMessage> messages = new ArrayList<ChatMessage>();


            if (contentValues != null) {

                if (contentValues.isEmpty())
                    return groupMessages;
                for (final ContentValues values : contentValues) {

                    final ChatMessage chatMessage = ChatMessage.fromContentValues(context, values);

                    // skip messages already added
                    if (chatMessage != null && !chatMessages.keySet().contains(chatMessage.getMessageId())) {

                        chatMessage.setSenderName(getSenderName(chatMessage));
                        chatMessage.setProfileThumbUrl(getTargetName(chatMessage));

                        messages.add(chatMessage);
                        chatMessages.put(chatMessage.getMessageId(), chatMessage);

                    }

                }

                groupMessages.add(new Pair<String, List<ChatMessage>>("", messages));
            }

        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return groupMessages;
    }


    /**
     * Runs on the LoadItemsTask worker thread. A null cursor or any exception yields an empty
     * list, and the finally block closes the cursor on every path.
     */
    private ArrayList<Pair<String, List<ChatMessage>>> queryItems(String selection, String[] selectionArgs, String order) {
        Cursor cursor = null;
        ArrayList<Pair<String, List<ChatMessage>>> groupMessages = null;
        try {
            groupMessages = new ArrayList<>();
            cursor = getAppContext().getContentResolver().query(DatabaseContract.ChatMessageTables.chatMessageUri, null, selection,
                    selectionArgs, order);

            if (cursor == null)
                return groupMessages;

            final ArrayList<ContentValues> chatMessageRecords = ChatUtils.cursorToValues(cursor, false);


            groupMessages = toGroupedItems(getAppContext(), chatMessageRecords);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return groupMessages;
    }

    /**
     * Checked for null so a load started before the views are bound does not throw here.
     */
    private void setLoading(boolean isLoading) {

        if (loadingWheel != null)
            loadingWheel.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }


    /**
     * A target type of 2 is named as a group, and any other type is named as a person: "you" for
     * the current user, otherwise the contact name.
     */
    private String getTargetName(ChatMessage chatMessage) {
        String targetName = "";

        if (chatMessage.getTargetType() == 2) {
            targetName = Group.getGroupName(getAppContext(), chatMessage.getTargetId());
        } else {
            if (AuthenticatedUser.getInstance().belongsToUser(chatMessage.getTargetId()))
                targetName = getString(R.string.label_you);
            else
                targetName = UserContact.getName(getAppContext(), chatMessage.getTargetId());
        }
        return targetName;
    }

    private void readArguments() {

        if (getArguments() != null) {


            // Keys that are absent keep the field defaults, so messageType stays -1 unless
            // "extra_messageType" is given.
            messageType = getArguments().containsKey("extra_messageType") ? getArguments().getInt("extra_messageType") : messageType;

            tabIndex = getArguments().containsKey("extra_pager_tab_index") ? getArguments().getInt("extra_pager_tab_index") : tabIndex;

            sender = getArguments().containsKey("extra_sender") ? getArguments().getString("extra_sender") : null;

            target = getArguments().containsKey("extra_target") ? getArguments().getString("extra_target") : null;

            isGroup = getArguments().containsKey("extra_is_group") ? getArguments().getBoolean("extra_is_group") : false;

            // A one-to-one chat with no explicit sender is seen from the current user's side, so
            // loadMedia takes its sender branch.
            if (target != null && sender == null && !isGroup )
                sender = AuthenticatedUser.getInstance().getUserId();

            if (tabIndex == 2) {
                sender = null;
                target = null;
                isGroup = false;
            }

        }

    }

    /**
     * Hides both the list and the empty text until showResults runs, so stale rows are not shown
     * while the query runs.
     */
    private void reload(int limit) {

        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        setLoading(true);
        loadMedia(limit);
    }

    private void setupAdapter() {

        adapter = new FileAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    public int getTabIndex() {
        return tabIndex;
    }

    /**
     * Every filter change restarts at limit 20, which discards any rows added by scrolling.
     */
    public void setMessageType(final int messageType) {
        this.messageType = messageType;
        reload(20);
    }

    public void setFilter(String sender, String target, boolean isGroup) {
        this.sender = sender;
        this.target = target;
        this.isGroup = isGroup;
        reload(20);
    }

    /**
     * The default selection covers media in the user's organisation that the user sent, that were
     * sent to the user with chatMessageType 1, or that have chatMessageType 2. Filters replace it:
     * a group sender and target give that sender's messages to the target. A non-group target
     * equal to the current user gives type-1 messages from the sender to the user. Any other
     * non-group target gives type-1 messages in either direction, and no target gives all of the
     * sender's messages. With no sender, tab 2 gives the user's own sent media and a group target
     * gives everything sent to the group.
     */
    private void loadMedia(int limit) {

        try {

            String selection = "";
            String[] selectionArgs = null;
            String order = null;
            AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();

            // LIMIT rides inside the sort-order string, so limit 20 becomes "creationDate Desc
            // LIMIT 20" and the newest rows are kept.
            order = "creationDate" + " Desc LIMIT " + limit;
            selection = "ChatMessage.orgID" + " =? AND " + "mediaId" + " IS NOT NULL" + " AND ("
                    + "sender" + " =? OR (" + "target" + " =? AND " + "chatMessageType" + " = " + 1 + ") OR "
                    + "chatMessageType" + " = " + 2 + ")";

            selectionArgs = new String[]{AppUtils.emptyIfNull(authenticatedUser.getOrgId()).toString(), authenticatedUser.getUserId(), authenticatedUser.getUserId()};


            if (this.sender != null) {

                if (this.isGroup) {

                    if (!TextUtils.isEmpty(this.target)) {

                        selection = "ChatMessage.orgID" + " =? AND " + "mediaId" + " IS NOT NULL" + " AND "
                                + "sender" + " =? AND " + "target" + " =?";

                        selectionArgs = new String[]{authenticatedUser.getOrgId(), this.sender, this.target};

                    }

                } else {

                    if (!TextUtils.isEmpty(this.target)) {

                        //My Messages
                        if (AuthenticatedUser.getInstance().belongsToUser(this.target)) {

                            selection = "ChatMessage.orgID" + " =? AND " + "mediaId" + " IS NOT NULL" + " AND "
                                    + "sender" + " =? AND " + "target" + " =? AND " + "chatMessageType" + " = " + 1;

                            selectionArgs = new String[]{authenticatedUser.getOrgId(), this.sender, this.target};
                        } else {

                            selection = "ChatMessage.orgID" + " =? AND " + "mediaId" + " IS NOT NULL" + " AND (("
                                    + "sender" + " =? AND " + "target" + " =?) OR (" + "sender" + " =? AND " + "target" + " =?)) AND "  + "chatMessageType" + " = " + 1;

                            // Arguments are sender, target, target, sender to fill both directions
                            // of the OR in that order.
                            selectionArgs = new String[]{authenticatedUser.getOrgId(), this.sender, this.target, this.target, this.sender};
                        }
                    } else {
                        selection = "ChatMessage.orgID" + " =? AND " + "mediaId" + " IS NOT NULL" + " AND "
                                + "sender" + " =?";

                        selectionArgs = new String[]{authenticatedUser.getOrgId(), this.sender};
                    }

                }
            } else {

                if (tabIndex == 2) {
                    selection = "ChatMessage.orgID" + " =? AND " + "mediaId" + " IS NOT NULL" + " AND "
                            + "sender" + " =?";

                    selectionArgs = new String[]{authenticatedUser.getOrgId(), authenticatedUser.getUserId()};

                } else if (this.isGroup && !TextUtils.isEmpty(this.target)) {
                    selection = "ChatMessage.orgID" + " =? AND " + "mediaId" + " IS NOT NULL" + " AND "
                            + "target" + " =?";

                    selectionArgs = new String[]{authenticatedUser.getOrgId(), this.target};

                }
            }


            if (messageType > -1)
                selection = appendTypeFilter(selection, messageType);

            // cancel(false) does not interrupt the running query, but a cancelled AsyncTask skips
            // onPostExecute, so its rows are never shown.
            if (currentLoadTask != null)
                currentLoadTask.cancel(false);
            LoadItemsTask loadItemsTask = new LoadItemsTask();
            currentLoadTask = loadItemsTask;

            // The thread pool lets loads run in parallel, so any earlier load is cancelled and only
            // the latest load's results are shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                loadItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selection, selectionArgs, order);
            } else
                loadItemsTask.execute(selection, selectionArgs, order);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Each scroll load re-queries from the start with a larger LIMIT rather than fetching a page:
     * page is the number of rows already listed, so 20 rows give LIMIT 40. setSelection runs right
     * away, before the new rows arrive.
     */
    private void setupScrollListener() {

        scrollListener = new OnScrollLoadListener() {
            @Override
            public void onScrollLoad(int page) {

                final int limit = (20 + page);

                loadMedia(limit);

                listView.setSelection(listView.getFirstVisiblePosition());
            }
        };
        listView.setOnScrollListener(scrollListener);
    }

    /**
     * Must run before any reload, since reload and showResults use listView and emptyView without
     * null checks.
     */
    public void bindViews(View view) {

        listView = (ListView) view.findViewById(R.id.fileListView);
        emptyView = (TextView) view.findViewById(R.id.txtEmpty);
        loadingWheel = (ProgressWheel) view.findViewById(R.id.loading_wheel);
        listView.setOnItemClickListener(this);
        setupScrollListener();
    }

    /**
     * The load starts before setupAdapter, but its result arrives through onPostExecute, which is
     * posted to the main thread after this method returns, so the adapter exists by then.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setMessageType(messageType);
        setupAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields and running task across activity recreation, and
        // onCreate, with readArguments, runs only once for it.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        readArguments();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.file_layout, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Items are taken from the adapter the list is using, so positions follow any search
        // filtering.
        ChatMessage chatMessage = (ChatMessage) parent.getAdapter().getItem(position);
        if (chatMessage != null) {
            MessageAdapter.openMessage(getActivity(), chatMessage);
            LogUtils.trackAction(TAG + " , onItemClick(), " + chatMessage.getMessageId());
        }
    }

    /**
     * A null query is reported as not handled, and any other text is filtered by the adapter's own
     * Filter.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        if (newText == null)
            return false;
        adapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning false leaves the submit action to the SearchView's default handling.
        return false;
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    /**
     * Only tab 1 builds a named message. With no sender, or a contact sender, it names the group
     * or contact target. With another sender it names that sender and, if present, the target,
     * either as a contact or as a group. Every other tab uses the generic "no file" text.
     */
    private String getEmptyMessage() {
        String emptyMsg = "";
        if (tabIndex == 1) {

            if (TextUtils.isEmpty(sender) || AppUtils.isContactId(sender)) {
                emptyMsg = String.format(getString(R.string.label_no_file_with_xx),
                        this.isGroup ? Group.getGroupName(getActivity(), this.target) : UserContact.getName(getActivity(), this.target));
            } else {
                if (!TextUtils.isEmpty(this.target)) {

                    emptyMsg = String.format(getString(R.string.label_no_file_from_xx_with_xx),
                            UserContact.getName(getActivity(), this.sender), AppUtils.isContactId(this.target) ? UserContact
                                    .getName(getActivity(), this.target) : Group.getGroupName(getActivity(), this.target));
                } else {
                    emptyMsg = String.format(getString(R.string.label_no_file_with_xx), UserContact.getName(getActivity(), this.sender));
                }

            }

        } else
            emptyMsg = getString(R.string.label_you_have_no_file);

        return emptyMsg;
    }

    /**
     * Raw AsyncTask whose params are, in order, the selection string, the selection argument array
     * and the sort order.
     */
    public class LoadItemsTask extends AsyncTask {

        protected ArrayList<Pair<String, List<ChatMessage>>> runQuery(Object... params) {

            final String selection = (String) params[0];
            final String[] args = (String[]) params[1];
            final String order = (String) params[2];
            return queryItems(selection, args, order);
        }

        protected void showResults(ArrayList<Pair<String, List<ChatMessage>>> groupedItems) {

            super.onPostExecute(groupedItems);
            // Results are dropped while the fragment is not visible, which leaves the loading
            // wheel and the hidden list as they were.
            if (isVisible()) {
                setLoading(false);
                listView.setVisibility(View.VISIBLE);
                groups = groupedItems;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (groups != null)
                            adapter.setData(groups);

                        // The empty text is attached only when the adapter has no rows after the
                        // update, so it reflects the current filter.
                        if (adapter.isEmpty()) {

                            emptyView.setText(getEmptyMessage());
                            listView.setEmptyView(emptyView);
                        }
                    }
                });

            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runQuery(params);
        }

        @Override
        protected void onPostExecute(Object groupedItems) {
            showResults((ArrayList<Pair<String, List<ChatMessage>>>) groupedItems);
        }
    }


}
