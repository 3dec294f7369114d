/*
 * Sends "updateGroupV2" over the socket. The payload is the activity payload GroupService builds
 * for the group with code 3 and no member, plus the group name and member list. If any step
 * throws, the superclass default params are sent. handleResponse only delegates.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.model.Group;
import com.synomex.service.GroupService;

import org.json.JSONObject;

public class UpdateGroupRequest2 extends SocketEventRequest
{
    private Group group;

    public UpdateGroupRequest2(Context context, Group group) {
        super(context);
        this.group = group;
    }

    @Override
    protected JSONObject buildParams() {
        JSONObject jsonObject = null;
        try {
            jsonObject = GroupService.getInstance().buildActivityPayload(3, group, null);
            jsonObject.put("groupName", group.groupName);
            jsonObject.put("groupMembers", GroupService.getInstance().buildMemberJsonArray(group));
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = super.buildParams();
        }
        return jsonObject;
    }

    @Override
    protected void handleResponse(JSONObject jsonObject) {
        super.handleResponse(jsonObject);
    }

    @Override
    protected String getEventName() {
        return "updateGroupV2";
    }

}
