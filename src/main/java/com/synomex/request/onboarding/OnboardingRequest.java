/*
 * Common base for onboarding calls: a RestClientRequest that also implements
 * ChatManager.ResponseCallback, with payload and action left to the parent until subclasses
 * override them.
 */
package com.synomex.request.onboarding;

import android.content.Context;

import com.synomex.request.RestClientRequest;
import com.synomex.service.ChatManager;

import org.json.JSONObject;

public class OnboardingRequest extends RestClientRequest implements ChatManager.ResponseCallback {
    public OnboardingRequest(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected JSONObject buildPayload() {
        return super.buildPayload();
    }

    @Override
    protected String getAction() {
        return super.getAction();
    }
}
