package com.synomex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alphabiov3.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.synomex.ForwardActionActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.adapter.MessageAdapter2;
import com.synomex.broadcastreceiver.PresenceStatusReceiver;
import com.synomex.image.MediaUploadManager2;
import com.synomex.image.MessagesLoadTask;
import com.synomex.model.ApiError;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.model.RecentChat;
import com.synomex.model.TypingStatus;
import com.synomex.request.UserLastSeenRequest;
import com.synomex.service.AudioRecorder;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupService;
import com.synomex.twiliovideo.VideoSessionActivity;
import com.synomex.twiliovideo.params.CallParams;
import com.synomex.utils.AppUtils;
import com.synomex.utils.AttachmentFile;
import com.synomex.utils.CameraManager;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;
import com.synomex.widgets.MentionsPanelView;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The conversation with one contact or group, the chat tab of UserCommunicationActivity. It shows
 * the stored messages in MessageAdapter2, fetches older pages from the server on a pull down
 * (MessagesLoadTask), marks what it shows as read and sends the receipts, shows who is typing or
 * when the contact was last seen, and sends through ChatManager what the composer holds: text
 * with @mentions (in groups), a reply to a message, a photo, video or file, or a recorded voice
 * note (uploaded by MediaUploadManager2).
 * startCall starts a voice or video call with a contact.
 */
public class ChatMessageFragment2 extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, MessageAdapter2.MessageSelectionListener, MentionsPanelView.OnTapListener,
        UserLastSeenRequest.LastSeenListener {

    public static final String TAG = ChatMessageFragment2.class.getSimpleName();

    /**
     * Stored messages are shown in a window of the newest ones; each pull down widens it by a page.
     */
    private static final int PAGE_SIZE = 30;
    private static final int REQUEST_CAPTURE_PHOTO = 101;
    private static final int REQUEST_CAPTURE_VIDEO = 102;
    // CameraManager's own request codes for the gallery and for any file.
    private static final int REQUEST_PICK_MEDIA = 103;
    private static final int REQUEST_PICK_FILE = 107;

    private Contact2 user;
    private String targetId;
    private boolean isGroup;
    private long scrollToDate;
    private String highlightId;
    private int loadedCount = PAGE_SIZE;
    private final ArrayList<ChatMessage> messages = new ArrayList<>();
    private AsyncTask<String, ?, ?> loadTask;
    private ChatMessage replyTo;
    /**
     * Display name to user id of the members picked from the mentions panel.
     */
    private final HashMap<String, String> mentioned = new HashMap<>();
    private String recordingName;
    private CameraManager cameraManager;
    private final SparseBooleanArray selected = new SparseBooleanArray();

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MessageAdapter2 adapter;
    private SwipeRefreshLayout swipeRefresh;
    private EditText messageInput;
    private ImageButton recordButton;
    private MentionsPanelView mentionsPanel;
    private View replyLayout;
    private TextView replyNameText;
    private TextView replyContentText;
    private TextView statusText;

    /**
     * New, changed and synced messages are stored by ChatManager first; the window is read again.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    private PresenceStatusReceiver presenceReceiver = new PresenceStatusReceiver(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The contact's online status came with their last seen, which ChatManager stored.
            Contact2 stored = msg.what == PresenceStatusReceiver.SHOW_ONLINE_STATUS
                    && targetId.equals(msg.getData().getString("targetId")) ? Contact2.findByUserId(targetId) : null;
            if (stored != null) {
                user.setLastSeen(stored.getLastSeen());
            }
            showPresence();
        }
    });

    public static ChatMessageFragment2 newInstance(Bundle args) {
        ChatMessageFragment2 fragment = new ChatMessageFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Calls a contact: VideoSessionActivity rings the callee, with video or with voice only.
     */
    public static void startCall(FragmentActivity activity, Contact2 contact, boolean isVideo) {
        if (activity == null || contact == null) {
            return;
        }
        if (!AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showToast(activity, R.string.network_connection_unavailable);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_call_params", new CallParams(contact.getUserId(), isVideo, false));
        bundle.putParcelable("extra_user_details", contact);
        VideoSessionActivity.startSession(activity, bundle);
    }

    /**
     * The positive answer of the clear-chat confirmation: deletes every stored message of this
     * chat and empties the list.
     */
    public void onDialogClick() {
        ChatMessage.deleteSelectedUsersChatHistory(getAppContext(), targetId, isGroup);
        messages.clear();
        adapter.notifyDataSetChanged();
        UserCommunicationActivity.broadcastAllDeleted(getActivity(), 0);
    }

    /**
     * A group is a Contact2 whose serverName is the group id.
     */
    private void readArguments(Bundle args) {
        user = args.getParcelable("extra_user_details");
        isGroup = user.hasServerName();
        targetId = isGroup ? user.getServerName() : user.getUserId();
        scrollToDate = args.getLong("extra_sort_date");
        highlightId = args.getString("extra_messageId");
        loadedCount = Math.max(PAGE_SIZE, args.getInt("extra_unread_msg_count") + 1);
    }

    private void bindViews(View root) {
        recyclerView = (RecyclerView) root.findViewById(R.id.chat_recycler_view);
        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh);
        messageInput = (EditText) root.findViewById(R.id.message_edit_text);
        recordButton = (ImageButton) root.findViewById(R.id.record_button);
        mentionsPanel = (MentionsPanelView) root.findViewById(R.id.mentions_panel);
        replyLayout = root.findViewById(R.id.reply_layout);
        replyNameText = (TextView) root.findViewById(R.id.reply_name_text);
        replyContentText = (TextView) root.findViewById(R.id.reply_content_text);
        statusText = (TextView) root.findViewById(R.id.chat_status_text);

        ImageButton sendButton = (ImageButton) root.findViewById(R.id.send_button);
        ImageButton attachButton = (ImageButton) root.findViewById(R.id.attach_button);
        ImageButton replyCloseButton = (ImageButton) root.findViewById(R.id.reply_close_button);
        sendButton.setImageResource(R.drawable.ic_send_white_24dp);
        attachButton.setImageResource(R.drawable.ic_chat_file);
        recordButton.setImageResource(R.drawable.ic_mic_white_24dp);
        replyCloseButton.setImageResource(R.drawable.ic_clear_black_24dp);
        sendButton.setOnClickListener(this);
        attachButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        replyCloseButton.setOnClickListener(this);

        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter2(getActivity(), messages);
        adapter.setSelectionListener(this);
        adapter.setHighlightedId(highlightId);
        if (getArguments().containsKey("extra_search_query")) {
            adapter.setFilterQuery(getArguments().getString("extra_search_query"));
        }
        recyclerView.setAdapter(adapter);

        messageInput.addTextChangedListener(typingWatcher);
        if (isGroup) {
            mentionsPanel.setOnTapListner(this);
            mentionsPanel.setUsers(targetId);
            messageInput.addTextChangedListener(mentionWatcher);
        }
    }

    /**
     * Reads the window of stored messages off the main thread and shows it.
     */
    private void reload() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ChatManager.dbQueue.post(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ChatMessage> stored = new ArrayList<>(ChatMessage.getConversation(activity, targetId, isGroup, loadedCount));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessages(stored);
                    }
                });
            }
        });
    }

    /**
     * A message date handed in (a search hit, a mention) widens the window until it is in it, and
     * the list then scrolls there; otherwise the list stays at the newest message.
     */
    private void showMessages(ArrayList<ChatMessage> stored) {
        if (!isAdded() || stored == null) {
            return;
        }
        boolean atEnd = messages.isEmpty() || layoutManager.findLastVisibleItemPosition() >= messages.size() - 1;
        messages.clear();
        messages.addAll(stored);
        adapter.notifyDataSetChanged();
        sendReadReceipts(stored);

        if (scrollToDate > 0) {
            if (!messages.isEmpty() && messages.get(0).getSortDate() > scrollToDate && messages.size() == loadedCount) {
                loadedCount += PAGE_SIZE;
                reload();
                return;
            }
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getSortDate() >= scrollToDate) {
                    layoutManager.scrollToPositionWithOffset(i, 0);
                    break;
                }
            }
            scrollToDate = 0;
        } else if (atEnd && !messages.isEmpty()) {
            recyclerView.scrollToPosition(messages.size() - 1);
        }
    }

    /**
     * What others sent and this screen shows is read now: the dates are stored and the receipts
     * sent to the senders.
     */
    private void sendReadReceipts(List<ChatMessage> shown) {
        ArrayList<ChatMessage> read = new ArrayList<>();
        for (ChatMessage message : shown) {
            if (message.readDate == 0 && !ChatUtils.isCurrentUser(message.getSenderId())) {
                message.readDate = ChatUtils.now();
                read.add(message);
            }
        }
        RecentChat.setUnreadCountForUser(getAppContext(), 0, targetId);
        if (!read.isEmpty()) {
            storeAndReport(read);
        }
    }

    /**
     * Stores the changed dates (read, deleted) of the messages; ChatManager then sends every
     * pending status update to the other side.
     */
    private void storeAndReport(final List<ChatMessage> changed) {
        final Context context = getAppContext();
        ChatManager.dbQueue.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (ChatMessage message : changed) {
                        message.update(context);
                    }
                    ChatManager.getInstance(context).syncAllReadStatus();
                } catch (Exception e) {
                    LogUtils.logThrowable(TAG, e);
                }
            }
        });
    }

    private void showPresence() {
        if (statusText == null) {
            return;
        }
        String status = null;
        if (TypingStatus.isTyping(targetId)) {
            status = TypingStatus.getTypingLabel(targetId);
        } else if (!isGroup) {
            status = TypingStatus.isOnline(targetId) ? getString(R.string.online) : user.getLastSeenText(getAppContext());
        }
        statusText.setText(status);
        statusText.setVisibility(TextUtils.isEmpty(status) ? View.GONE : View.VISIBLE);
    }

    /**
     * The contact's last-seen time as the server has it now; shown while the contact is offline.
     */
    @Override
    public void onLastSeen(String userId, String lastSeen) {
        user.setLastSeen(lastSeen);
        if (statusText != null) {
            statusText.post(new Runnable() {
                @Override
                public void run() {
                    showPresence();
                }
            });
        }
    }

    private void stopRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Older messages than the store holds come from the server (gcmV6), written to the store by
     * MessagesLoadTask; the window then widens over them.
     */
    private void fetchOlderMessages() {
        if (!AppUtils.isNetworkAvailable(getAppContext())) {
            AppUtils.showToast(getAppContext(), R.string.network_connection_unavailable);
            stopRefreshing();
            return;
        }
        if (loadTask != null) {
            return;
        }
        int offset = ChatMessage.countMessages(getAppContext(), targetId, isGroup);
        loadTask = new MessagesLoadTask(getActivity(), offset, isGroup ? 2 : 1, new ChatManager.ChatSessionListener() {
            @Override
            public void onError(ApiError error) {
                loadTask = null;
                if (isAdded()) {
                    AppUtils.showToast(getAppContext(), R.string.err_occurred_msg);
                    stopRefreshing();
                }
            }

            @Override
            public void onMessagesLoaded(ArrayList<ChatMessage> loaded) {
                loadTask = null;
                if (!isAdded()) {
                    return;
                }
                stopRefreshing();
                if (loaded == null) {
                    AppUtils.showToast(getAppContext(), R.string.no_more_messages_to_load);
                } else {
                    reload();
                }
            }
        });
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targetId);
    }

    @Override
    public void onRefresh() {
        final Activity activity = getActivity();
        final int shown = messages.size();
        loadedCount += PAGE_SIZE;
        ChatManager.dbQueue.post(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ChatMessage> stored = new ArrayList<>(ChatMessage.getConversation(activity, targetId, isGroup, loadedCount));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A window that did not grow means the store has nothing older.
                        if (stored == null || stored.size() <= shown) {
                            fetchOlderMessages();
                        } else {
                            showMessages(stored);
                            layoutManager.scrollToPositionWithOffset(stored.size() - shown, 0);
                            stopRefreshing();
                        }
                    }
                });
            }
        });
    }

    private void addOutgoing(ChatMessage message) {
        messages.add(message);
        adapter.notifyItemInserted(messages.size() - 1);
        recyclerView.scrollToPosition(messages.size() - 1);
    }

    /**
     * A reply is content type 12 with the id of the message it answers; mentions are the ids of
     * the picked members whose "@name" is still in the text.
     */
    private void sendText() {
        String text = messageInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        ChatManager chatManager = ChatManager.getInstance(getAppContext());
        ChatMessage message = chatManager.createMessage(text, targetId, replyTo != null ? 12 : 0, isGroup);
        if (message == null) {
            return;
        }
        if (replyTo != null) {
            message.setReplyMessageId(replyTo.getMessageId());
        }
        JSONArray mentionIds = new JSONArray();
        for (Map.Entry<String, String> entry : mentioned.entrySet()) {
            if (text.contains("@" + entry.getKey())) {
                mentionIds.put(entry.getValue());
            }
        }
        if (mentionIds.length() > 0) {
            message.mentions = mentionIds.toString();
        }
        chatManager.queueMessage(message);
        messageInput.setText("");
        mentioned.clear();
        setReplyTo(null);
        addOutgoing(message);
    }

    /**
     * The file is copied into the app's media folder first; its upload then runs, and the message
     * goes out with the media id once the upload is done.
     */
    private void sendAttachment(Uri uri) {
        try {
            AttachmentFile attachment = new AttachmentFile(getActivity(), uri);
            final ChatMessage message = ChatMessage.createOutgoingMessage(getActivity(), attachment, attachment.getFile().getName(), targetId, isGroup);
            attachment.setMessage(message);
            attachment.setListener(new AttachmentFile.CopyListener() {
                @Override
                public void onCopyFinished(boolean status) {
                    if (!status) {
                        return;
                    }
                    MediaUploadManager2 upload = MediaUploadManager2.obtain(message);
                    if (upload != null) {
                        upload.startOrQueue();
                    }
                }
            });
            attachment.startCopy();
            addOutgoing(message);
        } catch (Exception e) {
            LogUtils.logThrowable(TAG, e);
            AppUtils.showToast(getAppContext(), R.string.err_occurred_msg);
        }
    }

    private void showAttachOptions() {
        String[] options = new String[]{getString(R.string.take_from_camera), getString(R.string.label_record_video),
                getString(R.string.select_from_gallery), getString(R.string.label_attach_file)};
        new AlertDialog.Builder(getActivity()).setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        cameraManager.captureImage(1, REQUEST_CAPTURE_PHOTO);
                        break;
                    case 1:
                        cameraManager.captureVideo(2, REQUEST_CAPTURE_VIDEO);
                        break;
                    case 2:
                        cameraManager.pickImageOrVideo();
                        break;
                    case 3:
                        cameraManager.pickAnyFile();
                        break;
                }
            }
        }).show();
    }

    /**
     * The first tap starts a voice note (once the microphone may be used), the second stops it
     * and sends it.
     */
    private void toggleRecording() {
        if (recordingName != null) {
            AudioRecorder.getInstance().stopRecording();
            recordButton.setSelected(false);
            recordingName = null;
            sendAttachment(Uri.fromFile(AudioRecorder.getInstance().getFile()));
            return;
        }
        new TedPermission(getActivity()).setPermissionListener(new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                recordingName = "PTT-" + ChatUtils.now() + ".m4a";
                AudioRecorder.getInstance().startRecording(recordingName);
                recordButton.setSelected(true);
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                AppUtils.showToast(getAppContext(), R.string.msg_record_permission_denied);
            }
        }).setPermissions("android.permission.RECORD_AUDIO").check();
    }

    private void setReplyTo(ChatMessage message) {
        replyTo = message;
        replyLayout.setVisibility(message == null ? View.GONE : View.VISIBLE);
        if (message != null) {
            Contact2 sender = Contact2.findByUserId(message.getSenderId());
            replyNameText.setText(ChatUtils.isCurrentUser(message.getSenderId()) ? getString(R.string.label_you)
                    : sender != null ? sender.getName() : "");
            replyContentText.setText(message.isText() || message.isReply()
                    ? AppUtils.fromHtml(message.getContent().getText()) : ChatMessage.getTypeLabel(message.getMessageType()));
            messageInput.requestFocus();
        }
    }

    /**
     * The other side sees this user typing while the composer holds text.
     */
    private final TextWatcher typingWatcher = new TextWatcher() {
        private boolean typing;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (typing != s.length() > 0) {
                typing = s.length() > 0;
                ChatManager.getInstance(getAppContext()).sendTypingStatus(targetId, isGroup, typing);
            }
        }
    };

    /**
     * While the word at the cursor starts with "@", the members matching the rest of it are offered.
     */
    private final TextWatcher mentionWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String query = mentionQuery();
            mentionsPanel.setPanelShown(query != null);
            mentionsPanel.applyFilter(query);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * The text after the "@" that starts the word at the cursor, or null outside such a word.
     */
    private String mentionQuery() {
        int cursor = messageInput.getSelectionStart();
        String text = messageInput.getText().toString();
        if (cursor < 0 || cursor > text.length()) {
            return null;
        }
        int at = text.lastIndexOf('@', cursor - 1);
        if (at < 0 || (at > 0 && !Character.isWhitespace(text.charAt(at - 1)))) {
            return null;
        }
        String query = text.substring(at + 1, cursor);
        return query.contains(" ") ? null : query;
    }

    @Override
    public void onTap(Contact2 contact) {
        String query = mentionQuery();
        if (contact == null || query == null) {
            return;
        }
        int cursor = messageInput.getSelectionStart();
        int start = cursor - query.length() - 1;
        messageInput.getText().replace(start, cursor, "@" + contact.getName() + " ");
        mentioned.put(contact.getName(), contact.getUserId());
        mentionsPanel.setPanelShown(false);
    }

    private ArrayList<ChatMessage> selectedMessages() {
        ArrayList<ChatMessage> result = new ArrayList<>();
        for (int i = 0; i < selected.size(); i++) {
            if (selected.valueAt(i) && selected.keyAt(i) < messages.size()) {
                result.add(messages.get(selected.keyAt(i)));
            }
        }
        return result;
    }

    private String joinTexts(List<ChatMessage> chosen) {
        StringBuilder text = new StringBuilder();
        for (ChatMessage message : chosen) {
            if (message.getContent() != null && message.getContent().getText() != null) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(AppUtils.fromHtml(message.getContent().getText()));
            }
        }
        return text.toString();
    }

    /**
     * A message deleted here is deleted for everyone: its delete date goes to the other side with
     * the status updates.
     */
    private void deleteMessages(List<ChatMessage> chosen) {
        for (ChatMessage message : chosen) {
            message.setMessageDeleted(true);
            adapter.removeMessage(message);
        }
        storeAndReport(chosen);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.context_menu, menu);
        menu.findItem(R.id.menu_item_send_via_email).setVisible(false);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        menu.findItem(R.id.action_reaction).setVisible(selectedMessages().size() == 1);
        menu.findItem(R.id.action_reply).setVisible(selectedMessages().size() == 1);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        ArrayList<ChatMessage> chosen = selectedMessages();
        LogUtils.trackAction(TAG + ", onActionItemClicked(), " + AppUtils.describeMenuItem(item, true));
        switch (item.getItemId()) {
            case R.id.action_copy:
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("label", joinTexts(chosen)));
                AppUtils.showToast(getAppContext(), R.string.copy_to_clipboard);
                break;
            case R.id.action_forward:
                ArrayList<Integer> rowIds = new ArrayList<>();
                for (ChatMessage message : chosen) {
                    rowIds.add((int) message.getRowId());
                }
                Intent intent = new Intent(getActivity(), ForwardActionActivity.class);
                intent.putIntegerArrayListExtra("extra_forward_msg_id", rowIds);
                startActivity(intent);
                break;
            case R.id.action_delete:
                deleteMessages(chosen);
                break;
            case R.id.action_reply:
                onReplyClicked(chosen.get(0), selected.keyAt(0));
                break;
            case R.id.action_reaction:
                int position = selected.keyAt(selected.indexOfValue(true));
                ChatManager.getInstance(getAppContext()).showLikeReactions(layoutManager.findViewByPosition(position), chosen.get(0));
                break;
            case R.id.menu_item_share:
                ArrayList<Uri> files = new ArrayList<>();
                for (ChatMessage message : chosen) {
                    if (message.getAttachment() != null && !TextUtils.isEmpty(message.getAttachment().getLocalPath())) {
                        files.add(FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(message.getAttachment().getLocalPath())));
                    }
                }
                if (files.isEmpty()) {
                    com.synomex.utils.ShareUtils.shareTextToApps(getActivity(), joinTexts(chosen), false);
                } else {
                    com.synomex.utils.ShareUtils.shareFiles(getActivity(), files);
                }
                break;
            default:
                return false;
        }
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        selected.clear();
        adapter.setSelectionMode(false);
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSelectionChanged(ActionMode actionMode, int position, long id, boolean isSelected) {
        if (isSelected) {
            selected.put(position, true);
        } else {
            selected.delete(position);
        }
        if (selected.size() == 0) {
            actionMode.finish();
            return;
        }
        actionMode.setTitle(String.valueOf(selected.size()));
        actionMode.invalidate();
    }

    @Override
    public void onReplyClicked(ChatMessage message, int position) {
        setReplyTo(message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CAPTURE_PHOTO:
                sendAttachment(cameraManager.getPhotoUri());
                break;
            case REQUEST_CAPTURE_VIDEO:
            case REQUEST_PICK_MEDIA:
            case REQUEST_PICK_FILE:
                if (data != null && data.getData() != null) {
                    sendAttachment(data.getData());
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_button:
                LogUtils.trackAction(TAG + ", onClick(), Send");
                sendText();
                break;
            case R.id.attach_button:
                LogUtils.trackAction(TAG + ", onClick(), Attach");
                showAttachOptions();
                break;
            case R.id.record_button:
                LogUtils.trackAction(TAG + ", onClick(), Record");
                toggleRecording();
                break;
            case R.id.reply_close_button:
                setReplyTo(null);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments(getArguments());
        cameraManager = new CameraManager(this);
        IntentFilter chatFilter = new IntentFilter("${applicationId}.ACTION_NEW_CHAT_MESSAGE");
        chatFilter.addAction("${applicationId}.ACTION_UPDATE_MESSAGE_STATUS");
        chatFilter.addAction("${applicationId}.POST_COMMENT_LIKE_ADDED");
        getActivity().registerReceiver(chatReceiver, chatFilter);
        IntentFilter presenceFilter = new IntentFilter("${applicationId}.ACTION_SHOW_TYPING_STATUS");
        presenceFilter.addAction("${applicationId}.ACTION_SHOW_ONLINE_STATUS");
        getActivity().registerReceiver(presenceReceiver, presenceFilter);
        if (isGroup) {
            GroupService.getInstance().requestActivityMessages(targetId);
        } else {
            new UserLastSeenRequest(getAppContext(), targetId, this).execute();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        if (!isGroup) {
            MenuItem voiceCall = menu.add(Menu.NONE, R.id.menu_voice_call, 0, R.string.label_voice_call);
            voiceCall.setIcon(R.drawable.ic_mic_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            MenuItem videoCall = menu.add(Menu.NONE, R.id.menu_video_call, 0, R.string.label_video_call);
            videoCall.setIcon(R.drawable.ic_videocam_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        menu.add(Menu.NONE, R.id.menu_clear_chat, 0, R.string.menu_clear_chat);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_chat_message, container, false);
        bindViews(root);
        reload();
        showPresence();
        return root;
    }

    @Override
    public void onDestroy() {
        try {
            getActivity().unregisterReceiver(chatReceiver);
            getActivity().unregisterReceiver(presenceReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (recordingName != null) {
            AudioRecorder.getInstance().stopRecording();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.trackAction(TAG + ", onOptionsItemSelected(), " + AppUtils.describeMenuItem(item, true));
        switch (item.getItemId()) {
            case R.id.menu_voice_call:
                startCall((FragmentActivity) getActivity(), user, false);
                return true;
            case R.id.menu_video_call:
                startCall((FragmentActivity) getActivity(), user, true);
                return true;
            case R.id.menu_clear_chat:
                ((UserCommunicationActivity) getActivity()).setCurrentFragment(this);
                ((UserCommunicationActivity) getActivity()).confirmClearChat(getActivity());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
