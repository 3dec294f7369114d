/*
 * Sends a password change as the "updatePassword" REST event. The payload is the auth object from
 * buildAuthObject plus the new password and the signed-in user's email.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.model.AuthenticatedUser;
import com.synomex.service.ChatManager;

import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class ChangePasswordClientEvent extends RestClientRequest implements ChatManager.ResponseCallback {

    
    private String password;

    public ChangePasswordClientEvent(Context context,String password) throws Exception {
        super(context);
        // This check runs only after the superclass constructor has already received the context,
        // because the super call must come first.
        if (context == null)
            throw new IllegalArgumentException("Invalid context");
        
        this.password = password;
    }

    @Override
    protected JSONObject buildPayload() {
        try {
            JSONObject payload = buildAuthObject(context);
            payload.put("password", password);
            payload.put("email", AuthenticatedUser.getInstance().getEmail());
            return payload;
        } catch (Exception e) {
            e.printStackTrace();
            KinsisLogger.logDebug(("ChangePasswordClientEvent :: buildPayload : Exception = "+e.getMessage() ));
        }

        // If building the payload throws, the superclass payload is used instead, so in that case
        // neither the password nor the email is sent.
        return super.buildPayload();
    }

    @Override
    protected void handleResponse(JSONObject data) {
        super.handleResponse(data);
    }

    @Override
    protected String getEventName() {
        return "updatePassword";
    }

    
}
