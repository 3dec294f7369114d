/*
 * Looks up one user's last-seen time with a direct POST to getUsersLastSeenV2 and records it
 * locally. execute builds the body and the request, with this object as the request's listener.
 * onSuccess checks the status code and updates each returned user's last-seen date. It tells the
 * optional listener when exactly one user came back.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.App;
import com.synomex.config.Constants;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.UserContact;
import com.synomex.network.Request;
import com.synomex.network.Response;
import com.synomex.prefs.PreferenceStore;
import com.synomex.scroll.CreateTeamListener;
import com.synomex.utils.AppUtils;
import com.synomex.utils.KinsisLogger;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLastSeenRequest implements CreateTeamListener {
    private Context context;
    private LastSeenListener listener;
    private String targetUserId;

    /**
     * The context and the target user ID are required; the listener may be null.
     */
    public UserLastSeenRequest (Context context, String targetUserId, LastSeenListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }

        if (AppUtils.isEmpty(targetUserId)) {
            throw new NullPointerException("Target user Id is null or empty");
        }

        this.context = context;
        this.targetUserId = targetUserId;
        this.listener = listener;
    }

    /**
     * The URL is the login base URL plus a path separator and the endpoint name. The stored user
     * token is sent in the "token" header.
     */
    private Request buildRequest(JSONObject data) {
        Request request = new Request();
        request.setMethod("POST");
        request.setUrl(Constants.ApiEndpoints.loginUrl + File.separator + "getUsersLastSeenV2");
        request.setBody(data.toString());
        request.setContentType("application/json; charset=utf-8");
        request.setListener(this);
        PreferenceStore store = new PreferenceStore(App.getInstance().getApplicationContext());
        request.addHeader("token".toLowerCase(), store.getUserToken());

        return request;
    }

    /**
     * Reads the authenticated user's ID and organization. If this throws, execute catches the
     * exception and sends nothing.
     */
    private JSONObject buildBody() throws JSONException {
        JSONObject body = new JSONObject();
        body.put("userId", AuthenticatedUser.getInstance().getUserId());
        body.put("organizationID", AuthenticatedUser.getInstance().getOrgId());
        body.put("targetUserId", targetUserId);
        return body;
    }

    /**
     * Returns quietly when "data" is absent, and skips entries without "_id". Each remaining entry
     * updates that user's stored last-seen date. The listener is notified only when the array has
     * exactly one entry and that entry had an ID. For example, one element {_id:"u1",
     * lastSeen:"x"} notifies with u1 and x, while two elements update both users and notify no
     * one.
     */
    private void handleData(JSONObject data) throws JSONException {
        JSONArray array = (JSONArray) AppUtils.getJsonValue(data, "data");
        if (array == null) { return; }

        UserContact contact = null;

        for (int i = 0; i < array.length(); i++) {
            JSONObject e = array.getJSONObject(i);

            String userId = (String) AppUtils.getJsonValue(e, "_id");
            String lastSeen = (String) AppUtils.getJsonValue(e, "lastSeen");
            if (userId == null) {
                continue;
            }

            contact = new UserContact();
            contact.userId = userId;
            contact.lastSeen = lastSeen;
            contact.updateLastSeenDate(context);
        }

        if (array.length() == 1 && contact != null && listener !=null) {
            listener.onLastSeen(contact.userId, contact.lastSeen);
        }
    }

    /**
     * A failure while building or executing the request is printed rather than thrown.
     */
    public void execute() {
        try {
            AppUtils.executeRequest(buildRequest(buildBody()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(Response response) {
        // A failure is only logged; the listener gets no callback.
        KinsisLogger.logInfo("GetUserLastSeenV2Task :: onFailure : Response =" + response.getResponseBody() + ", Error =" + response.getError());
    }

    @Override
    public void onSuccess(Response response) {
        try {
            JSONObject jsonObject = new JSONObject(response.getResponseBody());
            // Only statusCode 0 counts as success, and any other value goes through onFailure. A
            // body that is not JSON, or that lacks statusCode, is logged from the catch.
            int statusCode = jsonObject.getInt("statusCode");
            if (statusCode == 0) {
                handleData(jsonObject);
            } else {
                onFailure(response);
            }
        } catch (Exception e) {
            KinsisLogger.logDebug("GetUserLastSeenV2Task :: onSuccess : Exception =" + e.getMessage());
            e.printStackTrace();
        }
    }

    public interface LastSeenListener {
        void onLastSeen(String userId, String lastSeen);
    }
}
