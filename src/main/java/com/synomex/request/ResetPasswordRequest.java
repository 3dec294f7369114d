/*
 * Sends a password-reset request to the REST layer under the event name "resetPassword". Its body
 * holds only the email and the organization. The constructor rejects a null context and an empty
 * email or organization with IllegalArgumentException, so a built instance always has both values.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;

import org.json.JSONObject;

public class ResetPasswordRequest extends RestClientRequest implements ChatManager.ResponseCallback {

    private String email;
    private String organization;

    public ResetPasswordRequest(Context context, String email, String organization) throws Exception {
        super(context);
        // super(context) has already run by this point, so the superclass constructor receives the
        // context before it is checked.
        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }

        if (AppUtils.isEmpty(email)) {
            throw new IllegalArgumentException("email is null");
        }

        if (AppUtils.isEmpty(organization)) {
            throw new IllegalArgumentException("organization is null");
        }

        // Sets the context field inherited from RestClientRequest; this class declares none of its
        // own.
        this.context = context;
        this.email = email;
        this.organization = organization;

    }

    @Override
    protected JSONObject buildParams() {
        try {
            JSONObject emitedData = new JSONObject();
            emitedData.put("email", email);
            emitedData.put("organization", organization);
            return emitedData;
        } catch (Exception e) {
            e.printStackTrace();
            // Reached only if a put throws; returns the superclass's default body instead.
            return super.buildParams();
        }

    }

    @Override
    protected String getEventName() {
        return "resetPassword";
    }

}
