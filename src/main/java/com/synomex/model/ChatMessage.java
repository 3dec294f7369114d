package com.synomex.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.database.DatabaseContract;
import com.synomex.database.DatabaseContract.ChatMessageTables;
import com.synomex.model.integration.ReactionGroup;
import com.synomex.prefs.PreferenceStore;
import com.synomex.utils.AppUtils;
import com.synomex.utils.AttachmentFile;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One chat message: a row of the ChatMessage table with its text (ChatMessageText) and file
 * (ChatMessageFile) records, read and written through the app's content provider. Dates are epoch
 * milliseconds, stored as decimal text like the file record does. messageType is the content type
 * (0 text, 1 image, 2 video, 3 location, 5 audio, 6 activity, 7 file, 8 post, 9 note, 11 geo lead,
 * 12 reply) and targetType the thread type (1 user, 2 group).
 */
public class ChatMessage implements Comparable<ChatMessage> {

    private static final String AUTHORITY = "com.alphabiov3.database";
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public long rowId = -1;
    public String orgId;
    public String messageId;
    public String senderId;
    public String targetId;
    public String groupId;
    public int messageType;
    public int targetType = 1;
    public long creationDate;
    public long serverReceivedDate;
    public long sortDate;
    public long updateDate;
    public long syncDate;
    public long readDate;
    public long readNotifiedDate;
    public long deliveryDate;
    public long deliveryNotifiedDate;
    public long deleteDate;
    public long deleteNotifiedDate;
    public boolean isRead;
    public boolean isDelivered;
    public boolean deleted;
    public boolean isMail;
    public long messageScore;
    public int fileBucketType;
    public String mentions;
    public String updatedBy;
    public int addedAction;
    public int actionTypeId;
    public String mapAppMessageKey;
    public String integrationId;
    public String jsonData;
    public int isTask;
    public String appUrl;

    // From the joined User row, or set by the screens that show the message.
    public String senderName;
    public String profileThumbUrl;

    // Kept in memory only.
    public boolean isNew;
    public Contact2 sendStatus;
    private int retryCount;
    private Conversation groupInfo;
    private ReactionGroup reactionGroup;

    private MessageText content;
    private MessageFile attachment;

    public ChatMessage() {
    }

    /**
     * A new message from the signed-in user, dated now, with a fresh message id.
     */
    public static ChatMessage newOutgoing(String targetId, boolean isGroup, int messageType) {
        AuthenticatedUser user = AuthenticatedUser.getInstance();
        ChatMessage message = new ChatMessage();
        message.messageId = AppUtils.generateId();
        message.orgId = user.getOrgId();
        message.senderId = user.getUserId();
        message.senderName = user.getName();
        message.targetId = targetId;
        message.targetType = isGroup ? 2 : 1;
        message.groupId = isGroup ? targetId : null;
        message.messageType = messageType;
        message.creationDate = ChatUtils.now();
        message.sortDate = message.creationDate;
        message.isNew = true;
        return message;
    }

    public static ChatMessage createTextMessage(String groupId, String text) {
        ChatMessage message = newOutgoing(groupId, true, 0);
        message.setPayload(text);
        return message;
    }

    /**
     * A media message for the picked file, stored at once so the chat shows it while the copy and
     * upload run. The content type follows the file's MIME type.
     */
    public static ChatMessage createOutgoingMessage(Context context, AttachmentFile file, String fileName, String targetId, boolean isGroup) {
        ChatMessage message = newOutgoing(targetId, isGroup, file.detectMediaType());
        MessageFile media = MessageFile.create(null, file.getFilePath());
        media.setMediaId(AppUtils.generateId());
        media.setFileName(fileName);
        media.setContentSize((int) file.getFile().length());
        media.setNeedToUpload(true);
        message.attachment = media;
        message.saveToDatabase(context);
        RecentChat.updateRecentChat(context, message);
        return message;
    }

    /**
     * Reads the current row, whatever the provider query joined. Returns null for a row with no
     * message id.
     */
    public static ChatMessage fromCursor(Context context, Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        // The joined queries name the message row id "ID", because the joined tables have their own _id.
        if (values.containsKey("ID")) {
            values.put("_id", values.getAsLong("ID"));
        }
        return fromContentValues(context, values);
    }

    public static ChatMessage fromContentValues(Context context, ContentValues cv) {
        String messageId = cv.getAsString("messageId");
        if (messageId == null) {
            return null;
        }
        ChatMessage message = new ChatMessage();
        Long id = cv.getAsLong("_id");
        message.rowId = id == null ? -1 : id;
        message.orgId = cv.getAsString("orgID");
        message.messageId = messageId;
        message.senderId = cv.getAsString("sender");
        message.targetId = cv.getAsString("target");
        message.groupId = cv.getAsString("groupId");
        message.messageType = intValue(cv, "type");
        message.targetType = intValue(cv, "chatMessageType");
        message.creationDate = longValue(cv, "creationDate");
        message.serverReceivedDate = longValue(cv, "serverReceivedDate");
        message.sortDate = longValue(cv, "sortDate");
        message.updateDate = longValue(cv, "updateDate");
        message.syncDate = longValue(cv, "syncDate");
        message.readDate = longValue(cv, "readDate");
        message.readNotifiedDate = longValue(cv, "readNotifiedDate");
        message.deliveryDate = longValue(cv, "deliveryDate");
        message.deliveryNotifiedDate = longValue(cv, "deliveryNotifiedDate");
        message.deleteDate = longValue(cv, "deleteDate");
        message.deleteNotifiedDate = longValue(cv, "deleteNotifiedDate");
        message.isRead = Boolean.parseBoolean(cv.getAsString("isRead"));
        message.isDelivered = Boolean.parseBoolean(cv.getAsString("isDelivered"));
        message.deleted = Boolean.parseBoolean(cv.getAsString("isMessageDelete"));
        message.isMail = Boolean.parseBoolean(cv.getAsString("isMail"));
        message.messageScore = longValue(cv, "messageScore");
        message.fileBucketType = intValue(cv, "fileBucketType");
        message.mentions = cv.getAsString("mentions");
        message.updatedBy = cv.getAsString("updatedBy");
        message.addedAction = intValue(cv, "addedAction");
        message.actionTypeId = intValue(cv, "actionTypeId");
        message.mapAppMessageKey = cv.getAsString("mapAppMessageKey");
        message.integrationId = cv.getAsString("IntegrationId");
        message.jsonData = cv.getAsString("jsonData");
        message.isTask = intValue(cv, "isTask");
        message.appUrl = cv.getAsString("pathQMode");
        message.senderName = cv.getAsString("name");
        message.profileThumbUrl = cv.getAsString("profileThumbURL");
        if (cv.containsKey("message_content")) {
            message.content = MessageText.create(message.messageType, messageId, cv.getAsString("message_content"));
        }
        if (cv.containsKey("path") && cv.containsKey("numOfPdfPages")) {
            message.attachment = MessageFile.fromContentValues(context, cv, message.messageType);
            if (message.attachment != null) {
                message.attachment.setRowId(message.rowId);
            }
        }
        return message;
    }

    /**
     * Reads a message as the server sends it (newChatMessages, sync and history replies).
     */
    public static ChatMessage fromJson(JSONObject json) throws JSONException {
        ChatMessage message = new ChatMessage();
        message.messageId = json.optString("messageID", null);
        message.senderId = json.optString("senderUserID", null);
        message.targetId = json.optString("targetID", null);
        message.senderName = json.optString("senderName", null);
        message.orgId = json.optString("organizationID", null);
        message.messageType = json.optInt("contentType");
        message.targetType = json.optInt("targetType", 1);
        message.groupId = message.targetType == 2 ? message.targetId : null;
        message.creationDate = AppUtils.parseDateToMillis(json.optString("createdDate", null));
        message.serverReceivedDate = message.creationDate;
        message.sortDate = message.creationDate;
        message.messageScore = json.optLong("messageScore");
        message.isMail = json.optBoolean("isMail");
        message.mapAppMessageKey = json.optString("mapAppMessageKey", null);
        message.integrationId = json.optString("integrationID", null);
        message.jsonData = json.optString("jsonData", null);
        JSONArray mentions = json.optJSONArray("mentions");
        message.mentions = mentions == null ? null : mentions.toString();
        message.setPayload(json.optString("message", ""));
        String mediaId = json.optString("mediaID", null);
        if (!TextUtils.isEmpty(mediaId)) {
            message.attachment = MessageFile.create(null, null);
            message.attachment.setMediaId(mediaId);
            message.attachment.setFileName(json.optString("filename", null));
            message.attachment.setThumbnail(json.optString("thumbnail", null));
            message.attachment.setContentSize(json.optInt("size"));
        }
        return message;
    }

    /**
     * The full message form peers receive in emitData (newChatMessages).
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("serverEvent", "newChatMessages");
        json.put("messageID", messageId);
        json.put("senderUserID", senderId);
        json.put("targetID", targetId);
        json.put("senderName", senderName);
        json.put("contentType", messageType);
        json.put("targetType", targetType);
        json.put("createdDate", AppUtils.formatDate(creationDate, SERVER_DATE_FORMAT));
        json.put("organizationID", orgId);
        json.put("message", content != null ? content.getText() : "");
        if (attachment != null && !TextUtils.isEmpty(attachment.getMediaId())) {
            json.put("mediaID", attachment.getMediaId());
        }
        if (!TextUtils.isEmpty(mentions)) {
            json.put("mentions", new JSONArray(mentions));
        }
        return json;
    }

    private static long longValue(ContentValues cv, String key) {
        String value = cv.getAsString(key);
        try {
            return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int intValue(ContentValues cv, String key) {
        Integer value = cv.getAsInteger(key);
        return value == null ? 0 : value;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("orgID", orgId);
        cv.put("sender", senderId);
        cv.put("target", targetId);
        cv.put("messageId", messageId);
        cv.put("groupId", groupId);
        cv.put("type", messageType);
        cv.put("chatMessageType", targetType);
        cv.put("creationDate", Long.toString(creationDate));
        cv.put("serverReceivedDate", Long.toString(serverReceivedDate));
        cv.put("sortDate", Long.toString(sortDate));
        cv.put("updateDate", Long.toString(updateDate));
        cv.put("syncDate", Long.toString(syncDate));
        cv.put("readDate", Long.toString(readDate));
        cv.put("readNotifiedDate", readNotifiedDate);
        cv.put("deliveryDate", Long.toString(deliveryDate));
        cv.put("deliveryNotifiedDate", deliveryNotifiedDate);
        cv.put("deleteDate", deleteDate);
        cv.put("deleteNotifiedDate", deleteNotifiedDate);
        cv.put("isRead", Boolean.toString(isRead));
        cv.put("isDelivered", Boolean.toString(isDelivered));
        cv.put("isMessageDelete", Boolean.toString(deleted));
        cv.put("isMail", Boolean.toString(isMail));
        cv.put("messageScore", messageScore);
        cv.put("fileBucketType", fileBucketType);
        cv.put("mentions", mentions);
        cv.put("updatedBy", updatedBy);
        cv.put("addedAction", addedAction);
        cv.put("actionTypeId", actionTypeId);
        cv.put("mapAppMessageKey", mapAppMessageKey);
        cv.put("IntegrationId", integrationId);
        cv.put("jsonData", jsonData);
        cv.put("isTask", isTask);
        cv.put("pathQMode", appUrl);
        return cv;
    }

    /**
     * Inserts the message with its text and file rows in one batch, or updates it when a row with
     * this message id is already stored. Returns the row id, -1 on failure.
     */
    public long saveToDatabase(Context context) {
        try {
            long existing = findRowId(context, messageId);
            if (existing != -1) {
                rowId = existing;
                update(context);
                return rowId;
            }
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            ops.add(ContentProviderOperation.newInsert(ChatMessageTables.chatMessageUri)
                    .withValues(toContentValues()).build());
            if (content != null) {
                ops.add(content.toInsertOperation());
            }
            if (attachment != null) {
                ops.add(attachment.toInsertOperation());
            }
            Uri uri = context.getContentResolver().applyBatch(AUTHORITY, ops)[0].uri;
            rowId = Long.parseLong(uri.getLastPathSegment());
            if (attachment != null) {
                attachment.setRowId(rowId);
            }
            return rowId;
        } catch (Exception e) {
            LogUtils.logThrowable("ChatMessage", e);
            return -1;
        }
    }

    /**
     * Rewrites the message row and its text and file rows, found by message id.
     */
    public void update(Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            resolver.update(ChatMessageTables.chatMessageUri, toContentValues(), "messageId =?", new String[]{messageId});
            if (rowId == -1) {
                rowId = findRowId(context, messageId);
            }
            if (content != null) {
                content.setRowId(rowId);
                content.saveOrUpdate(context);
            }
            if (attachment != null) {
                attachment.setRowId(rowId);
                attachment.update(context);
            }
        } catch (Exception e) {
            LogUtils.logThrowable("ChatMessage", e);
        }
    }

    /**
     * The batch step that writes back the notified dates and score after a status update.
     */
    public ContentProviderOperation buildUpdateOperation() {
        return ContentProviderOperation.newUpdate(ChatMessageTables.chatMessageUri)
                .withSelection("messageId =?", new String[]{messageId})
                .withValue("readNotifiedDate", readNotifiedDate)
                .withValue("deliveryNotifiedDate", deliveryNotifiedDate)
                .withValue("deleteNotifiedDate", deleteNotifiedDate)
                .withValue("messageScore", messageScore)
                .build();
    }

    /**
     * Counts the file row of a new upload attempt.
     */
    public void updateAttachmentCounter() {
        if (attachment == null) return;
        attachment.setLastUploadAttempts(attachment.getLastUploadAttempts() + 1);
        attachment.setLastUploadAttemptDate(ChatUtils.now());
        attachment.setChatMessageFileId(messageId);
        attachment.updateLastUploadAttempt(App.getInstance().getApplicationContext());
    }

    private static long findRowId(Context context, String messageId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ChatMessageTables.lastMessageUri, new String[]{"_id"},
                    "messageId =?", new String[]{messageId}, null);
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Selection for the messages of one conversation: a group's messages, or those between the
     * signed-in user and the given user.
     */
    private static String conversationWhere(boolean isGroup) {
        return isGroup ? "target =?" : "((sender =? AND target =?) OR (sender =? AND target =?))";
    }

    private static String[] conversationArgs(String key, boolean isGroup) {
        if (isGroup) {
            return new String[]{key};
        }
        String me = AuthenticatedUser.getInstance().getUserId();
        return new String[]{me, key, key, me};
    }

    private static String[] withArg(String[] args, String extra) {
        String[] result = new String[args.length + 1];
        System.arraycopy(args, 0, result, 0, args.length);
        result[args.length] = extra;
        return result;
    }

    private static List<ChatMessage> query(Context context, Uri uri, String selection, String[] args, String sortOrder) {
        List<ChatMessage> messages = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, selection, args, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ChatMessage message = fromCursor(context, cursor);
                    if (message != null) messages.add(message);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogUtils.logThrowable("ChatMessage", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return messages;
    }

    public static ChatMessage getMessageByMessageId(String messageId) {
        if (TextUtils.isEmpty(messageId)) return null;
        List<ChatMessage> found = query(App.getInstance().getApplicationContext(), ChatMessageTables.chatMessageRawQueryUri,
                "messageId =?", new String[]{messageId}, null);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The signed-in user's messages that have not reached the server yet.
     */
    public static List<ChatMessage> getMessagesToSync(Context context) {
        return query(context, ChatMessageTables.chatMessageRawQueryUri,
                "sender =? AND CAST(syncDate AS INTEGER) = 0 AND isMessageDelete = 'false'",
                new String[]{AuthenticatedUser.getInstance().getUserId()}, "sortDate ASC");
    }

    /**
     * Messages whose state is known here but not yet told to the server: others' messages read or
     * delivered on this device, and messages deleted here.
     */
    public static List<ChatMessage> getPendingReceipts(Context context) {
        return query(context, ChatMessageTables.chatMessageRawQueryUri,
                "(sender !=? AND ((CAST(readDate AS INTEGER) > 0 AND readNotifiedDate = 0)"
                        + " OR (CAST(deliveryDate AS INTEGER) > 0 AND deliveryNotifiedDate = 0)))"
                        + " OR (deleteDate > 0 AND deleteNotifiedDate = 0)",
                new String[]{AuthenticatedUser.getInstance().getUserId()}, "sortDate ASC");
    }

    /**
     * The newest messages that hold a text (the types MessageText.create gives one), at most limit
     * of them: the local search shows and matches a message's text, which image, video, audio and
     * file messages have none of.
     */
    public static List<ChatMessage> getRecentMedia(int limit) {
        return query(App.getInstance().getApplicationContext(), ChatMessageTables.chatMessageRawQueryUri,
                "type IN (0, 6, 8, 9, 11, 12) AND isMessageDelete = 'false'", null, "sortDate DESC LIMIT " + limit);
    }

    /**
     * The newest messages of every type in the conversation with key (a group id when isGroup is
     * set), at most count of them, oldest first; deleted ones are left out.
     */
    public static List<ChatMessage> getConversation(Context context, String key, boolean isGroup, int count) {
        List<ChatMessage> messages = query(context, ChatMessageTables.chatMessageRawQueryUri,
                conversationWhere(isGroup) + " AND isMessageDelete = 'false'", conversationArgs(key, isGroup),
                "CAST(sortDate AS INTEGER) DESC LIMIT " + count);
        Collections.sort(messages);
        return messages;
    }

    public static int countMessages(Context context, String key, boolean isGroup) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ChatMessageTables.lastMessageUri, new String[]{"count(*)"},
                    conversationWhere(isGroup), conversationArgs(key, isGroup), null);
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            LogUtils.logThrowable("ChatMessage", e);
            return 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public static long getSortDateForMessageId(Context context, String messageId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ChatMessageTables.lastMessageUri, new String[]{"sortDate"},
                    "messageId =?", new String[]{messageId}, null);
            return cursor != null && cursor.moveToFirst() ? Long.parseLong(cursor.getString(0)) : 0;
        } catch (Exception e) {
            LogUtils.logThrowable("ChatMessage", e);
            return 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public static boolean deleteMessagesByType(String key, boolean isGroup, int type) {
        Context context = App.getInstance().getApplicationContext();
        int rows = context.getContentResolver().delete(ChatMessageTables.chatMessageUri,
                conversationWhere(isGroup) + " AND type =?", withArg(conversationArgs(key, isGroup), String.valueOf(type)));
        return rows > 0;
    }

    /**
     * Deletes a conversation's messages and its recent-chat entry.
     */
    public static void deleteSelectedUsersChatHistory(Context context, String key, boolean isGroup) {
        try {
            context.getContentResolver().delete(ChatMessageTables.chatMessageUri, conversationWhere(isGroup), conversationArgs(key, isGroup));
            context.getContentResolver().delete(DatabaseContract.RecentChatMessageTables.recentChatMessageDetailsUri,
                    "userId =?", new String[]{key});
        } catch (Exception e) {
            LogUtils.logThrowable("ChatMessage", e);
        }
    }

    /**
     * Drops the one-to-one conversation with a user who is no longer reachable.
     */
    public static void removeMessage(UserContact user) {
        if (user == null) return;
        deleteSelectedUsersChatHistory(App.getInstance().getApplicationContext(), user.userId, false);
    }

    /**
     * Points the conversation's recent-chat entry at its newest remaining message, or removes the
     * entry when none is left.
     */
    public static void getLastMessageAndCache(String key, boolean isGroup) {
        Context context = App.getInstance().getApplicationContext();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ChatMessageTables.lastMessageUri, new String[]{"_id"},
                    conversationWhere(isGroup), conversationArgs(key, isGroup), "CAST(sortDate AS INTEGER) DESC LIMIT 1");
            String column = "userId =?";
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues cv = new ContentValues();
                cv.put("messageId", String.valueOf(cursor.getLong(0)));
                context.getContentResolver().update(DatabaseContract.RecentChatMessageTables.recentChatMessageDetailsUri, cv, column, new String[]{key});
            } else {
                context.getContentResolver().delete(DatabaseContract.RecentChatMessageTables.recentChatMessageDetailsUri, column, new String[]{key});
            }
        } catch (Exception e) {
            LogUtils.logThrowable("ChatMessage", e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * A group that is going away leaves no open tasks behind.
     */
    public static void notifyPendingTasks(String groupId) {
        ContentValues cv = new ContentValues();
        cv.put("isTask", 0);
        App.getInstance().getApplicationContext().getContentResolver().update(ChatMessageTables.chatMessageUri, cv,
                "target =? AND isTask = 1", new String[]{groupId});
    }

    /**
     * Stores a group activity as a notice message in the group's chat.
     */
    public static void insertFromJsonWithSender(String groupId, String groupName, ActivityMessage activity) {
        if (activity == null || TextUtils.isEmpty(activity.getMessageId())) return;
        Context context = App.getInstance().getApplicationContext();
        ChatMessage message = new ChatMessage();
        message.messageId = activity.getMessageId();
        message.orgId = AuthenticatedUser.getInstance().getOrgId();
        message.senderId = activity.getSenderUserId();
        message.targetId = groupId;
        message.groupId = groupId;
        message.targetType = 2;
        message.messageType = 6;
        message.creationDate = ChatUtils.now();
        message.sortDate = message.creationDate;
        message.syncDate = message.creationDate;
        int type = activity.getActivityType();
        String affected = activity.getAffectedUserId();
        String changedUser = (type == 3 || type == 2 || type == 1) ? activity.getSenderUserId() : affected;
        message.setPayload(buildNoticeText(type, activity.getSenderUserId(), groupName,
                ActivityMessage.resolveDisplayName(changedUser), false,
                ActivityMessage.resolveDisplayName(activity.getSenderUserId()), changedUser));
        activity.insert(context);
        message.saveToDatabase(context);
    }

    /**
     * The text shown for a group activity (1 created, 2 new icon, 3 renamed, 4 member added,
     * 5 member removed or left, 6 new admin).
     */
    public static String buildNoticeText(Integer activityType, String senderId, String groupName, String affectedUserName,
                                         boolean isPublic, String senderName, String affectedUserId) {
        String actor = senderName;
        String affected = affectedUserName;
        String kind = isPublic ? "public group" : "group";
        switch (activityType == null ? 0 : activityType) {
            case 1:
                return String.format("%s created %s \"%s\"", actor, kind, groupName);
            case 2:
                return String.format("%s changed this %s's icon", actor, kind);
            case 3:
                return String.format("%s changed the %s name to \"%s\"", actor, kind, groupName);
            case 4:
                return String.format("%s added %s", actor, affected);
            case 5:
                return TextUtils.equals(senderId, affectedUserId)
                        ? String.format("%s left", actor)
                        : String.format("%s removed %s", actor, affected);
            case 6:
                return String.format("%s made %s the admin", actor, affected);
            default:
                return "";
        }
    }

    /**
     * The label a recent chat shows for a message that has no text.
     */
    public static String getTypeLabel(int messageType) {
        switch (messageType) {
            case 1:
                return "Photo";
            case 2:
                return "Video";
            case 3:
                return "Location";
            case 5:
                return "Audio";
            case 7:
                return "File";
            default:
                return "";
        }
    }

    /**
     * Records which integration a web-app message belongs to.
     */
    public static void saveIntegrationId(Context context, String messageId, String integrationId) {
        ContentValues cv = new ContentValues();
        cv.put("IntegrationId", integrationId);
        context.getContentResolver().update(ChatMessageTables.chatMessageUri, cv, "messageId =?", new String[]{messageId});
    }

    public boolean isGroupChat() {
        return targetType == 2;
    }

    public boolean isText() {
        return messageType == 0;
    }

    public boolean isImage() {
        return messageType == 1;
    }

    public boolean isVideo() {
        return messageType == 2;
    }

    public boolean isAudio() {
        return messageType == 5;
    }

    public boolean isFile() {
        return messageType == 7;
    }

    public boolean isPost() {
        return messageType == 8;
    }

    public boolean isNote() {
        return messageType == 9;
    }

    public boolean isGeoLead() {
        return messageType == 11;
    }

    public boolean isReply() {
        return messageType == 12;
    }

    public boolean isMail() {
        return isMail;
    }

    public boolean isViaEmail() {
        return isMail;
    }

    public boolean isMessageDeleted() {
        return deleted;
    }

    public void setMessageDeleted(boolean deleted) {
        this.deleted = deleted;
        if (deleted && deleteDate == 0) {
            deleteDate = ChatUtils.now();
        }
    }

    /**
     * The id of the message a reply quotes, kept in the message's JSON data.
     */
    public String getReplyMessageId() {
        try {
            return TextUtils.isEmpty(jsonData) ? null : new JSONObject(jsonData).optString("replyMessageID", null);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Makes this message a reply quoting the given message, in its JSON data.
     */
    public void setReplyMessageId(String replyMessageId) {
        try {
            JSONObject data = TextUtils.isEmpty(jsonData) ? new JSONObject() : new JSONObject(jsonData);
            data.put("replyMessageID", replyMessageId);
            jsonData = data.toString();
        } catch (JSONException e) {
            LogUtils.logThrowable("ChatMessage", e);
        }
    }

    /**
     * Oldest first, the order a conversation reads in; messages of the same moment keep the order
     * they were stored in.
     */
    @Override
    public int compareTo(ChatMessage other) {
        int byDate = Long.compare(sortDate, other.sortDate);
        return byDate != 0 ? byDate : Long.compare(rowId, other.rowId);
    }

    /**
     * Who acted last on a post or note: the editor when there is one, else the sender.
     */
    public String getActorName() {
        if (!TextUtils.isEmpty(updatedBy) && !TextUtils.equals(updatedBy, senderId)) {
            return UserContact.getName(App.getInstance().getApplicationContext(), updatedBy);
        }
        return senderName;
    }

    /**
     * The page address for this content type, as the integrations sync stores it
     * ("contentType_<type>"), or null when none is stored.
     */
    public String getTitle(Context context) {
        String url = new PreferenceStore(context).getString("contentType_" + messageType);
        return TextUtils.isEmpty(url) ? null : url;
    }

    public void setPayload(String text) {
        this.content = new MessageText(messageId, text);
    }

    public MessageText getContent() {
        return content;
    }

    public void setContent(MessageText content) {
        this.content = content;
    }

    public MessageFile getAttachment() {
        return attachment;
    }

    public void setAttachment(MessageFile attachment) {
        this.attachment = attachment;
    }

    public MessageFile getFile() {
        return attachment;
    }

    public MessageFile getMedia() {
        return attachment;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getProfileThumbUrl() {
        return profileThumbUrl;
    }

    public void setProfileThumbUrl(String profileThumbUrl) {
        this.profileThumbUrl = profileThumbUrl;
    }

    public void setSenderThumbnail(String thumbnail) {
        this.profileThumbUrl = thumbnail;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public long getServerReceivedDate() {
        return serverReceivedDate;
    }

    public long getSortDate() {
        return sortDate;
    }

    public void setSortDate(long sortDate) {
        this.sortDate = sortDate;
    }

    public long getUpdatedDate() {
        return updateDate;
    }

    public long getSyncDate() {
        return syncDate;
    }

    public long getReadDate() {
        return readDate;
    }

    public long getDeliveryDate() {
        return deliveryDate;
    }

    public void setMessageScore(long messageScore) {
        this.messageScore = messageScore;
    }

    public int getFileBucketType() {
        return fileBucketType;
    }

    public String getMentions() {
        return mentions;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public int getAddedAction() {
        return addedAction;
    }

    public void setAddedAction(int addedAction) {
        this.addedAction = addedAction;
    }

    public int getActionTypeId() {
        return actionTypeId;
    }

    public String getMapAppMessageKey() {
        return mapAppMessageKey;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public Contact2 getSendStatus() {
        return sendStatus;
    }

    public Conversation getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(Conversation groupInfo) {
        this.groupInfo = groupInfo;
    }

    public ReactionGroup getReactionGroup() {
        return reactionGroup;
    }

    public void setReactionGroup(ReactionGroup reactionGroup) {
        this.reactionGroup = reactionGroup;
    }
}
