/*
 * Calls the getUserBranding endpoint and keeps every behaviour of RestClientRequest except the
 * endpoint.
 */
package com.synomex.request;

import android.content.Context;

public class UserBrandingRequest extends RestClientRequest {

    public UserBrandingRequest(Context context) {
        super(context);
    }

    @Override
    protected String getEndpoint() {
        return "getUserBranding";
    }
}
