/*
 * Singleton group-chat service built on ApiService. Server group JSON, in either a full form or a
 * compact one-letter-key form, is turned into Group objects. The locally known group with the same
 * id is reused and updated in place, and nothing is saved. It also builds JSON payloads for group
 * creation and member-activity messages, and fires request objects whose listeners map each
 * outcome onto GroupCallback or ChatManager.ResponseCallback. In listeners that report back, a
 * non-null response means success and a non-null ApiError means failure. If both are null, no
 * callback runs. Exceptions during setup are printed, and no callback runs.
 */
package com.synomex.service;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.fragments.GroupInfoFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ApiError;
import com.synomex.model.Group;
import com.synomex.model.GroupMember;
import com.synomex.model.RecentChat;
import com.synomex.model.ChatMessage;
import com.synomex.model.UserContact;
import com.synomex.request.AddGroupMemberClientEvent;
import com.synomex.request.ClientEvent;
import com.synomex.request.GroupActivityMessagesRequest;
import com.synomex.request.GroupDetailsRequest;
import com.synomex.request.RemoveGroupClientEvent;
import com.synomex.request.RemoveMembersFromGroupClientEvent;
import com.synomex.request.ResignFromGroupEvent;
import com.synomex.request.TransferOwnershipRequest;
import com.synomex.request.UpdateGroupRequest2;
import com.synomex.scroll.ResponseListener;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FileUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupService extends ApiService {


    /**
     * Passed to GroupCallback so one callback can serve several operations. In this class only
     * ADD_GROUP_MEMBER, REMOVE_GROUP and REMOVE_GROUP_MEMBER are ever reported.
     */
    public enum GroupAction {
        ADD_GROUP,
        ADD_GROUP_MEMBER,
        ADD_REMOVE_GROUP_MEMBER,
        REMOVE_GROUP,
        REMOVE_GROUP_MEMBER,
        UPDATE_GROUP,
        LEAVE_BROADCAST
    }

    /**
     * Created lazily by getInstance and then kept; package-visible.
     */
    static GroupService instance;

    /**
     * Private, so getInstance is the only way to obtain the service. The base init runs once, for
     * the single instance.
     */
    private GroupService() {
        super.init();
    }

    public  interface GroupCallback{
        void onSuccess(GroupAction action);
        void onFailure(GroupAction action);

    }

    /**
     * Synchronized so that threads racing on the first call still get a single instance.
     */
    public static  synchronized GroupService getInstance(){
        if(instance == null){
            instance = new GroupService();
        }
        return instance;
    }

    /**
     * Unlike parseCompactGroup, every scalar field is reassigned from this JSON whether or not its
     * key is present. The thumbnail and the member list change only when their keys exist.
     */
    public static Group parseGroup(JSONObject json) throws JSONException {
        String groupId = (String) AppUtils.getJsonValue(json, "groupID");
        Group group = Group.findByGroupId(groupId);
        if(group == null){
            group = new Group();
        }
        group.orgId = (String) AppUtils.getJsonValue(json, "organizationID");
        group.groupId = groupId;
        group.groupName = (String) AppUtils.getJsonValue(json, "groupName");
        group.createdAt = (String) AppUtils.getJsonValue(json, "createdOn");
        group.imageUpdateDate = (String) AppUtils.getJsonValue(json, "imageUpdateDate");
        group.adminUserId = (String) AppUtils.getJsonValue(json, "adminUserID");
        group.allowedMediumTypes = (String) AppUtils.getJsonValue(json, "alllowTransmissionTypes");
        group.isPublic = AppUtils.getJsonBoolean(json, "isPublic");
        // The "isDelete" value is stored in isLocal.
        group.isLocal = AppUtils.getJsonBoolean(json, "isDelete");
        group.profileKey = (String) AppUtils.getJsonValue(json, "groupProfileImage");
        // "IsFavorite" is an integer flag. 1 means favourite; any other number, or a missing key,
        // means not.
        int favInt = json.has("IsFavorite") ? json.getInt("IsFavorite") : 0;
        group.isFavorite = favInt == 1;
        // "dateCreated" is read only when "createdOn" gave null or an empty string.
        if(TextUtils.isEmpty(group.createdAt)){
            group.createdAt = (String) AppUtils.getJsonValue(json, "dateCreated");
        }
        if(json.has("groupProfileThumb")){
            String thumb = (String) AppUtils.getJsonValue(json, "groupProfileThumb");
            // A changed thumbnail invalidates the cached and stored images
            if(thumb != null && !thumb.equals(group.profileThumbUrl)){
                App.getInstance().removeCachedBitmap(group.groupId);
                AppUtils.deleteCachedImage(group.profileThumbUrl);
                if(FileUtils.exists(group.profilePic)) {
                    FileUtils.delete(group.profilePic);
                }
            }
            // Stored even when null, so a null thumb clears the URL and leaves the cached images
            // in place.
            group.profileThumbUrl = thumb;
        }


        // When the key is present it replaces the whole member list; otherwise the existing
        // members stay. Null elements are skipped. An object entry fills id, join date, name,
        // phone and delete flag, and a bare string fills only the id. Any other type still adds a
        // member carrying only the group id.
        if (json.has("groupMembers")) {
            JSONArray memberArr = json.getJSONArray("groupMembers");
            ArrayList<GroupMember> members = new ArrayList<GroupMember>();
            if(memberArr != null){
                for(int i = 0 ; i < memberArr.length(); i++){
                    if(memberArr.isNull(i)){
                        continue;
                    }
                    Object member = memberArr.get(i);
                    GroupMember groupMember = new GroupMember();
                    groupMember.groupId = group.groupId;
                    if(member instanceof JSONObject){
                        JSONObject memberJson = memberArr.getJSONObject(i);
                        groupMember.memberId = (String) AppUtils.getJsonValue(memberJson, "userId");
                        groupMember.dateJoined = (String) AppUtils.getJsonValue(memberJson, "dateJoined");
                        groupMember.name = (String) AppUtils.getJsonValue(memberJson, "userName");
                        groupMember.phone = (String) AppUtils.getJsonValue(memberJson, "userPhone");
                        groupMember.deleted = AppUtils.getJsonBoolean(memberJson, "isDelete");
                    }else if(member instanceof String){
                        groupMember.memberId = (String)member;
                    }
                    members.add(groupMember);
                }
            }
            group.members = members;
        }
        return group;
    }

    /**
     * Partial update: each field changes only when its key is present. For example,
     * {"b":"g1","a":"Ops"} renames g1 and keeps its admin, flags and members. orgId is always
     * taken from the signed-in user, or set to null when there is none.
     */
    public static Group parseCompactGroup(JSONObject json) throws JSONException {
        String groupId = (String) AppUtils.getJsonValue(json, "b");
        Group group = Group.findByGroupId(groupId);
        if(group == null){
            group = new Group();
        }
        group.orgId = AuthenticatedUser.getInstance() == null ? null : AuthenticatedUser.getInstance().getOrgId();
        group.groupId = json.has("b") ? (String) AppUtils.getJsonValue(json, "b") : groupId;
        group.groupName = json.has("a") ? (String) AppUtils.getJsonValue(json, "a") : group.groupName;
        group.createdAt = json.has("e") ? (String) AppUtils.getJsonValue(json, "e") : group.createdAt;
        group.adminUserId = json.has("c") ? (String) AppUtils.getJsonValue(json, "c") : group.adminUserId;
        group.isPublic = json.has("o") ? AppUtils.getJsonBoolean(json, "o") : group.isPublic;
        group.isLocal = json.has("l") ? AppUtils.getJsonBoolean(json, "l") : group.isLocal;
        group.profileKey = json.has("groupProfileImage") ? (String) AppUtils.getJsonValue(json, "groupProfileImage") : group.profileKey;
        // Without "f", the stored favourite flag goes through 1/0 and back, so it is kept
        // unchanged.
        int favInt = json.has("f") ? json.getInt("f") : (group.isFavorite ? 1 : 0);
        group.isFavorite = favInt == 1;
        // Thumbnail handling is the same as in parseGroup, with "p" as the key.
        if(json.has("p")){
            String thumb = (String) AppUtils.getJsonValue(json, "p");
            if(thumb != null && !thumb.equals(group.profileThumbUrl)){
                App.getInstance().removeCachedBitmap(group.groupId);
                AppUtils.deleteCachedImage(group.profileThumbUrl);
                if(FileUtils.exists(group.profilePic)) {
                    FileUtils.delete(group.profilePic);
                }
            }
            group.profileThumbUrl = thumb;
        }

        // Only string entries set memberId. Object entries still add a member that carries only
        // the group id.
        if (json.has("d")) {
            JSONArray memberArr = json.getJSONArray("d");
            ArrayList<GroupMember> members = new ArrayList<GroupMember>();
            if(memberArr != null){
                for(int i = 0, len = memberArr.length(); i < len; i++){
                    if(memberArr.isNull(i)){
                        continue;
                    }
                    Object member = memberArr.get(i);
                    GroupMember groupMember = new GroupMember();
                    groupMember.groupId = group.groupId;
                    if(member instanceof String){
                        groupMember.memberId = (String)member;
                    }
                    members.add(groupMember);
                }
            }
            group.members = members;
        }
        return group;
    }

    /**
     * For a public group the list is the id of every contact for which isRoleHundred is false, not
     * the group's own members. For a private group it is the group's member ids in list order.
     */
    private JSONArray buildMemberArray(Group group){
        JSONArray jArray = new JSONArray();
        if(group.isPublic){
            for(UserContact userContact : UserContact.getAll()){
                if(userContact.isRoleHundred()){
                    continue;
                }
                jArray.put(userContact.userId);
            }
        } else {
            for(GroupMember member : group.members){
                jArray.put(member.memberId);
            }
        }
        return jArray;

    }

    /**
     * Builds one "newChatMessages" event addressed to the group. The current user is the sender,
     * the message text is empty, and the current time is formatted with a literal 'Z' suffix. The
     * "activityMetaData" object describes what changed.
     */
    public JSONObject buildChatMessage(int activityType, AuthenticatedUser authenticatedUser, Group group, String messageId, GroupMember groupMember)throws JSONException{
        JSONObject payload = new JSONObject();
        payload.put("serverEvent", "newChatMessages");
        payload.put("messageID", messageId);
        payload.put("senderUserID", authenticatedUser.getUserId());
        payload.put("targetID", group.groupId);
        payload.put("senderName", authenticatedUser.getName());
        payload.put("contentType", 6);
        payload.put("targetType", 2);
        String date = AppUtils.formatDate(ChatUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        payload.put("createdDate", date);
        payload.put("organizationID", authenticatedUser.getOrgId());
        payload.put("sourceTransmissionMediumType", 0);
        payload.put("message", "");

        JSONObject activityMeta = new JSONObject();
        activityMeta.put("activityType", activityType);
        activityMeta.put("senderUserID", authenticatedUser.getUserId());
        if(groupMember != null){
            activityMeta.put("affectedUserID", groupMember.memberId);
            activityMeta.put("affectedUserName", groupMember.name);
        }
        // Written only when true; for private groups the key is absent.
        if(group.isPublic){
            activityMeta.put("isPublic", group.isPublic);
        }
        // Type 3 carries the new name; type 2 carries the updated thumbnail and the image key.
        // Other types add neither.
        if(activityType == 3){
            activityMeta.put("groupName", group.groupName);
        } else if(activityType == 2){
            activityMeta.put("groupProfileThumb", group.updateProfileThumbnail);
            activityMeta.put("groupProfileImage", group.profileKey);
        }
        payload.put("activityMetaData", activityMeta);
        return payload;
    }

    /**
     * Recipients are the member ids stored locally for the group. The result is buildEmitPayload's
     * base object plus "groupID" and an "emitActivity" array holding a single chat message with a
     * freshly generated id.
     */
    public JSONObject buildActivityPayload(int activityType, Group group, GroupMember groupMember) throws JSONException {
        Context context = App.getInstance().getApplicationContext();
        JSONArray memberIdArr = toJsonArray(GroupMember.getMemberIds(context, group.groupId), null);
        // For activity type 4 the affected member is added to the recipients as well
        if(activityType == 4) {
            // groupMember must be non-null for type 4. Other types accept null and simply omit the
            // affected-user fields.
            memberIdArr.put(groupMember.memberId);
        }

        JSONArray emitActivity = new JSONArray();
        JSONObject chatMessage = buildChatMessage(activityType, AuthenticatedUser.getInstance(), group, AppUtils.generateId(), groupMember);
        emitActivity.put(chatMessage);

        JSONObject activityPayload = buildEmitPayload(App.getInstance().getApplicationContext(), memberIdArr, null);
        activityPayload.put("groupID", group.groupId);
        activityPayload.put("emitActivity", emitActivity);
        return activityPayload;
    }

    /**
     * A type-4 activity with the first member as the affected user, plus every member id under
     * "groupMembers". group.members must be non-empty, or get(0) throws.
     */
    public JSONObject buildMemberUpdate(Group group)throws JSONException{
        JSONObject memberPayload = buildActivityPayload(4, group, group.members.get(0));
        JSONArray memberArr = new JSONArray();
        for(GroupMember member : group.members){
            memberArr.put(member.memberId);
        }
        memberPayload.put("groupMembers", memberArr);
        return memberPayload;
    }

    /**
     * The broadcast and onSuccess run only when a response object arrives, and both treat the
     * first entry of group.members as the added member. A response object wins even if an ApiError
     * is also present.
     */
    public void addGroupMember(final Group group, final GroupCallback callback){
        try{

            AddGroupMemberClientEvent addGroupMemberClientEvent = new AddGroupMemberClientEvent(App.getInstance().getApplicationContext(), group);
            addGroupMemberClientEvent.setListener(new ResponseListener() {
                @Override
                public void onResponse(ApiError apiError, Object responseObject, ClientEvent clientEvent) {
                    if(responseObject != null) {
                        Context context = App.getInstance().getApplicationContext();
                        String broadcast = "${applicationId}.GROUP_MEMBER_ADDED";
                        GroupInfoFragment.sendMemberBroadcast(context, broadcast, group.members.get(0));
                        callback.onSuccess(GroupAction.ADD_GROUP_MEMBER);
                    } else if(apiError != null){
                        callback.onFailure(GroupAction.ADD_GROUP_MEMBER);
                    }
                }
            });
            addGroupMemberClientEvent.fire();

        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * The listener ignores the result, so callers get no notice of success or failure.
     */
    public void fetchGroup(String groupId){
        try{
            GroupDetailsRequest detailsRequest = new GroupDetailsRequest(App.getInstance().getApplicationContext(), groupId);
            detailsRequest.setListener(new ResponseListener() {
                @Override
                public void onResponse(ApiError apiError, Object responseObject, ClientEvent clientEvent) {

                }
            });
            detailsRequest.fire();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Looks the group up by id and sends a TransferOwnershipRequest for the given member. A null
     * lookup result is passed on as it is. On failure, the raw response object, possibly null,
     * goes to onFailure.
     */
    public void updateGroupMember(String targetGroupId, final GroupMember groupMember, final ChatManager.ResponseCallback<JSONObject> callback){
        try{
            Group group = Group.findByGroupId(targetGroupId);
            TransferOwnershipRequest transferOwnershipRequest = new TransferOwnershipRequest(App.getInstance().getApplicationContext(), group, groupMember);
            transferOwnershipRequest.setListener(new ResponseListener() {
                @Override
                public void onResponse(ApiError apiError, Object responseObject, ClientEvent clientEvent) {
                    if(apiError != null){
                        callback.onFailure((JSONObject)responseObject);
                    }  else if(responseObject != null){
                        callback.onSuccess((JSONObject)responseObject);
                    }
                }
            });
            transferOwnershipRequest.fire();

        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The response is checked first, so a response object means success even when an ApiError is
     * also present.
     */
    public void removeGroup(String groupId, final GroupCallback callback){
        try{
            RemoveGroupClientEvent removeGroupClientEvent = new RemoveGroupClientEvent(App.getInstance().getApplicationContext(), groupId);
            removeGroupClientEvent.setListener(new ResponseListener() {
                @Override
                public void onResponse(ApiError apiError, Object responseObject, ClientEvent clientEvent) {
                    if(responseObject != null) {
                        callback.onSuccess(GroupAction.REMOVE_GROUP);
                    } else if(apiError != null){
                        callback.onFailure(GroupAction.REMOVE_GROUP);
                    }
                }
            });
            removeGroupClientEvent.fire();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The new name is written to the local group before the request, so it stays changed even if
     * the server rejects it. If no group has that id, the assignment throws, the exception is
     * printed, and no callback runs.
     */
    public void renameGroup(String groupId, String newName, final ChatManager.ResponseCallback<JSONObject> callback){
        try{
            Group group = Group.findByGroupId(groupId);
            group.groupName = newName;
            UpdateGroupRequest2 updateGroupRequest = new UpdateGroupRequest2(App.getInstance().getApplicationContext(), group);
            updateGroupRequest.setListener(new ResponseListener() {
                @Override
                public void onResponse(ApiError apiError, Object responseObject, ClientEvent clientEvent) {
                    if(apiError != null){
                        callback.onFailure(null);
                    }  else if(responseObject != null){
                        callback.onSuccess((JSONObject)responseObject);
                    }
                }
            });
            updateGroupRequest.fire();

        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Each entry's "isAdmin" comes from group.isAdmin(), not from the member, so every entry
     * carries the same 1 or 0.
     */
    public JSONArray buildMemberJsonArray(Group group)throws JSONException{
        JSONArray memberArr = new JSONArray();
        for(GroupMember groupMember : group.members){
            JSONObject o = new JSONObject();
            o.put("isDelete", groupMember.deleted);
            o.put("userId", groupMember.memberId);
            o.put("groupID", group.groupId);
            o.put("isAdmin", group.isAdmin() ? 1 : 0);
            memberArr.put(o);
        }
        return memberArr;
    }


    /**
     * Disconnects only when the base class's socketManager and its socket both exist.
     */
    public void stopSync(){
        if(socketManager != null && socketManager.socket != null){
            socketManager.socket.disconnect();
        }
    }

    @Override
    public boolean isConnected(){
        return socketManager.isConnected();
    }


    /**
     * Same flow as addGroupMember: on a response, the first member is broadcast as removed before
     * onSuccess.
     */
    public void removeGroupMember(Group group, final GroupCallback callback){
        try{
            RemoveMembersFromGroupClientEvent removeMember = new RemoveMembersFromGroupClientEvent(App.getInstance().getApplicationContext(), group);
            removeMember.setListener(new ResponseListener() {
                @Override
                public void onResponse(ApiError apiError, Object responseObject, ClientEvent clientEvent) {
                    if(responseObject != null) {
                        Context context = App.getInstance().getApplicationContext();
                        String broadcast = "${applicationId}.GROUP_MEMBER_REMOVED";
                        GroupInfoFragment.sendMemberBroadcast(context, broadcast, group.members.get(0));
                        callback.onSuccess(GroupAction.REMOVE_GROUP_MEMBER);
                    } else if(apiError != null){
                        callback.onFailure(GroupAction.REMOVE_GROUP_MEMBER);
                    }
                }
            });
            removeMember.fire();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A null id does nothing. The local "created" message is stored before the activity messages
     * are requested. Each step catches its own errors, so a failure in the first does not stop the
     * second.
     */
    public void initGroup(String groupId) {
        if(groupId == null){
            return;
        }
        try{
            createGroupNotification(groupId);
            requestActivityMessages(groupId);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /** Brings the group's activity messages (joins, leaves, renames) into the store. */
    public void requestActivityMessages(String groupId) {
        try{
            GroupActivityMessagesRequest groupActivityMessagesRequest = new GroupActivityMessagesRequest(App.getInstance().getApplicationContext(), groupId);
            // The request is given the main looper. The listener does nothing with the result.
            groupActivityMessagesRequest.setLooper(Looper.getMainLooper());
            groupActivityMessagesRequest.setListener(new ResponseListener() {
                @Override
                public void onResponse(ApiError apiError, Object responseObject, ClientEvent clientEvent) {

                }
            });
            groupActivityMessagesRequest.fire();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void deleteGroup(String groupId, final GroupCallback callback) {
        try{
            // A group not known locally counts as already removed, so success is reported without
            // any request. Otherwise the user resigns through ResignFromGroupEvent, and ApiError
            // is checked before the response.
            Group group = Group.findByGroupId(groupId);
            if(group == null){
                callback.onSuccess(GroupAction.REMOVE_GROUP);
                return;
            }
            ResignFromGroupEvent resignFromGroupEvent = new ResignFromGroupEvent(App.getInstance().getApplicationContext(), group);
            resignFromGroupEvent.setListener(new ResponseListener() {
                @Override
                public void onResponse(ApiError apiError, Object responseObject, ClientEvent clientEvent) {
                    if(apiError != null){
                        callback.onFailure(GroupAction.REMOVE_GROUP);
                    }  else if(responseObject != null){
                        callback.onSuccess(GroupAction.REMOVE_GROUP);
                    }
                }
            });
            resignFromGroupEvent.fire();

        } catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * A type-5 activity naming the first member, with every member id under "groupMembers". Unlike
     * type 4, buildActivityPayload does not add the affected member to the recipients.
     * group.members must be non-empty.
     */
    public JSONObject buildMemberRemovalPayload(Group group) throws JSONException{
        JSONObject payload = buildActivityPayload(5, group, group.members.get(0));
        JSONArray memberArr = new JSONArray();
        for(GroupMember groupMember : group.members){
            memberArr.put(groupMember.memberId);
        }
        payload.put("groupMembers", memberArr);
        return payload;
    }

    // Stores a local system message in the new group's chat
    public void createGroupNotification(String groupId) {
        try{
            ChatMessage chatMessage = ChatMessage.createTextMessage(groupId, "You created this group");
            chatMessage.setMessageId("01020345678");
            chatMessage.setSortDate(ChatUtils.now());
            chatMessage.setMessageDeleted(true);
            chatMessage.setMessageType(6);
            if(chatMessage != null){
                chatMessage.saveToDatabase(App.getInstance().getApplicationContext());
                RecentChat.updateRecentChat(App.getInstance().getApplicationContext(), chatMessage);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Mutates group.members by inserting the creator at index 0, so calling this twice for one
     * group adds the creator twice; members must be non-null. For a private group the creator's id
     * comes first in "groupMembers". For a public group that list is built from contacts instead.
     */
    public JSONObject buildCreateGroupPayload(Group group) throws JSONException {
        JSONObject payload = buildBaseObject(App.getInstance().getApplicationContext());
        payload.put("action", "createGroupV3");
        payload.put("groupName", group.groupName);
        payload.put("isPublic", group.isPublic);
        payload.put("adminUserID", group.adminUserId);
        payload.put("groupID", group.groupId);
        payload.put("senderName", AuthenticatedUser.getInstance().getName());
        group.members.add(0, createCreatorMember(group));
        payload.put("groupMembers", buildMemberArray(group));
        return payload;
    }

    /**
     * Built from the signed-in user, so AuthenticatedUser.getInstance() must be non-null.
     */
    public GroupMember createCreatorMember(Group group){
        GroupMember groupMember = new GroupMember();
        groupMember.memberId = AuthenticatedUser.getInstance().getUserId();
        groupMember.groupId = group.groupId;
        groupMember.name = AuthenticatedUser.getInstance().getName();
        return groupMember;
    }


}
