/*
 * Sends a group's new profile image and thumbnail to its members over the socket event
 * "updateGroupV2". buildParams loads the group by ID and applies the new image keys to it. It then
 * builds a chat message of type 2 for the members and wraps it in an emit payload tagged
 * "groupUpdated", along with the member list and both image values. Successful responses are
 * passed on to the listener.
 */
package com.synomex.request;

import android.content.Context;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.GroupMember;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupService;
import com.synomex.utils.AppUtils;
import com.synomex.utils.KinsisLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateGroupRequest extends SocketEventRequest implements
        ChatManager.ResponseCallback {
    private String groupProfileImage;
    private String groupProfileThumb;
    private String groupId;

    /**
     * The image and thumbnail must be non-empty, or construction fails with a
     * NullPointerException; groupId is stored as given.
     */
    public UpdateGroupRequest(Context context, String groupProfileImage ,String groupProfileThumb,String groupId) throws Exception {
        super(context);

        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }

        if (AppUtils.isEmpty(groupProfileImage)) {
            throw new NullPointerException("Photo Id is null");
        }
        if (AppUtils.isEmpty(groupProfileThumb)) {
            throw new NullPointerException("file path is null");
        }

        this.groupProfileImage = groupProfileImage;
        this.groupProfileThumb  = groupProfileThumb;
        this.groupId = groupId;
    }

    @Override
    protected JSONObject buildParams() {
        try {

            GroupService groupService = GroupService.getInstance();
            Context context = App.getInstance().getApplicationContext();


            // If no group is returned, the next line throws, and the catch below falls back to the
            // base class's parameters.
            Group group = Group.findByGroupId(this.groupId);
            // The new values are set on the loaded group before it is passed to buildChatMessage
            // and buildMemberJsonArray.
            group.profileKey = this.groupProfileImage;
            group.updateProfileThumbnail = this.groupProfileThumb;


            // Every member ID of the group becomes a receiver.
            JSONArray receiverArray = toJsonArray(GroupMember.getMemberIds(context, group.groupId), null);

            // The message gets a freshly generated ID.
            JSONObject message = groupService.buildChatMessage
                    (2, AuthenticatedUser.getInstance(), group,
                            AppUtils.generateId(), null);


            JSONArray emitActivity = new JSONArray();
            emitActivity.put(message);

            JSONObject json = buildEmitPayload(context, receiverArray, null);

            json.put("groupID", group.groupId);
            json.put("groupMembers", groupService.buildMemberJsonArray(group));

            json.put("emitActivity", emitActivity);
            json.put("groupProfileImage", this.groupProfileImage);
            json.put("groupProfileThumb", this.groupProfileThumb);
            json.put("serverEvent", "groupUpdated");

            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.buildParams();
    }

    @Override
    protected String getEventName() {
        return "updateGroupV2";
    }

    /**
     * If the listener throws, the failure becomes an error built from the failed_update_group
     * string, and the exception message is logged.
     */
    @Override
    public void handleSuccess(JSONObject data) {
        try {
            listener.onResponse(null, data, this);
        } catch (Exception e) {
            handleError(new ApiError(-1, context.getResources().
                    getString(R.string.failed_update_group)).toJson());

            KinsisLogger.logDebug("GroupProfileUpdateClientEvent :: onSuccess : Exception =" + e.getMessage());
        }
    }
    public String getPhotoId() {
        return groupProfileImage;
    }
    public String getGroupId() {
        return groupId;
    }
}
