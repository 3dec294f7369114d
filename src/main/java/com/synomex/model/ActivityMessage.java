/*
 * Turns group activity payloads carried by chat messages into local group changes, a stored
 * activity row and the message's notice text. The apply methods read the affected user and
 * activity type from the JSON. Some of them change the stored Group (name, image, members, admin)
 * when the message's target type is 2. They insert an ActivityMessage through the content resolver
 * and then set the message content from ChatMessage.buildNoticeText, using resolved display names.
 * Some variants read named keys such as "affectedUserID", while the WithGroup ones read keys "2"
 * and "0" and take the name and public flag from a passed Group. notifyMemberAdded and
 * notifyMemberRemoved keep member rows in step and broadcast the change.
 */
package com.synomex.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.BaseActivity;
import com.synomex.database.DatabaseContract;
import com.synomex.fragments.GroupInfoFragment;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupService;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMessage {

    /**
     * The six fields map one to one onto the columns written by toContentValues. The apply methods
     * fill only messageId, senderUserId, affectedUserId and activityType, so sender name and phone
     * are stored as null for rows they insert.
     */
    private String messageId;
    private String senderUserId;
    private String senderName;
    private String senderPhone;
    private String affectedUserId;
    /**
     * Every factory here stores 0 when the payload carries no activity type.
     */
    private int activityType;

    /**
     * Reads the nested object under key and returns null when getJsonValue gives null or the
     * object has no entries, so callers get null rather than an instance with every field unset.
     * Otherwise parsing goes through fromJson, and a value that is not a JSONObject fails the cast
     * with ClassCastException.
     */
    public static ActivityMessage fromJsonField(String key, JSONObject jsonObject) throws JSONException {

        JSONObject activityJson = (JSONObject) AppUtils.getJsonValue(jsonObject, key);
        if (activityJson == null || activityJson.length() == 0) {
            return null;
        }
        return fromJson(activityJson);
    }

    /**
     * Copies the six named keys into a new instance without touching the database. Each value is
     * cast directly, so activityType must arrive as a JSON integer and the ids as strings. An
     * absent activityType becomes 0.
     */
    public static ActivityMessage fromJson(JSONObject jsonObject) throws JSONException {

        String messageId = (String) AppUtils.getJsonValue(jsonObject, "messageID");
        String senderUserId = (String) AppUtils.getJsonValue(jsonObject, "senderUserID");
        String senderName = (String) AppUtils.getJsonValue(jsonObject, "senderName");
        String senderPhone = (String) AppUtils.getJsonValue(jsonObject, "senderPhone");
        String affectedUserId = (String) AppUtils.getJsonValue(jsonObject, "affectedUserID");
        Integer activityType = (Integer) AppUtils.getJsonValue(jsonObject, "activityType");

        ActivityMessage activity = new ActivityMessage();
        activity.setMessageId(messageId);
        activity.setSenderUserId(senderUserId);
        activity.setSenderName(senderName);
        activity.setSenderPhone(senderPhone);
        activity.setAffectedUserId(affectedUserId);
        activity.setActivityType(activityType != null ? activityType : 0);
        return activity;
    }

    /**
     * Handles a payload with named keys: group side effects for group targets, then recording the
     * activity and rewriting the message's text. The same ChatMessage instance is returned after
     * mutation. It returns null instead when a member-removal notice concerns a public group the
     * current user is not in, and in that case no activity row is inserted and the text is left
     * unchanged.
     */
    public static ChatMessage applyActivity(ChatMessage message, JSONObject jsonObject) throws JSONException {

        String affectedUserId = (String) AppUtils.getJsonValue(jsonObject, "affectedUserID");
        Integer activityType = (Integer) AppUtils.getJsonValue(jsonObject, "activityType");
        String groupName = (String) AppUtils.getJsonValue(jsonObject, "groupName");
        // isPublic accepts an integer or a boolean: {"isPublic":1} gives true, {"isPublic":0}
        // gives false, and a boolean goes through getJsonBoolean. A missing key leaves false.
        boolean isPublic = false;
        Object publicFlag = AppUtils.getJsonValue(jsonObject, "isPublic");
        if (publicFlag != null) {
            isPublic = publicFlag instanceof Integer
                    ? jsonObject.getInt("isPublic") == 1
                    : AppUtils.getJsonBoolean(jsonObject, "isPublic");
        }
        // Group state is touched only for target type 2. For any other target the method goes
        // straight to recording the activity and building the text.
        if (message.getTargetType() == 2) {
            AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
            Group group = Group.findByGroupId(message.getTargetId());
            if (group != null) {
                // Type 3 writes the payload's groupName both to the stored group and to the cached
                // group name so the two agree.
                if (activityType == 3) {
                    Group.updateGroupName(group.groupId, groupName);
                    AppUtils.updateCachedGroupName(group.groupId, groupName);
                } else if (activityType == 2) {
                    // Type 2 refreshes the profile image fields from this same payload and saves
                    // the group.
                    updateGroupProfile(group, jsonObject);
                } else if (activityType == 5) {
                    // Hide the notice for admin users
                    if (AppUtils.isAdminUser() && message != null) {
                        message.setMessageDeleted(true);
                    }
                    // The group is looked up again after notifyMemberRemoved, so the
                    // public-membership check reads what that call left in storage rather than the
                    // earlier object.
                    notifyMemberRemoved(group, affectedUserId);
                    // A public group the current user is not a member of shows no notice
                    Group pubGroup = Group.findByGroupId(message.getTargetId());
                    if (pubGroup != null && pubGroup.isPublic && !pubGroup.isCurrentUserMember()) {
                        // Returning here skips the activity insert and the notice text below.
                        return null;
                    }
                } else if (activityType == 4) {
                    if (AppUtils.isAdminUser() && message != null) {
                        message.setMessageDeleted(true);
                    }
                    notifyMemberAdded(group, affectedUserId);
                } else if (activityType == 6) {
                    // Type 6 makes the affected user the group's admin and saves the group.
                    // groupName is replaced by the sender's name, which is what buildNoticeText
                    // then receives as its group name argument.
                    group.adminUserId = affectedUserId;
                    groupName = message.getSenderName();
                    group.updateInDb(App.getInstance().getApplicationContext());
                }


            } else if (
                    (activityType == 4 && authenticatedUser.belongsToUser(affectedUserId))
                            || (activityType == 1 && authenticatedUser.belongsToUser(affectedUserId))
                            || (activityType == 1 && isPublic)) {
                // Reached only when the group is not stored locally. It is fetched when the
                // current user is the one affected by type 4 or type 1, or when type 1 arrives for
                // a public group.
                GroupService.getInstance().fetchGroup(message.getTargetId());
            }
        }

        // The row takes its ids from the ChatMessage, not from the payload's messageID, and is
        // inserted for every target type.
        ActivityMessage activity = new ActivityMessage();
        activity.setMessageId(message.getMessageId());
        activity.setSenderUserId(message.getSenderId());
        activity.setAffectedUserId(affectedUserId);
        activity.setActivityType(activityType != null ? activityType : 0);
        activity.insert(App.getInstance().getApplicationContext());

        // Chooses whose name fills the notice: the sender for types 3, 2 and 1, otherwise the
        // affected user. For type 4 with affectedUserID "u7" the name of u7 is used; for type 3
        // the sender's name is used.
        String userForChangedActivity = (activityType == 3
                || activityType == 2
                || activityType == 1)
                ? message.getSenderId()
                : affectedUserId;
        // resolveDisplayName gives an empty string for an empty id and the localized label_you
        // string for the current user.
        String affectedUserName = resolveDisplayName(userForChangedActivity);

        String senderDisplayName = resolveDisplayName(message.getSenderId());

        // The built text replaces whatever content the message carried before.
        String text = ChatMessage.buildNoticeText(activityType, message.getSenderId(), groupName, affectedUserName, isPublic, senderDisplayName, userForChangedActivity);
        message.getContent().setMessageContent(text);
        return message;
    }

    /**
     * Reads the affected user and type from keys "2" and "0", and takes groupName and isPublic
     * from the passed group instead of the payload; with a null group they stay "" and false.
     * Unlike applyActivity, it never marks the message deleted for admins. It fetches a missing
     * group only when the current user is the affected one of type 4 or 1.
     */
    public static ChatMessage applyActivityWithGroup(ChatMessage message, JSONObject jsonObject, Group group) throws JSONException {
        String affectedUserId = (String) AppUtils.getJsonValue(jsonObject, "2");
        Integer activityType = (Integer) AppUtils.getJsonValue(jsonObject, "0");
        String groupName = "";
        boolean isPublic = false;
        if (message.getTargetType() == 2) {
            AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
            if (group != null) {
                groupName = group.groupName;
                isPublic = group.isPublic;
                if (activityType == 3) {
                    // Type 3 here writes the group's current name back to storage and the cache,
                    // since no name is read from the payload.
                    Group.updateGroupName(group.groupId, group.groupName);
                    AppUtils.updateCachedGroupName(group.groupId, group.groupName);
                }
                else if (activityType == 2) {
                    // updateGroupProfile still reads its named keys, such as "groupProfileImage",
                    // from this payload.
                    updateGroupProfile(group, jsonObject);
                } else if (activityType == 5) {
                    notifyMemberRemoved(group, affectedUserId);
                    // A public group the current user is not a member of shows no notice
                    Group pubGroup = Group.findByGroupId(message.getTargetId());
                    if (pubGroup != null && pubGroup.isPublic && !pubGroup.isCurrentUserMember()) {
                        return null;
                    }
                } else if (activityType == 4) {
                    notifyMemberAdded(group, affectedUserId);
                } else if (activityType == 6) {
                    group.adminUserId = affectedUserId;
                    groupName = message.getSenderName();
                    group.updateInDb(App.getInstance().getApplicationContext());
                }
            } else if (
                    (activityType == 4 && authenticatedUser.belongsToUser(affectedUserId))
                            || (activityType == 1 && authenticatedUser.belongsToUser(affectedUserId))
                ) {
                GroupService.getInstance().fetchGroup(message.getTargetId());
            }
        }

        ActivityMessage activity = new ActivityMessage();
        activity.setMessageId(message.getMessageId());
        activity.setSenderUserId(message.getSenderId());
        activity.setAffectedUserId(affectedUserId);
        activity.setActivityType(activityType != null ? activityType : 0);
        activity.insert(App.getInstance().getApplicationContext());

        String userForChangedActivity = (activityType == 3
                || activityType == 2
                || activityType == 1)
                ? message.getSenderId()
                : affectedUserId;
        String affectedUserName = resolveDisplayName(userForChangedActivity);

        String senderDisplayName = resolveDisplayName(message.getSenderId());

        String text = ChatMessage.buildNoticeText(activityType, message.getSenderId(), groupName, affectedUserName, isPublic, senderDisplayName, userForChangedActivity);
        message.getContent().setMessageContent(text);
        return message;
    }

    /**
     * Records the activity and builds the notice text from named keys without changing any stored
     * group or member. The group name and public flag come from the payload.
     */
    public static ChatMessage applyActivityForUser(ChatMessage message, JSONObject jsonObject, String adminUserId) throws JSONException {

        String affectedUserId = (String) AppUtils.getJsonValue(jsonObject, "affectedUserID");
        Integer activityType = (Integer) AppUtils.getJsonValue(jsonObject, "activityType");
        String groupName = (String) AppUtils.getJsonValue(jsonObject, "groupName");
        boolean isPublic = false;
        Object publicFlag = AppUtils.getJsonValue(jsonObject, "isPublic");
        if (publicFlag != null) {
            isPublic = publicFlag instanceof Integer
                    ? jsonObject.getInt("isPublic") == 1
                    : AppUtils.getJsonBoolean(jsonObject, "isPublic");
        }

        ActivityMessage activity = new ActivityMessage();
        activity.setMessageId(message.getMessageId());
        activity.setSenderUserId(message.getSenderId());
        activity.setAffectedUserId(affectedUserId);
        activity.setActivityType(activityType != null ? activityType : 0);
        activity.insert(App.getInstance().getApplicationContext());

        String userForChangedActivity = (activityType == 3
                || activityType == 2
                || activityType == 1)
                ? message.getSenderId()
                : affectedUserId;
        String affectedUserName = resolveDisplayName(userForChangedActivity);

        String senderDisplayName = resolveDisplayName(message.getSenderId());

        String text = ChatMessage.buildNoticeText(activityType, message.getSenderId(), groupName, affectedUserName, isPublic, senderDisplayName, userForChangedActivity);
        message.getContent().setMessageContent(text);
        return message;
    }

    /**
     * Reads keys "2" and "0", records the activity and resolves names, but sets the message text
     * only when a group is passed. With a null group the activity row is still inserted and the
     * content is left as it was.
     */
    public static ChatMessage applyActivityWithGroupInfo(ChatMessage message, JSONObject jsonObject, String adminUserId, Group group) throws JSONException {
        String affectedUserId = (String) AppUtils.getJsonValue(jsonObject, "2");
        Integer activityType = (Integer) AppUtils.getJsonValue(jsonObject, "0");


        ActivityMessage activity = new ActivityMessage();
        activity.setMessageId(message.getMessageId());
        activity.setSenderUserId(message.getSenderId());
        activity.setAffectedUserId(affectedUserId);
        activity.setActivityType(activityType != null ? activityType : 0);
        activity.insert(App.getInstance().getApplicationContext());

        String userForChangedActivity = (activityType == 3
                || activityType == 2
                || activityType == 1)
                ? message.getSenderId()
                : affectedUserId;
        String affectedUserName = resolveDisplayName(userForChangedActivity);

        String senderDisplayName = resolveDisplayName(message.getSenderId());

        if (group != null) {
            String text = ChatMessage.buildNoticeText(activityType, message.getSenderId(), group.groupName, affectedUserName, group.isPublic, senderDisplayName, userForChangedActivity);
            message.getContent().setMessageContent(text);
        }

        return message;
    }

    /**
     * Announces the removal, then reacts according to who was removed. If it is the current user,
     * the group is removed or left; a customer then has recent chats and that user's messages
     * cleared and is logged out, while other users get a broadcast to return to the recent chat
     * list. Otherwise the member row is deleted, and for a customer or an affected contact with
     * isRoleHundred, that contact's messages are removed and a closed-window broadcast is sent.
     * The group people update is sent in every case.
     */
    public static void notifyMemberRemoved(Group groupToNotify, String userId) {
        GroupMember member = GroupMember.newMember(userId, groupToNotify.groupId);
        GroupInfoFragment.sendMemberBroadcast(App.getInstance().getApplicationContext(), "${applicationId}.GROUP_MEMBER_REMOVED", member);

        // The contact is looked up before any member row is deleted or any message removed.
        UserContact affectedUser = UserContact.getByUserId(member.memberId);

        if (AuthenticatedUser.getInstance().belongsToUser(member.memberId)) {
            Group.removeGroupOrLeave(App.getInstance().getApplicationContext(), groupToNotify.groupId);
            if (AuthenticatedUser.getInstance().isCustomer()) {
                RecentChat.clearRecentChats();
                ChatMessage.removeMessage(affectedUser);

                BaseActivity.logoutUser();
            } else {
                Intent gotoRecent = new Intent("${applicationId}.ACTION_NAVIGATE_TO_RECENT_CHAT");
                gotoRecent.putExtra("extra_group_unikey", groupToNotify.groupId);
                App.getInstance().getApplicationContext().sendBroadcast(gotoRecent);
            }

        } else {
            member.delete(App.getInstance().getApplicationContext());

            if (AuthenticatedUser.getInstance().isCustomer()) {
                ChatMessage.removeMessage(affectedUser);
                App.getInstance().getApplicationContext().sendBroadcast(new Intent("${applicationId}.ACTION_CLOSED_WINDOW"));
            } else if (affectedUser != null && affectedUser.isRoleHundred()) {
                ChatMessage.removeMessage(affectedUser);
                App.getInstance().getApplicationContext().sendBroadcast(new Intent("${applicationId}.ACTION_CLOSED_WINDOW"));
            }
        }

        ChatManager.notifyGroupPeopleUpdate(App.getInstance().getApplicationContext());

    }

    /**
     * Updates the group's image fields from the payload and always saves the group at the end.
     * profileKey is overwritten with the groupProfileImage value. imageUpdateDate is set to the
     * current time, with milliseconds and a literal 'T' and 'Z' in the pattern.
     */
    private static void updateGroupProfile(Group group, JSONObject jsonObject) throws JSONException {
        group.profileKey = (String) AppUtils.getJsonValue(jsonObject, "groupProfileImage");
        group.imageUpdateDate = AppUtils.formatDate(ChatUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Thumbnail fields change only when the payload has groupProfileThumb. A non-null value
        // that differs from the stored URL first drops the cached bitmap, the cached image for the
        // old URL and the local profile file, so the old picture is not reused.
        if (jsonObject.has("groupProfileThumb")) {
            String recentProfileThumb = (String) AppUtils.getJsonValue(jsonObject, "groupProfileThumb");
            if (recentProfileThumb != null && !recentProfileThumb.equals(group.profileThumbUrl)) {
                App.getInstance().removeCachedBitmap(group.groupId);
                AppUtils.deleteCachedImage(group.profileThumbUrl);
                if (FileUtils.exists(group.profilePic)) {
                    FileUtils.delete(group.profilePic);
                }
            }

            // The new thumb URL is stored even when it is null or equal to the old one.
            group.profileThumbUrl = recentProfileThumb;
            AppUtils.updateCachedGroupName(group.groupId, group.groupName);
        }

        group.updateInDb(App.getInstance().getApplicationContext());


    }

    /**
     * Looks up the group only to pass its admin id, which is null when the group is not stored. It
     * then delegates to applyActivityForUser, so no group state changes.
     */
    public static ChatMessage applyGroupActivity(ChatMessage message, JSONObject jsonObject) throws JSONException {

        Group group = Group.findByGroupId(message.getTargetId());
        String adminUserId = group == null
                ? null
                : group.adminUserId;
        return applyActivityForUser(message, jsonObject, adminUserId);
    }

    /**
     * Works like applyGroupActivity but with a group supplied by the caller. It delegates to
     * applyActivityWithGroupInfo, which uses that group's name and public flag for the text.
     */
    public static ChatMessage applyGroupActivityWithGroup(ChatMessage message, JSONObject jsonObject, Group group) throws JSONException {

        String adminUserId = group == null
                ? null
                : group.adminUserId;

        return ActivityMessage.applyActivityWithGroupInfo(message, jsonObject, adminUserId, group);
    }

    /**
     * Does nothing for a null member id. Otherwise the member row is updated when exists() reports
     * it and inserted when not, so repeated adds go to update once the row exists. The added
     * broadcast is sent after the write.
     */
    public static void notifyMemberAdded(Group group, String memberId) {
        if (memberId != null) {
            GroupMember member = GroupMember.newMember(memberId, group.groupId);
            if (member.exists()) {
                member.update(App.getInstance().getApplicationContext());
            } else {
                member.insert(App.getInstance().getApplicationContext());
            }
            GroupInfoFragment.sendMemberBroadcast(App.getInstance().getApplicationContext(), "${applicationId}.GROUP_MEMBER_ADDED", member);
        }
    }

    /**
     * Package-private helper shared by the apply methods. A null or empty id gives "", the current
     * user gives the localized label_you string, and anyone else gets the name from
     * UserContact.getName.
     */
    static String resolveDisplayName(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return "";
        }

        if (ChatUtils.isCurrentUser(userId)) {
            return App.getInstance().getApplicationContext().getResources().getString(R.string.label_you);
        }

        return UserContact.getName(App.getInstance().getApplicationContext(), userId);
    }

    /**
     * Writes toContentValues to the group activity table through the application context's
     * resolver. Any exception is caught and printed, so callers continue after a failed insert.
     */
    public int insert(Context context) {
        try {

            ContentValues values = toContentValues();
            context.getApplicationContext()
                    .getContentResolver().insert(DatabaseContract.GroupActivityTable.groupActivityUri, values);
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public int getActivityType() {
        return activityType;
    }

    public String getAffectedUserId() {
        return affectedUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }

    /**
     * Column names here must match the group activity table. activityType is stored as an int and
     * unset strings as null.
     */
    public ContentValues toContentValues() {

        ContentValues values = new ContentValues();
        values.put("activityMessageID", messageId);
        values.put("senderUserId", senderUserId);
        values.put("senderUserName", senderName);
        values.put("senderPhone", senderPhone);
        values.put("activityType", activityType);
        values.put("affectedUserID", affectedUserId);
        return values;
    }

    public void setSenderPhone(String senderPhone) {
        this.senderPhone = senderPhone;
    }

    public void setAffectedUserId(String affectedUserId) {
        this.affectedUserId = affectedUserId;
    }

    /**
     * True only when Group.getAdminUserId returns a non-empty id that is the current user. An
     * empty id gives false, and so does a non-empty id of another user.
     */
    public boolean isCurrentUser(String administratorUserId) {
        String adminUserId = Group.getAdminUserId(administratorUserId);
        return !(TextUtils.isEmpty(adminUserId) || !ChatUtils.isCurrentUser(adminUserId));
    }
}
