/*
 * Sends the group-member update event and, when the reply carries a non-empty groupMembers array,
 * refreshes the locally held members of the group given at construction. The payload comes from
 * GroupService; if building it throws, the parent's default params are used instead.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.App;
import com.synomex.model.Group;
import com.synomex.service.GroupService;

import org.json.JSONArray;
import org.json.JSONObject;
import com.synomex.utils.LogUtils;

public class AddGroupMemberClientEvent extends SocketEventRequest {

    private Group group;

    public AddGroupMemberClientEvent(Context context, Group group){
        super(context);
        this.group = group;
    }

    @Override
    protected JSONObject buildParams() {
        try {
            // Any exception while building the member update is printed, and the method falls
            // through to the parent's params.
            return GroupService.getInstance().buildMemberUpdate(group);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return super.buildParams();
    }

    @Override
    public void onFailure(Object response) {
        handleError((JSONObject) response);
    }

    @Override
    protected void handleResponse(JSONObject response) {
        // The parent handling runs first. The member refresh follows only when groupMembers exists
        // and holds at least one entry, so an empty array leaves the local members untouched.
        super.handleResponse(response);

        try {
            if (response.has("groupMembers")) {
                JSONArray arr = response.getJSONArray("groupMembers");
                if (arr != null && arr.length() > 0) {
                    group.refreshMembers(App.getInstance().getApplicationContext(), response, group);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("AddGroupMemberClientEvent : parseResponse:: Exception = " + e.getMessage());
        }
    }

    @Override
    protected String getEventName() {
        return "addMembersToGroupV2";
    }

    @Override
    public void handleSuccess(JSONObject response) {
        super.handleSuccess(response);
    }

    @Override
    public void handleError(JSONObject errResponse) {
        super.handleError(errResponse);
    }
}
