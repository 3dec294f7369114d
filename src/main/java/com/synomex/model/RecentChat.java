package com.synomex.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.database.DatabaseContract.ChatMessageTables;
import com.synomex.database.DatabaseContract.RecentChatMessageTables;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import com.synomex.utils.ChatUtils;

/**
 * The recent-chat list: one RecentChatMessage row per conversation (a user or a group), pointing
 * at the conversation's newest message row and holding its unread count.
 */
public class RecentChat {

    private static final String LOG_TAG = "RecentChat";

    private static ContentResolver resolver() {
        return App.getInstance().getApplicationContext().getContentResolver();
    }

    /**
     * The conversation a message belongs to: its group, or the other party of a direct chat.
     */
    public static String resolveTargetId(String senderId, String targetId, int targetType) {
        if (targetType == 2) {
            return targetId;
        }
        return ChatUtils.isCurrentUser(senderId) ? targetId : senderId;
    }

    /**
     * Points the conversation's row at the given message row, adding the row when missing. The
     * row's userId holds the conversation key for users and groups alike (the recent-chat queries
     * join User and Groups on it); a group's row also carries it as groupId. The unread count is
     * kept.
     */
    private static void store(Context context, String key, boolean isGroup, Long messageRowId) {
        ContentValues cv = new ContentValues();
        cv.put("organizationId", AuthenticatedUser.getInstance().getOrgId());
        cv.put("chatType", isGroup ? "group" : "user");
        if (messageRowId != null) {
            cv.put("messageId", String.valueOf(messageRowId));
        }
        ContentResolver resolver = context.getContentResolver();
        int rows = resolver.update(RecentChatMessageTables.recentChatMessageDetailsUri, cv, "userId =?", new String[]{key});
        if (rows <= 0) {
            cv.put("userId", key);
            if (isGroup) {
                cv.put("groupId", key);
            }
            resolver.insert(RecentChatMessageTables.recentChatMessageDetailsUri, cv);
        }
    }

    public static void updateRecentChat(Context context, ChatMessage message) {
        try {
            String key = resolveTargetId(message.senderId, message.targetId, message.targetType);
            store(context, key, message.isGroupChat(), message.rowId);
        } catch (Exception e) {
            LogUtils.logThrowable(LOG_TAG, e);
        }
    }

    /**
     * Lists a group among the recent chats, with one more unread message when markUnread is set.
     */
    public static void updateGroupChat(Context context, Group group, boolean markUnread) {
        try {
            store(context, group.groupId, true, null);
            if (markUnread) {
                setUnreadCountForUser(context, getUnreadCount(context, group.groupId, null, true) + 1, group.groupId);
            }
        } catch (Exception e) {
            LogUtils.logThrowable(LOG_TAG, e);
        }
    }

    public static void removeGroupRecord(String groupId) {
        resolver().delete(RecentChatMessageTables.recentChatMessageDetailsUri, "userId =?", new String[]{groupId});
    }

    public static void clearRecentChats() {
        resolver().delete(RecentChatMessageTables.recentChatMessageDetailsUri, null, null);
    }

    /**
     * Drops entries whose message row is gone. Entries that never had a message (new groups) stay.
     */
    public static void cleanUpRecentChats() {
        resolver().delete(RecentChatMessageTables.recentChatMessageDetailsUri,
                "messageId IS NOT NULL AND CAST(messageId AS INTEGER) NOT IN (SELECT _id FROM ChatMessage)", null);
        refreshAll();
    }

    /**
     * Tells the recent-chat screens to reload.
     */
    public static void refreshAll() {
        resolver().notifyChange(RecentChatMessageTables.recentChatMessageDetailsUri, null);
        resolver().notifyChange(RecentChatMessageTables.recentChatMessageDetailsAllUri, null);
    }

    /**
     * Rebuilds the entries from the stored messages after a bulk sync: each conversation points at
     * its newest message.
     */
    public static void syncRecentChats() {
        Context context = App.getInstance().getApplicationContext();
        Cursor cursor = null;
        Set<String> seen = new HashSet<>();
        try {
            cursor = context.getContentResolver().query(ChatMessageTables.lastMessageUri,
                    new String[]{"_id", "sender", "target", "chatMessageType"},
                    "isMessageDelete = 'false'", null, "CAST(sortDate AS INTEGER) DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    boolean isGroup = cursor.getInt(3) == 2;
                    String key = resolveTargetId(cursor.getString(1), cursor.getString(2), cursor.getInt(3));
                    if (TextUtils.isEmpty(key) || !seen.add((isGroup ? "g:" : "u:") + key)) continue;
                    store(context, key, isGroup, cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogUtils.logThrowable(LOG_TAG, e);
        } finally {
            if (cursor != null) cursor.close();
        }
        refreshAll();
    }

    public static void setUnreadCountForUser(Context context, int count, String id) {
        ContentValues cv = new ContentValues();
        cv.put("unreadCount", count);
        context.getContentResolver().update(RecentChatMessageTables.recentChatMessageDetailsUri, cv,
                "userId =?", new String[]{id});
    }

    /**
     * Unread messages of one conversation; a null orgId counts it in any organisation.
     */
    public static int getUnreadCount(Context context, String id, String orgId, boolean isGroup) {
        String selection = "userId =? AND chatType =?";
        String[] args = new String[]{id, isGroup ? "group" : "user"};
        if (orgId != null) {
            selection += " AND organizationId =?";
            args = new String[]{id, isGroup ? "group" : "user", orgId};
        }
        return (int) sumUnread(context, selection, args);
    }

    public static long getTotalUnreadCount(Context context, String orgId, boolean isGroup) {
        return sumUnread(context, "organizationId =? AND chatType =?", new String[]{orgId, isGroup ? "group" : "user"});
    }

    private static long sumUnread(Context context, String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(RecentChatMessageTables.unreadMessageCountUri,
                    new String[]{"SUM(unreadCount)"}, selection, args, null);
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } catch (Exception e) {
            LogUtils.logThrowable(LOG_TAG, e);
            return 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * [{userID, unreadCount}] for the given users, which come as ids or as objects with a userID.
     */
    public static JSONArray getUnreadCountsJson(Context context, JSONArray users, String orgId, boolean isGroup) throws JSONException {
        JSONArray result = new JSONArray();
        if (users == null) return result;
        for (int i = 0; i < users.length(); i++) {
            Object item = users.get(i);
            String userId = item instanceof JSONObject ? ((JSONObject) item).optString("userID") : String.valueOf(item);
            JSONObject count = new JSONObject();
            count.put("userID", userId);
            count.put("unreadCount", getUnreadCount(context, userId, orgId, isGroup));
            result.put(count);
        }
        return result;
    }

    /**
     * The recent conversations, newest first, as contacts; a group entry carries the group id in
     * userId and serverName, and isSelected marks it a group (as Group.loadGroupItems does).
     */
    public static ArrayList<Contact2> loadRecentChats(Context context) {
        ArrayList<Contact2> contacts = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(RecentChatMessageTables.recentChatMessageDetailsUri, null,
                    "organizationId =?", new String[]{AuthenticatedUser.getInstance().getOrgId()}, "sortDate DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Contact2 contact = Contact2.fromCursor(cursor);
                    if (contact == null) continue;
                    String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
                    if (!TextUtils.isEmpty(groupId)) {
                        contact.serverName = groupId;
                        contact.userId = groupId;
                        contact.isSelected = true;
                        contact.name = cursor.getString(cursor.getColumnIndex("groupName"));
                        contact.profileThumbUrl = cursor.getString(cursor.getColumnIndex("groupProfileThumbURL"));
                    }
                    contacts.add(contact);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogUtils.logThrowable(LOG_TAG, e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return contacts;
    }
}
