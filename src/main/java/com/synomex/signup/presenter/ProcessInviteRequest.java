/*
 * Sends the verification key and invitation id from the authentication step together with this
 * device's id. It stores the person id the server returns so the create-user step can send it.
 */
package com.synomex.signup.presenter;

import com.synomex.App;
import com.synomex.utils.AppUtils;

import org.json.JSONObject;

public class ProcessInviteRequest extends SocketRequest {
    public ProcessInviteRequest(InviteSession session) throws Exception {
        super(session);
    }

    @Override
    protected JSONObject buildParams() {

        JSONObject params = new JSONObject();
        try {
            params.put("userId", false);
            params.put("validationCode", session.validationKey);
            params.put("invitationID", session.invitationId);
            params.put("organizationID", false);
            params.put("deviceID", AppUtils.getDeviceId(App.getInstance().getApplicationContext()));
            params.put("action", getAction());
            params.put("token", "abc");
        }catch(Exception e){
            e.printStackTrace();
        }

        return params;
    }

    @Override
    protected void handleResponse(JSONObject response) {
        super.handleResponse(response);
        try {
            // A missing personID is only printed, so personId stays unchanged and the queue still
            // moves on to creating the user.
            session.personId = response.getString("personID");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected String getAction() {
        return "processInvite";
    }

}
