/*
 * Sends "transferOwnerShipV2" over the socket to make newOwner the admin of the group. buildParams
 * starts from GroupService's activity payload built with code 6, then adds newAdminUserID and the
 * current userID. On failure it returns whatever object it has so far, which is empty if the
 * payload call threw, and not the superclass params. getContext returns the context given to the
 * constructor.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.GroupMember;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupService;

import org.json.JSONObject;

public class TransferOwnershipRequest extends SocketEventRequest implements ChatManager.ResponseCallback
{
    private Context localContext;
    private Group group;
    private GroupMember newOwner;

    public TransferOwnershipRequest(Context context, Group group, GroupMember newOwner) {
        super(context);
        this.localContext = context;
        this.group = group;
        this.newOwner = newOwner;
    }

    @Override
    protected JSONObject buildParams() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = GroupService.getInstance().buildActivityPayload(6, group, newOwner);
            jsonObject.put("newAdminUserID", newOwner.memberId);
            jsonObject.put("userID", AuthenticatedUser.getInstance().getUserId());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    protected String getEventName() {
        return "transferOwnerShipV2";
    }

    @Override
    protected Context getContext() {
        return localContext;
    }

}
