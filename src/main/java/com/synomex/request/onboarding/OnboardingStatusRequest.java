/*
 * Asks for the onboarding status with a payload that holds only the auth fields from
 * buildAuthObject, under the action getOnboardingStatus.
 */
package com.synomex.request.onboarding;

import android.content.Context;


import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class OnboardingStatusRequest extends OnboardingRequest {
    public OnboardingStatusRequest(Context context) {
        super(context);
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject jsonObject = new JSONObject();
        // On failure an empty object is returned instead of the base payload, so the body then
        // carries no auth fields.
        try {
            return buildAuthObject(context);
        } catch (JSONException jse) {
            jse.printStackTrace();
            KinsisLogger.logDebug("GetOnboardingStatusRequest : buildPayload:: JSONException = " + jse.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            KinsisLogger.logDebug("GetOnboardingStatusRequest : buildPayload:: Exception = " + e.getMessage());
        }
        return jsonObject;
    }

    @Override
    protected void onResult(JSONObject result) {
        // Result handling is the parent's, unchanged.
        super.onResult(result);
    }

    @Override
    protected String getAction() {
        return "getOnboardingStatus";
    }
}
