/*
 * Builds the parameters for the accept-invitation step, sending the person, invitation, user, role
 * and organization values that earlier steps stored on the shared InviteSession. Nothing is read
 * back from the response.
 */
package com.synomex.signup.presenter;

import org.json.JSONObject;

public class AcceptInvitationRequest extends SocketRequest {
    public AcceptInvitationRequest(InviteSession session) throws Exception {
        super(session);
    }

    @Override
    protected JSONObject buildParams() {
        // The organization is the whole JSON object stored by the organization sync step, sent
        // along with its separate id.
        JSONObject params = new JSONObject();
        try {
            params.put("personID", session.personId);
            params.put("invitationID", session.invitationId);
            params.put("userID", session.userId);
            params.put("roleID", session.roleId);
            params.put("authorizationID", false);
            params.put("organization", session.organization);
            params.put("action",getAction());
            params.put("token", "abc");
            params.put("organizationID" ,session.organizationId);
            params.put("role", 1);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    @Override
    protected void handleResponse(JSONObject response) {
        // optional
    }

    @Override
    protected String getAction() {
        return "acceptInvitationV2";
    }

}
