package com.synomex.service;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.synomex.App;
import com.synomex.database.DatabaseContract;
import com.synomex.fragments.ReactionDialogFragment;
import com.synomex.image.LooperThread;
import com.synomex.integration.CommentStore;
import com.synomex.integration.ReactionStore;
import com.synomex.messaging.PushRegistrar;
import com.synomex.model.ActivityMessage;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact;
import com.synomex.model.Contact2;
import com.synomex.model.Conversation;
import com.synomex.model.Group;
import com.synomex.model.GroupMember;
import com.synomex.model.MessageFile;
import com.synomex.model.RecentChat;
import com.synomex.model.TypingStatus;
import com.synomex.model.UserContact;
import com.synomex.model.integration.ReactionGroup;
import com.synomex.model.integration.SyncRecord;
import com.synomex.request.ClientEvent;
import com.synomex.request.MessageLikesEvent;
import com.synomex.request.MessageStatusUpdateClientEvent;
import com.synomex.request.PostCommentClientEvent;
import com.synomex.request.SendNewMessageEvent;
import com.synomex.scroll.ResponseListener;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ShareUtils;

import io.socket.client.Ack;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat engine, owned by SynomexService: it builds, queues and sends chat messages, applies
 * the server's replies, stores the messages and changes that arrive on the socket and tells the
 * screens. The static queues are the background threads the request classes run their work on.
 */
public class ChatManager extends ApiService {

    private static final String TAG = "ChatManager";

    public static final LooperThread requestQueue = new LooperThread("requestQueue");
    public static final LooperThread accountQueue = new LooperThread("accountQueue");
    public static final LooperThread chatMsgQueue = new LooperThread("chatMsgQueue");
    public static final LooperThread dbQueue = new LooperThread("dbQueue");
    public static final LooperThread kinsisLogQueue = new LooperThread("kinsisLogQueue");
    public static final LooperThread resetPwdQueue = new LooperThread("resetPwdQueue");
    public static final LooperThread storageQueue = new LooperThread("storageQueue");
    public static final LooperThread syncQueue = new LooperThread("syncQueue");
    public static final LooperThread taskQueue = new LooperThread("taskQueue");
    public static final LooperThread unreadCountQueue = new LooperThread("unreadCountQueue");

    private static ChatManager instance;

    /**
     * Set by a post row's comment tap; the post screen reads it once to open its comment box.
     */
    public boolean muted;

    private final Context context;

    private final ConcurrentLinkedQueue<ChatMessage> outgoing = new ConcurrentLinkedQueue<>();

    private SynomexService taskListener;

    private ChatListener chatListener;

    private ChatMessageListener chatMessageListener;

    private ChatEventListener eventListener;

    private ChatManager(Context context) {
        this.context = context.getApplicationContext();
        super.init();
    }

    /**
     * Lazily creates the single instance; the application context of the first caller is kept.
     */
    public static synchronized ChatManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChatManager(context);
        }
        return instance;
    }

    /**
     * Tells the contact and group lists that people or groups changed.
     */
    public static void notifyGroupPeopleUpdate(Context context) {
        context.sendBroadcast(new Intent("${applicationId}.GROUP_PEOPLE_UPDATE"));
    }

    public void registerTaskListener(SynomexService service) {
        this.taskListener = service;
    }

    public void setChatListener(ChatListener listener) {
        this.chatListener = listener;
    }

    public void registerChatListener(ChatMessageListener listener) {
        this.chatMessageListener = listener;
    }

    public void setEventListener(ChatEventListener listener) {
        this.eventListener = listener;
    }

    // ---------------------------------------------------------------- outgoing messages

    /**
     * A new message from the signed-in user to a user or a group, not stored yet.
     */
    public ChatMessage createMessage(String text, String targetId, int contentType, boolean isGroup) {
        if (TextUtils.isEmpty(targetId)) {
            return null;
        }
        ChatMessage message = ChatMessage.newOutgoing(targetId, isGroup, contentType);
        message.setPayload(text);
        return message;
    }

    public void sendTextMessage(String text, String targetId, boolean isGroup) {
        ChatMessage message = createMessage(text, targetId, 0, isGroup);
        if (message != null) {
            queueMessage(message);
        }
    }

    public void sendMessages(Map<String, ChatMessage> messages) {
        for (ChatMessage message : messages.values()) {
            queueMessage(message);
        }
    }

    /**
     * Stores the message, lists it among the recent chats and on the open posts or notes screen,
     * and hands it to the service's background thread, which sends the queue in order.
     */
    public void queueMessage(ChatMessage message) {
        message.saveToDatabase(context);
        processNewMessage(message, false);
        outgoing.add(message);
        if (taskListener != null) {
            taskListener.sendWhat(1);
        } else {
            chatMsgQueue.post(this::processQueue);
        }
    }

    public void processQueue() {
        ChatMessage message;
        while ((message = outgoing.poll()) != null) {
            sendMessage(message);
        }
    }

    public void clearQueue() {
        outgoing.clear();
    }

    /**
     * Sends a message. A message carrying a reaction sends that reaction instead. A message the
     * server does not take stays unsynced, so the next message sync sends it again; a duplicate
     * (code 11000) takes the stored copy the server returns.
     */
    public void sendMessage(final ChatMessage message) {
        if (message.getReactionGroup() != null) {
            sendReaction(message);
            return;
        }
        sendMessage(message, new ResponseCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    applyServerResponse(message, response);
                } catch (JSONException e) {
                    LogUtils.logThrowable(TAG, e);
                }
            }

            @Override
            public void onFailure(JSONObject error) {
                try {
                    JSONObject errorJson = error == null ? null : error.optJSONObject("errorMessage");
                    if (errorJson != null && errorJson.optInt("code") == 11000 && errorJson.optJSONObject("op") != null) {
                        applyServerResponse(message, errorJson.getJSONObject("op"));
                    } else {
                        LogUtils.error(TAG + " : message " + message.messageId + " not sent : " + error);
                    }
                } catch (JSONException e) {
                    LogUtils.logThrowable(TAG, e);
                }
            }
        });
    }

    /**
     * Emits sendNewChatMessageV2 and hands the acknowledgement to the callback: the reply on
     * success, the error JSON otherwise.
     */
    public void sendMessage(ChatMessage message, final ResponseCallback<JSONObject> callback) {
        SendNewMessageEvent event = new SendNewMessageEvent(context, message);
        event.setListener(new ResponseListener() {
            @Override
            public void onResponse(ApiError error, Object result, ClientEvent clientEvent) {
                if (error == null) {
                    callback.onSuccess((JSONObject) result);
                } else {
                    callback.onFailure(result instanceof JSONObject ? (JSONObject) result : error.toJson());
                }
            }
        });
        event.fire();
    }

    /**
     * The server has the message: it is marked synced, with the server's date and score when the
     * reply carries them.
     */
    public void applyServerResponse(ChatMessage message, JSONObject response) throws JSONException {
        long now = ChatUtils.now();
        message.syncDate = now;
        String serverDate = response.has("createdDate") ? response.getString("createdDate") : null;
        message.serverReceivedDate = TextUtils.isEmpty(serverDate) ? now : AppUtils.parseDateToMillis(serverDate);
        if (response.has("messageScore")) {
            message.messageScore = response.getLong("messageScore");
        }
        message.update(context);
        context.sendBroadcast(new Intent("${applicationId}.ACTION_UPDATE_MESSAGE_STATUS"));
    }

    /**
     * An edited post or note: stored, then sent as messageUpdateV2.
     */
    public void updateMessage(ChatMessage message) {
        message.updateDate = ChatUtils.now();
        message.updatedBy = ChatUtils.getCurrentUserId();
        message.update(context);
        PostCommentClientEvent event = new PostCommentClientEvent(context, message);
        event.setListener(new ResponseListener() {
            @Override
            public void onResponse(ApiError error, Object result, ClientEvent clientEvent) {
                if (error != null) {
                    LogUtils.error(TAG + " : update of " + message.messageId + " failed : " + error);
                }
            }
        });
        event.fire();
    }

    /**
     * The ids of the users who hear about a change to this message: the group's members, or the
     * two parties of a direct chat, leaving out the signed-in user.
     */
    private JSONArray participants(ChatMessage message) {
        JSONArray users = new JSONArray();
        if (message.isGroupChat()) {
            Group group = Group.findByGroupId(message.targetId);
            if (group != null && group.members != null) {
                for (GroupMember member : group.members) {
                    if (!ChatUtils.isCurrentUser(member.memberId)) {
                        users.put(member.memberId);
                    }
                }
            }
        } else {
            users.put(ChatUtils.isCurrentUser(message.targetId) ? message.senderId : message.targetId);
        }
        return users;
    }

    /**
     * messageUpdateV2 for an edit or a comment: the message's id and thread, who changed it and
     * how, its text, and the comment when it carries one (in its Conversation). The same fields go
     * to the participants as a "messageUpdated" event.
     */
    public JSONObject buildMessageUpdateParams(ChatMessage message) throws JSONException {
        JSONObject update = new JSONObject();
        update.put("messageID", message.messageId);
        update.put("targetID", message.targetId);
        update.put("targetType", message.targetType);
        update.put("contentType", message.messageType);
        update.put("updatedBy", message.updatedBy);
        update.put("addedAction", message.addedAction);
        if (message.getContent() != null) {
            update.put("message", message.getContent().getText());
        }
        Conversation comment = message.getGroupInfo();
        if (comment != null) {
            JSONObject commentJson = new JSONObject();
            commentJson.put("commentID", comment.getDraft());
            commentJson.put("userId", comment.getLastMessage());
            commentJson.put("commentText", comment.getAvatarUrl());
            commentJson.put("createdOn", String.valueOf(comment.getLastActivity()));
            update.put("comment", commentJson);
        }
        JSONObject params = buildAuthObject(context);
        for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
            String key = keys.next();
            params.put(key, update.get(key));
        }
        update.put("serverEvent", "messageUpdated");
        params.put("emitData", update);
        params.put("emitUsers", participants(message));
        return params;
    }

    /**
     * Applies an edit or comment (the server's reply to messageUpdateV2, or a peer's
     * "messageUpdated"): the stored message takes the new text and editor, a comment is stored,
     * and the screens showing the message hear of it.
     */
    public void storeMessageJson(JSONObject json, Conversation conversation) throws JSONException {
        String messageId = json.optString("messageID", null);
        ChatMessage message = ChatMessage.getMessageByMessageId(messageId);
        if (message == null) {
            return;
        }
        if (json.has("message")) {
            message.setPayload(json.getString("message"));
        }
        message.updatedBy = json.optString("updatedBy", message.updatedBy);
        message.addedAction = json.optInt("addedAction", message.addedAction);
        message.updateDate = ChatUtils.now();
        message.update(context);
        JSONObject comment = json.optJSONObject("comment");
        if (comment != null) {
            CommentStore store = new CommentStore(context);
            store.parseComment(comment, messageId);
            conversation = store.getComment();
        }
        notifyMessageChanged(message, conversation);
    }

    private void notifyMessageChanged(ChatMessage message, Conversation conversation) {
        if (eventListener != null) {
            if (conversation != null) {
                eventListener.onChatMessage(message, conversation);
            } else {
                eventListener.onChatMessage(message);
            }
        }
        if (message.isNote() && chatListener != null) {
            chatListener.onNoteChanged(message);
        } else if (message.isPost() && chatMessageListener != null) {
            chatMessageListener.onPostUpdated(message);
        }
        context.sendBroadcast(new Intent("${applicationId}.POST_COMMENT_LIKE_ADDED").putExtra("messageId", message.messageId));
    }

    // ---------------------------------------------------------------- reactions

    /**
     * One user's reaction to a message: the message, the user and the reaction's order.
     */
    public JSONObject buildActionJson(String messageId, String userId, int action, int sortOrder) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("messageID", messageId);
        json.put("userId", userId);
        json.put("action", action);
        json.put("serverId", sortOrder);
        return json;
    }

    /**
     * messageUpdateV2 carrying a reaction; the participants get it as the named server event.
     */
    public JSONObject buildLikesMessage(String serverEvent, ChatMessage message, JSONObject reaction) throws JSONException {
        JSONObject params = buildAuthObject(context);
        params.put("messageID", message.messageId);
        params.put("targetID", message.targetId);
        params.put("targetType", message.targetType);
        params.put("likes", reaction);
        JSONObject emitData = new JSONObject(reaction.toString());
        emitData.put("serverEvent", serverEvent);
        emitData.put("targetID", message.targetId);
        emitData.put("targetType", message.targetType);
        params.put("emitData", emitData);
        params.put("emitUsers", participants(message));
        return params;
    }

    /**
     * Toggles the signed-in user's "like" on a post, here and for the participants.
     */
    public void likeMessage(View view, ChatMessage message) {
        ReactionGroup like = new ReactionStore(view.getContext()).findReaction(view.getContext(), "like", message.messageId);
        if (like == null) {
            like = new ReactionGroup();
            like.setReactionIcon(message.messageId);
            like.setReactionName("like");
        }
        SyncRecord record = new SyncRecord();
        record.setType((int) like.getId());
        record.setKey(ChatUtils.getCurrentUserId());
        like.setReactionType(record);
        message.setReactionGroup(like);
        sendReaction(message);
    }

    /**
     * Applies the reaction the message carries to the local counts, then sends it.
     */
    private void sendReaction(final ChatMessage message) {
        ReactionGroup reaction = message.getReactionGroup();
        try {
            JSONObject local = buildActionJson(message.messageId, ChatUtils.getCurrentUserId(), 1, reaction.getSortOrder());
            local.put("shortcode", reaction.getReactionName());
            new ReactionStore(context).parseReaction(local, message.messageId);
        } catch (JSONException e) {
            LogUtils.logThrowable(TAG, e);
        }
        MessageLikesEvent event = new MessageLikesEvent(context, message);
        event.setListener(new ResponseListener() {
            @Override
            public void onResponse(ApiError error, Object result, ClientEvent clientEvent) {
                notifyMessageChanged(message, null);
            }
        });
        event.fire();
        message.setReactionGroup(null);
    }

    /**
     * Shows who reacted to the message.
     */
    public void showLikeReactions(View view, ChatMessage message) {
        ReactionDialogFragment dialog = new ReactionDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("messageId", message.messageId);
        dialog.setArguments(bundle);
        dialog.show(((Activity) view.getContext()).getFragmentManager(), "dialog");
    }

    /**
     * Shares the message out of the app: its file when it has one on the device, else its text.
     */
    public void showMessageOptions(View view, ChatMessage message) {
        MessageFile file = message.getAttachment();
        if (file != null && !TextUtils.isEmpty(file.getLocalPath()) && new File(file.getLocalPath()).exists()) {
            ArrayList<Uri> files = new ArrayList<>();
            files.add(FileProvider.getUriForFile(view.getContext(), view.getContext().getPackageName() + ".provider", new File(file.getLocalPath())));
            ShareUtils.shareFiles(view.getContext(), files);
        } else if (message.getContent() != null) {
            ShareUtils.shareTextToApps(view.getContext(), message.getContent().getText(), true);
        }
    }

    /**
     * The cloud drive a file message points at (bucket types 1 to 3), or null for a plain upload.
     */
    public String driveTypeName(int fileBucketType) {
        switch (fileBucketType) {
            case 1:
                return "Google Drive";
            case 2:
                return "OneDrive";
            case 3:
                return "Dropbox";
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- forwarding

    private ChatMessage findByRowId(long rowId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(DatabaseContract.ChatMessageTables.chatMessageRawQueryUri, null,
                    "_id =?", new String[]{String.valueOf(rowId)}, null);
            return cursor != null && cursor.moveToFirst() ? ChatMessage.fromCursor(context, cursor) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A text message from the signed-in user to another user or group, stored and listed among the
     * recent chats as queueMessage does, so that the chat and Recent show it; null without a target.
     */
    public ChatMessage prepareMessage(String text, String targetId, boolean isGroup) {
        ChatMessage message = createMessage(text, targetId, 0, isGroup);
        if (message != null) {
            message.saveToDatabase(context);
            processNewMessage(message, false);
        }
        return message;
    }

    private ChatMessage copyFor(ChatMessage original, String targetId, boolean isGroup) {
        if (original == null || TextUtils.isEmpty(targetId)) {
            return null;
        }
        ChatMessage copy = createMessage(original.getContent() != null ? original.getContent().getText() : "",
                targetId, original.messageType, isGroup);
        copy.mentions = original.mentions;
        copy.jsonData = original.jsonData;
        MessageFile file = original.getAttachment();
        if (file != null) {
            MessageFile media = MessageFile.create(null, file.getLocalPath());
            media.setMediaId(file.getMediaId());
            media.setFileName(file.getFileName());
            media.setThumbnail(file.getThumbnail());
            media.setContentSize(file.getContentSize());
            copy.setAttachment(media);
        }
        return copy;
    }

    public void forwardMessage(String messageId, int contentType, Contact2 user) {
        ChatMessage message = copyFor(ChatMessage.getMessageByMessageId(messageId), user.resolveDisplayName(), user.hasServerName());
        if (message != null) {
            queueMessage(message);
        }
    }

    /**
     * Forwards the messages with the given row ids, in that order.
     */
    public void forwardMessagesById(ArrayList<Integer> rowIds, String targetId, boolean isGroup) {
        if (rowIds == null) {
            return;
        }
        for (Integer rowId : rowIds) {
            ChatMessage message = copyFor(findByRowId(rowId), targetId, isGroup);
            if (message != null) {
                queueMessage(message);
            }
        }
    }

    // ---------------------------------------------------------------- incoming messages

    /**
     * A server push (serverEvent_<orgId>) handed on by SynomexService. Each event stores what it
     * carries and tells the screens through their broadcasts.
     */
    public void handleEvent(String event, Ack ack, Object... args) {
        try {
            JSONObject data = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject();
            switch (event) {
                case "newChatMessages":
                    handleNewChatMessage(data, ack, -1);
                    return;
                case "messageStatusUpdate":
                    handleStatusUpdate(data);
                    break;
                case "messageUpdated":
                    storeMessageJson(data, null);
                    break;
                case "messagePostLikesAdded":
                    handleReaction(data);
                    break;
                case "typing":
                    String typingUser = data.optString("senderUserID");
                    TypingStatus.updateTyping(RecentChat.resolveTargetId(typingUser, data.optString("targetID"),
                            data.optInt("targetType")), typingUser, data.optBoolean("isTyping"));
                    break;
                case "onlineStatus":
                    // The last seen is stored as UserLastSeenRequest stores it; the chat's toolbar
                    // shows both (ACTION_SHOW_ONLINE_STATUS).
                    UserContact seen = new UserContact();
                    seen.userId = data.optString("userID");
                    seen.lastSeen = data.optString("lastSeen");
                    seen.updateLastSeenDate(context);
                    TypingStatus.updateOnline(seen.userId, data.optBoolean("isOnline"));
                    break;
                case "contactsFavoritesAdded":
                    handleFavorite(data);
                    break;
                case "contactUpdate":
                    handleContactUpdate(data);
                    break;
                case "groupUpdated":
                    handleGroupUpdated(data);
                    break;
                case "groupDeleted":
                    handleGroupDeleted(data);
                    break;
                case "saveSearchKeys":
                    // The search history keeps the key (SearchKeyStore), which the search offers next time.
                    Contact searchKey = new Contact();
                    searchKey.setUserId(data.optString("searchKey"));
                    searchKey.setDisplayName(data.optString("searchKeyScore", "1"));
                    searchKey.upsert(context);
                    context.sendBroadcast(new Intent("${applicationId}.SEARCH_KEY_ADDED")
                            .putExtra("searchText", data.optString("searchKey"))
                            .putExtra("searchKeyScore", data.optString("searchKeyScore", "1")));
                    break;
                case "resetIntegrationCommandBadge":
                    context.sendBroadcast(new Intent("${applicationId}.UPDATE_INTEGRATION_CMD_RECEIVER"));
                    break;
                case "videoCall":
                    com.synomex.twiliovideo.CallManager.getInstance(context).handleCallEvent(data);
                    break;
                default:
                    LogUtils.info(TAG + " : unhandled server event " + event);
                    break;
            }
            if (ack != null) {
                ack.call();
            }
        } catch (Exception e) {
            LogUtils.logThrowable(TAG, e);
        }
    }

    /**
     * A push that is not a big-message notice carries the event itself in "msg".
     */
    public void handlePushMessage(Map<String, String> data) {
        try {
            JSONObject message = new JSONObject(data.get("msg"));
            handleEvent(message.optString("serverEvent"), null, message);
        } catch (JSONException e) {
            LogUtils.logThrowable(TAG, e);
        }
    }

    /**
     * Stores a message that came from the server (a newChatMessages push, or a message fetched by
     * id): an activity message first updates the group it tells of. A message from someone else is
     * delivered now, counts as unread (unreadCount below 0 adds one, otherwise it is the count)
     * and is notified; the delivery receipt goes out with the other pending receipts.
     */
    public void handleNewChatMessage(JSONObject json, Ack ack, int unreadCount) {
        JSONObject messageJson = json.optJSONObject("message") != null ? json.optJSONObject("message") : json;
        ChatMessage message;
        try {
            message = ChatMessage.fromJson(messageJson);
            JSONObject activity = messageJson.optJSONObject("activityMetaData");
            if (message.messageType == 6 && activity != null) {
                message = ActivityMessage.applyActivity(message, activity);
            }
        } catch (JSONException e) {
            LogUtils.logThrowable(TAG, e);
            message = null;
        }
        if (message != null && !TextUtils.isEmpty(message.messageId)) {
            boolean incoming = !ChatUtils.isCurrentUser(message.senderId);
            message.syncDate = ChatUtils.now();
            if (incoming && message.deliveryDate == 0) {
                message.deliveryDate = message.syncDate;
                message.isDelivered = true;
            }
            message.saveToDatabase(context);
            processNewMessage(message, incoming);
            if (incoming) {
                String key = RecentChat.resolveTargetId(message.senderId, message.targetId, message.targetType);
                int unread = unreadCount < 0 ? RecentChat.getUnreadCount(context, key, null, message.isGroupChat()) + 1 : unreadCount;
                RecentChat.setUnreadCountForUser(context, unread, key);
                syncAllReadStatus();
            }
        }
        if (ack != null) {
            ack.call();
        }
    }

    /**
     * The newest message of a conversation has arrived: the recent chat points at it, the open
     * notes or posts screen gets it, the lists reload, and when notify is set and the app is in
     * the background a notification is shown.
     */
    public void processNewMessage(ChatMessage message, boolean notify) {
        RecentChat.updateRecentChat(context, message);
        if (message.isNote() && chatListener != null) {
            chatListener.onNoteAdded(message);
        } else if (message.isPost() && chatMessageListener != null) {
            chatMessageListener.onPostAdded(message);
        }
        context.sendBroadcast(new Intent("${applicationId}.ACTION_NEW_CHAT_MESSAGE").putExtra("targetId", message.targetId));
        if (notify) {
            Map<String, String> data = new HashMap<>();
            String text = message.getContent() != null ? message.getContent().getText() : "";
            data.put("messageText", TextUtils.isEmpty(text) ? ChatMessage.getTypeLabel(message.messageType) : text);
            PushRegistrar.showNotification(data, message.messageId, false);
        }
    }

    /**
     * A message of the compact sync (gcmV2 "m" entries): a messageID, b senderUserID, c targetID,
     * d contentType, e createdDate, f message, g mediaID, h activity ("0" type, "2" affected user),
     * i messageScore, j readDate, k deliveredDate, l deleted. The thread is the given group, or a
     * direct chat without one. The stored message is added to messages.
     */
    public void processChatMessagesV2(JSONObject json, ArrayList<ChatMessage> messages, Group group) throws JSONException {
        ChatMessage message = new ChatMessage();
        message.messageId = json.optString("a", null);
        if (TextUtils.isEmpty(message.messageId)) {
            return;
        }
        message.orgId = AuthenticatedUser.getInstance().getOrgId();
        message.senderId = json.optString("b", null);
        message.targetId = group != null ? group.groupId : json.optString("c", null);
        message.targetType = group != null ? 2 : 1;
        message.groupId = group != null ? group.groupId : null;
        message.messageType = json.optInt("d");
        message.creationDate = AppUtils.parseDateToMillis(json.optString("e", null));
        message.serverReceivedDate = message.creationDate;
        message.sortDate = message.creationDate;
        message.syncDate = ChatUtils.now();
        message.messageScore = json.optLong("i");
        message.readDate = AppUtils.parseDateToMillis(json.optString("j", null));
        message.deliveryDate = AppUtils.parseDateToMillis(json.optString("k", null));
        message.deleted = json.optBoolean("l");
        message.setPayload(json.optString("f", ""));
        String mediaId = json.optString("g", null);
        if (!TextUtils.isEmpty(mediaId)) {
            MessageFile media = MessageFile.create(null, null);
            media.setMediaId(mediaId);
            message.setAttachment(media);
        }
        if (!ChatUtils.isCurrentUser(message.senderId) && message.deliveryDate == 0) {
            message.deliveryDate = message.syncDate;
        }
        JSONObject activity = json.optJSONObject("h");
        if (message.messageType == 6 && activity != null) {
            message = ActivityMessage.applyActivityWithGroup(message, activity, group);
        }
        if (message != null) {
            message.saveToDatabase(context);
            messages.add(message);
        }
    }

    /**
     * An entry of a group's activity list (getGroupActivityMessages), stored as a notice in that
     * group's chat and added to messages.
     */
    public void processActivityMessage(JSONObject json, ArrayList<ChatMessage> messages) throws JSONException {
        ChatMessage message = new ChatMessage();
        message.messageId = json.optString("messageID", null);
        if (TextUtils.isEmpty(message.messageId)) {
            return;
        }
        message.orgId = AuthenticatedUser.getInstance().getOrgId();
        message.senderId = json.optString("senderUserID", null);
        message.senderName = json.optString("senderName", null);
        message.targetId = json.optString("groupID", json.optString("targetID", null));
        message.groupId = message.targetId;
        message.targetType = 2;
        message.messageType = 6;
        message.creationDate = json.has("createdDate") ? AppUtils.parseDateToMillis(json.getString("createdDate")) : ChatUtils.now();
        message.sortDate = message.creationDate;
        message.syncDate = ChatUtils.now();
        message.setPayload("");
        message = ActivityMessage.applyGroupActivity(message, json);
        message.saveToDatabase(context);
        messages.add(message);
    }

    /**
     * The insert operations of one message of the bulk sync's JSON form; an activity message takes
     * its notice text first.
     */
    public ArrayList<ContentProviderOperation> getMessageProviderOps(JSONObject json, String adminUserId) throws JSONException {
        ChatMessage message = ChatMessage.fromJson(json);
        if (TextUtils.isEmpty(message.messageId)) {
            return null;
        }
        message.syncDate = ChatUtils.now();
        JSONObject activity = json.optJSONObject("activityMetaData");
        if (message.messageType == 6 && activity != null) {
            message = ActivityMessage.applyActivityForUser(message, activity, adminUserId);
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(DatabaseContract.ChatMessageTables.chatMessageUri)
                .withValues(message.toContentValues()).build());
        if (message.getContent() != null) {
            operations.add(message.getContent().toInsertOperation());
        }
        if (message.getAttachment() != null) {
            operations.add(message.getAttachment().toInsertOperation());
        }
        return operations;
    }

    /**
     * A message of someone else's, written here only (the welcome message after a sync): from
     * userId to the signed-in user, or in group userId. Its id is made from the text and the user,
     * so writing it again replaces it.
     */
    public ChatMessage createGroupMessage(String text, String userId, boolean isGroup) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        ChatMessage message = ChatMessage.newOutgoing(isGroup ? userId : ChatUtils.getCurrentUserId(), isGroup, 0);
        message.messageId = text + "_" + userId;
        message.senderId = userId;
        message.senderName = UserContact.getName(context, userId);
        message.syncDate = message.creationDate;
        message.isNew = false;
        message.setPayload(text);
        return message;
    }

    /**
     * Stores a message that arrived here with the given unread count for its conversation.
     */
    public void addIncomingChat(ChatMessage message, int unreadCount) {
        if (message == null) {
            return;
        }
        message.saveToDatabase(context);
        RecentChat.updateRecentChat(context, message);
        RecentChat.setUnreadCountForUser(context, unreadCount,
                RecentChat.resolveTargetId(message.senderId, message.targetId, message.targetType));
        context.sendBroadcast(new Intent("${applicationId}.ACTION_NEW_CHAT_MESSAGE").putExtra("targetId", message.targetId));
    }

    // ---------------------------------------------------------------- receipts

    /**
     * Sends the read, delivery and delete states not yet told to the server.
     */
    public void syncAllReadStatus() {
        try {
            MessageStatusUpdateClientEvent event = new MessageStatusUpdateClientEvent(context);
            event.setListener(new ResponseListener() {
                @Override
                public void onResponse(ApiError error, Object result, ClientEvent clientEvent) {
                    if (error == null) {
                        context.sendBroadcast(new Intent("${applicationId}.ACTION_UPDATE_MESSAGE_STATUS"));
                    }
                }
            });
            event.fire();
        } catch (Exception e) {
            LogUtils.logThrowable(TAG, e);
        }
    }

    /**
     * Tells the other side of the chat (the contact, or the group's members) that this user
     * started or stopped typing; the server hands it on as a "typing" event.
     */
    public void sendTypingStatus(String targetId, boolean isGroup, boolean isTyping) {
        try {
            String me = AuthenticatedUser.getInstance().getUserId();
            JSONObject data = new JSONObject().put("serverEvent", "typing").put("senderUserID", me)
                    .put("targetID", targetId).put("targetType", isGroup ? 2 : 1).put("isTyping", isTyping);
            JSONArray users = new JSONArray();
            Group group = isGroup ? Group.findByGroupId(targetId) : null;
            if (group == null) {
                users.put(targetId);
            } else if (group.members != null) {
                for (GroupMember member : group.members) {
                    users.put(member.memberId);
                }
            }
            emitOnSocketThread("typing", buildEmitPayload(context, users, data), null);
        } catch (JSONException e) {
            LogUtils.logThrowable(TAG, e);
        }
    }

    public void sendMessageStatusUpdate(JSONObject request, MessageStatusUpdateClientEvent event) {
        sendEvent("messageStatusUpdate", request, event);
    }

    /**
     * A participant read, received or deleted a message. The dates are stored as already told,
     * so they are not reported back.
     */
    private void handleStatusUpdate(JSONObject data) {
        ChatMessage message = ChatMessage.getMessageByMessageId(data.optString("messageID", null));
        if (message == null) {
            return;
        }
        long now = ChatUtils.now();
        if (data.has("readDate")) {
            message.readDate = AppUtils.parseDateToMillis(data.optString("readDate"));
            message.readNotifiedDate = now;
            message.isRead = true;
        }
        if (data.has("deliveredDate")) {
            message.deliveryDate = AppUtils.parseDateToMillis(data.optString("deliveredDate"));
            message.deliveryNotifiedDate = now;
            message.isDelivered = true;
        }
        if (data.has("deleteDate")) {
            message.setMessageDeleted(true);
            message.deleteNotifiedDate = now;
        }
        message.messageScore = data.optLong("messageScore", message.messageScore);
        message.update(context);
        context.sendBroadcast(new Intent("${applicationId}.ACTION_UPDATE_MESSAGE_STATUS"));
    }

    private void handleReaction(JSONObject data) throws JSONException {
        String messageId = data.optString("messageID", null);
        new ReactionStore(context).parseReaction(data, messageId);
        ChatMessage message = ChatMessage.getMessageByMessageId(messageId);
        if (message != null) {
            message.addedAction = 1;
            message.update(context);
            notifyMessageChanged(message, null);
        }
    }

    // ---------------------------------------------------------------- people and groups

    private void handleFavorite(JSONObject data) {
        String targetId = data.optString("userTargetID", null);
        int favorite = data.optInt("IsFavoriteAdded") == 1 ? 1 : 0;
        if (data.optInt("isGroup") == 1) {
            Group.updateFavorite(context, targetId, favorite);
        } else {
            UserContact.updateFavorite(context, targetId, favorite);
        }
        notifyGroupPeopleUpdate(context);
    }

    /**
     * A user's profile changed (a peer's contactUpdate, or the reply to the signed-in user's own
     * photo update): the stored user takes the new name, status and photo, and the lists reload.
     */
    public void handleContactUpdate(JSONObject data) {
        String userId = data.optString("userId", data.optString("userID", data.optString("senderUserID", null)));
        if (!TextUtils.isEmpty(userId)) {
            ContentValues values = new ContentValues();
            if (data.has("name")) {
                values.put("name", data.optString("name"));
            }
            if (data.has("status")) {
                values.put("status", data.optString("status"));
            }
            if (data.has("profileThumb")) {
                values.put("profileThumbURL", data.optString("profileThumb"));
                values.put("profilePhotoUpdatedDate", String.valueOf(ChatUtils.now()));
                App.getInstance().removeCachedBitmap(userId);
            }
            if (data.has("photoID")) {
                values.put("profileKey", data.optString("photoID"));
            }
            if (values.size() > 0) {
                context.getContentResolver().update(DatabaseContract.UserTables.userUri, values, "userId =?", new String[]{userId});
            }
        }
        context.sendBroadcast(new Intent("${applicationId}.ACTION_UPDATE_PROFILE"));
    }

    /**
     * The reply to createGroupV3: the group (under "group", or the reply itself) is stored and
     * listed among the recent chats.
     */
    public void handleGroupCreated(JSONObject response) throws JSONException {
        JSONObject json = response.optJSONObject("group") != null ? response.getJSONObject("group") : response;
        Group group = GroupService.parseGroup(json);
        if (Group.groupExists(group.groupId)) {
            group.updateInDb(context);
        } else {
            group.insertGroup(context);
        }
        RecentChat.updateGroupChat(context, group, false);
        context.sendBroadcast(new Intent("${applicationId}.ACTION_REFRESH_LIST"));
        notifyGroupPeopleUpdate(context);
    }

    private void handleGroupUpdated(JSONObject data) throws JSONException {
        GroupService.getInstance().fetchGroup(data.optString("groupID"));
        JSONArray activities = data.optJSONArray("emitActivity");
        if (activities != null) {
            for (int i = 0; i < activities.length(); i++) {
                handleNewChatMessage(activities.getJSONObject(i), null, -1);
            }
        }
    }

    private void handleGroupDeleted(JSONObject data) {
        String groupId = data.optString("groupID", null);
        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        Group.removeGroup(context, groupId);
        RecentChat.removeGroupRecord(groupId);
        context.sendBroadcast(new Intent("${applicationId}.ACTION_NAVIGATE_TO_RECENT_CHAT").putExtra("extra_group_unikey", groupId));
        notifyGroupPeopleUpdate(context);
    }

    /**
     * The request of getOrganizationContentTypeMessagesV2: the messages of one content type.
     */
    public JSONObject buildContentTypeJson(int contentType) throws JSONException {
        JSONObject json = buildAuthObject(context);
        json.put("contentType", contentType);
        return json;
    }

    /**
     * Reply of a named call: onSuccess with the reply, onFailure with the error JSON. Implementors
     * name the success and the failure in more than one way; each default hands on to the next
     * name of its kind, round to the first.
     */
    public interface ResponseCallback<T> {

        default void onSuccess(T response) { onResponse(response); }

        default void onResponse(T response) { onSuccess(response); }

        default void onFailure(T error) { onError(error); }

        default void onError(T error) { onResult(error); }

        default void onResult(T error) { onFailure(error); }
    }

    /**
     * A page of older messages loaded from the server, or the error.
     */
    public interface ChatSessionListener {

        default void onMessagesLoaded(ArrayList<ChatMessage> messages) { onResult(messages); }

        default void onResult(ArrayList<ChatMessage> messages) { onMessagesLoaded(messages); }

        void onError(ApiError error);
    }

    /**
     * The notes screen: a note arrived or changed.
     */
    public interface ChatListener {

        void onNoteAdded(ChatMessage message);

        void onNoteChanged(ChatMessage message);
    }

    /**
     * The posts screen: a post arrived or changed.
     */
    public interface ChatMessageListener {

        void onPostAdded(ChatMessage message);

        void onPostUpdated(ChatMessage message);
    }

    /**
     * The open post or note: its reactions changed, or a comment came in on its conversation.
     */
    public interface ChatEventListener {

        void onChatMessage(ChatMessage message);

        void onChatMessage(ChatMessage message, Conversation conversation);
    }
}
