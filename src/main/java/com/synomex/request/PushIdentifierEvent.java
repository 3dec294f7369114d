/*
 * Registers this device's push service id with the server under updatePushIdentifierV2, sending
 * the org id, device id and name, user id and app name. Once a response is handled, the id is
 * stored through PushRegistrar and the last push sync time is recorded. fire does nothing when
 * there is no network.
 */
package com.synomex.request;

import android.content.Context;

import com.alphabiov3.R;
import com.synomex.messaging.PushRegistrar;
import com.synomex.model.AuthenticatedUser;
import com.synomex.prefs.PreferenceStore;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;

import org.json.JSONObject;

public class PushIdentifierEvent extends RestClientRequest {
    private final String tag = PushIdentifierEvent.class.getSimpleName();
    private String pushServiceId;

    public PushIdentifierEvent(Context context, String pushServiceId) throws Exception {
        super(context);

        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }

        this.pushServiceId = pushServiceId;
    }

    /**
     * Never returns null; if a put fails, the fields added before it stay and the rest are
     * missing.
     */
    private JSONObject buildPushPayload() {
        JSONObject obj = new JSONObject();
        try {

            obj.put("pushServiceType", 2);
            obj.put("organizationID", AuthenticatedUser.getInstance().getOrgId());
            obj.put("deviceID", AppUtils.getDeviceId(context));
            obj.put("deviceName", AppUtils.getDeviceName());
            obj.put("userID", AuthenticatedUser.getInstance().getUserId());
            // The user id is sent under both "userID" and "userId".
            obj.put("userId", AuthenticatedUser.getInstance().getUserId());
            obj.put("pushServiceID", pushServiceId);
            obj.put("app", context.getResources().getString(R.string.app_name));

        } catch (Exception e) {
            LogUtils.logThrowable(tag, e);
        }

        return obj;
    }

    @Override
    protected JSONObject buildRequestBody() {
        try {
            // buildPushPayload catches its own exceptions, so the fallback below is reached only
            // by an exception that escapes that method.
            return buildPushPayload();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.buildRequestBody();
    }

    @Override
    protected void handleResponse(JSONObject response) {
        super.handleResponse(response);

        //store the registered push id
        PushRegistrar.storeRegistrationId(context, pushServiceId);

        //update success
        PreferenceStore preferenceStore = new PreferenceStore(context);
        preferenceStore.setLastPushSyncDate(ChatUtils.now());
    }

    @Override
    protected String getActionName() {
        return "updatePushIdentifierV2";
    }

    @Override
    public void fire() {
        // Unlike the other requests, a missing network reports nothing to onError.
        if (!AppUtils.isNetworkAvailable(context)) {
            return;
        }
        super.fire();

    }
}
