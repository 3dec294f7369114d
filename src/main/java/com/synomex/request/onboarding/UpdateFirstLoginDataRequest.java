/*
 * Sends the same auth-only payload as the status request under the action
 * updateUserFirstLoginData; its onResult override is empty, so the parent's result handling is not
 * invoked.
 */
package com.synomex.request.onboarding;

import android.content.Context;

import org.json.JSONObject;

public class UpdateFirstLoginDataRequest extends OnboardingStatusRequest {
    public UpdateFirstLoginDataRequest(Context context) {
        super(context);
    }

    @Override
    protected JSONObject buildPayload() {
        return super.buildPayload();
    }

    @Override
    protected void onResult(JSONObject result) {
    }

    @Override
    protected String getAction() {
        return "updateUserFirstLoginData";
    }
}
