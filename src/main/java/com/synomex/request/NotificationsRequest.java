/*
 * Asks the getUserNotificationsV2 endpoint for notifications and sends only the authentication
 * object.
 */
package com.synomex.request;

import android.content.Context;

import org.json.JSONObject;

public class NotificationsRequest extends RestClientRequest {

    public NotificationsRequest(Context context) {
        super(context);
    }

    @Override
    protected JSONObject buildParams() {
        try {
            // Falls back to the base class's parameters if the auth object cannot be built.
            return buildAuthObject(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.buildParams();
    }

    @Override
    protected String getEndpoint() {
        return "getUserNotificationsV2";
    }
}
