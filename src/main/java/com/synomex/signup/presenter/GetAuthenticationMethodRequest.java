/*
 * Starts the invitation flow by sending the entered name and email with a request for
 * verification, and keeps the returned key and invitation id on the session for the process-invite
 * step.
 */
package com.synomex.signup.presenter;

import org.json.JSONObject;

public class GetAuthenticationMethodRequest extends SocketRequest {
    public GetAuthenticationMethodRequest(InviteSession session) throws Exception {
        super(session);
    }

    @Override
    protected JSONObject buildParams() {

        JSONObject params = new JSONObject();
        try {
            params.put("name", session.getName());
            params.put("email",session.getEmail());
            params.put("sendVerification", 1);
            params.put("action", getAction());
        }catch(Exception e){
            e.printStackTrace();
        }

        return params;
    }

    @Override
    protected void handleResponse(JSONObject response) {
        super.handleResponse(response);
        try {
            JSONObject pin = response.getJSONObject("authenticationMethod");
            // key is stored before invitationID is read, so a reply lacking only invitationID
            // still updates validationKey; the error is printed and the step still counts as a
            // success.
            session.validationKey = pin.getString("key");
            session.invitationId = pin.getString("invitationID");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getAction() {
        return "getAuthenticationMethod";
    }

}
