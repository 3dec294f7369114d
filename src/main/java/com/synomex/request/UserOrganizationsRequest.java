/*
 * Looks up the organizations linked to an email address through the getUserOrganizations endpoint.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;

import org.json.JSONObject;

public class UserOrganizationsRequest extends RestClientRequest implements
        ChatManager.ResponseCallback {
    private String email;

    /**
     * A null context or an empty email is rejected with IllegalArgumentException.
     */
    public UserOrganizationsRequest(Context context, String email) throws Exception {
        super(context);

        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }

        if (AppUtils.isEmpty(email)) {
            throw new IllegalArgumentException("Invalid email Id");
        }

        this.email = email;
    }

    @Override
    protected JSONObject buildParams() {
        try {
            JSONObject json = new JSONObject();
            // The email is lowercased, so mixed-case input is sent in lower case. Only the email
            // and the action name are sent, with no auth object.
            json.put("email", email.toLowerCase());
            json.put("action", "getUserOrganizations");
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.buildParams();
    }

    @Override
    protected String getEndpoint() {
        return "getUserOrganizations";
    }
}
