/*
 * Singleton that fires onboarding requests and handles their replies. Each request method creates
 * a request, registers this manager as its listener and fires it. onResult drops errors and passes
 * status replies to parseStatusResponse. When statusCode is 0, parseStatusResponse saves the
 * onboarding value through PreferenceStore.
 */
package com.synomex.request.onboarding;

import com.synomex.App;
import com.synomex.scroll.ResponseListener;
import com.synomex.model.ApiError;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.ClientEvent;
import com.synomex.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class OnboardManager implements ResponseListener {

    static OnboardManager instance;

    private OnboardManager() {
    }

    /**
     * synchronized stops two threads from each creating an instance on first use.
     */
    public synchronized static OnboardManager getInstance() {
        if (instance == null) {
            instance = new OnboardManager();
        }
        return instance;
    }

    private void parseStatusResponse(JSONObject jsonObject) {
        try {
            // getInt throws JSONException when statusCode is missing, and the catch below only
            // logs it; any other code leaves preferences untouched.
            if (jsonObject.getInt("statusCode") == 0) {
                PreferenceStore preferenceStore = new PreferenceStore(App.getInstance()
                        .getApplicationContext());
                preferenceStore.setGroupUpdateSinceDate(String.valueOf(AppUtils.getJsonValue(jsonObject, "onboarding")));
            }
        } catch (JSONException jse) {
            jse.printStackTrace();
            KinsisLogger.logDebug("OnboardManager : parseOnboardingStatusResponse :: JSONException = " + jse.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            KinsisLogger.logDebug("OnboardManager : parseOnboardingStatusResponse :: Exception = " + e.getMessage());
        }
    }

    @Override
    public void onResult(ApiError error, Object result, ClientEvent event) {
        // Errors are dropped with no logging or retry.
        if (error != null) {
            return;
        }
        if (result != null) {
            // UpdateFirstLoginDataRequest extends OnboardingStatusRequest, so its results also
            // pass this check and reach parseStatusResponse.
            if (event instanceof OnboardingStatusRequest) {
                parseStatusResponse((JSONObject) result);
            }
        }
    }

    public void requestOnboardingStatus() {
        OnboardingRequest request = new OnboardingStatusRequest(App.getInstance().getApplicationContext());
        request.setListener(this);
        request.fire();
    }

    public void updateFirstLoginData() {
        OnboardingRequest request = new UpdateFirstLoginDataRequest(App.getInstance().getApplicationContext());
        request.setListener(this);
        request.fire();
    }
}
