/*
 * Requests the user's active sessions: payload building and result handling pass straight through
 * to RestClientRequest, and the class adds only the action name getUserActiveSessions.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.service.ChatManager;

import org.json.JSONObject;

public class ActiveSessionsRequest extends RestClientRequest implements ChatManager.ResponseCallback {

    public ActiveSessionsRequest(Context context) {
        super(context);
    }

    @Override
    protected JSONObject buildPayload() {
        return super.buildPayload();
    }

    @Override
    protected void onResult(JSONObject result) {
        super.onResult(result);
    }

    @Override
    protected String getAction() {
        return "getUserActiveSessions";
    }
}
