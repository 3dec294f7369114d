/*
 * Builds the create-user step. It sends the invitee's name, email, device id and interface
 * language with the preset role id and the person id from the process-invite step. It then stores
 * the new user's id for the later steps.
 */
package com.synomex.signup.presenter;

import com.synomex.App;
import com.synomex.utils.AppUtils;

import java.util.Locale;

import org.json.JSONObject;

public class CreateInvitationUserRequest extends SocketRequest {
    public CreateInvitationUserRequest(InviteSession session) throws Exception {
        super(session);
    }

    @Override
    protected JSONObject buildParams() {

        JSONObject params = new JSONObject();
        try {
            params.put("roleID", session.roleId);
            params.put("personID",session.personId);
            params.put("inviteGroups", false);
            params.put("name",session.getName());
            params.put("deviceID", AppUtils.getDeviceId(App.getInstance().getApplicationContext()));
            params.put("email",session.getEmail());
            // getDisplayLanguage sends a readable language name, for example "English" on an en_US
            // device, rather than a language code.
            params.put("language", Locale.getDefault().getDisplayLanguage());
            params.put("action", getAction());
            params.put("token","abc");
        }catch(Exception e){
            e.printStackTrace();
        }

        return params;
    }

    @Override
    protected void handleResponse(JSONObject response) {
        super.handleResponse(response);

        try {
            // If "_id" is missing the error is only printed, so userId keeps its old value and the
            // step still counts as a success.
            session.userId = response.getString("_id");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected String getAction() {
        return "createInvitationUserV2";
    }

}
