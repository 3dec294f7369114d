/*
 * Final step of the invitation flow: sends the profile with the user and organization ids gathered
 * by earlier steps, then turns the reply into the local signed-in state. handleResponse makes sure
 * an AuthenticatedUser exists and saves the returned organization profile, the user and the login
 * data. When the returned user id is not the current user, it also refreshes contacts and recent
 * chats.
 */
package com.synomex.signup.presenter;

import android.content.Context;

import com.synomex.App;
import com.synomex.integration.Organization;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.RecentChat;
import com.synomex.prefs.PreferenceStore;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateProfileRequest extends SocketRequest {
    public UpdateProfileRequest(InviteSession session) throws Exception {
        super(session);
    }

    @Override
    protected JSONObject buildParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("name",session.getName());
            // The phone number is read from the session's button label field.
            params.put("phonenumber", session.getButtonLabel());
            params.put("password", session.getPassword());
            params.put("isInvite", false);
            params.put("profileImage", "http://s3bucket.com/image");
            // The same user id is sent as both the user and the admin user.
            params.put("userID", session.userId);
            params.put("adminUserID",session.userId);
            params.put("organizationID",session.organizationId);
            params.put("emitUsers",new JSONArray());
            params.put("action",getAction());
            params.put("token", "abc");
            params.put("isSignUp", 1);
        }catch(Exception e){
            e.printStackTrace();
        }
        return params;
    }

    @Override
    protected void handleResponse(JSONObject response) {
        super.handleResponse(response);

        try {
            Context c = App.getInstance().getApplicationContext();
            PreferenceStore prefs = new PreferenceStore(c);
            AuthenticatedUser user = AuthenticatedUser.getInstance();
            // Without an active user, one is activated before the email is set on it.
            if (user == null) {
                AuthenticatedUser.activate();
                user = AuthenticatedUser.getInstance();
            }

            user.setEmail(session.getEmail());

            // serverDate is parsed to milliseconds and passed to saveUser below.
            long serverDate = AppUtils.parseDateToMillis((String) AppUtils.getJsonValue(response, "serverDate"));

            JSONObject organizationJson = response.getJSONObject("organization");
            Organization organization = new Organization(c,organizationJson);
            organization.getProfile().sync(c);
            AppUtils.saveOrganization(c, organization.getProfile());

            boolean isCurrentUser = ChatUtils.isCurrentUser((String) AppUtils.getJsonValue(response, "userId"));
            boolean refreshContacts = false;
            // The check runs before saveUser stores the returned user; a different id refreshes
            // contacts now and recent chats only after the user and login data are saved.
            if(!isCurrentUser) {
                AuthenticatedUser.refreshContacts();
                refreshContacts = true;
            }

            AppUtils.saveUser(response, organization.getProfile().getEmail(), serverDate);
            AppUtils.saveLoginData(response);

            if(refreshContacts)
            {
                RecentChat.refreshAll();
            }

            if(AppUtils.isEmpty(organization.getProfile().getEmail()) ||
                    AppUtils.isEmpty(AuthenticatedUser.getInstance().getUserId()) ||
                    AuthenticatedUser.getInstance().getRoleId() == 0 ||
                    AppUtils.isEmpty(prefs.getUserToken())
                    )
            {
                // missing data is not reported
            }

        } catch (Exception e) {
            // Any failure in this block is only printed, so dispatchResponse still reports success
            // and the queue finishes normally.
            e.printStackTrace();
        }
    }

    @Override
    protected String getAction() {
        return "updateProfileV2";
    }

}
