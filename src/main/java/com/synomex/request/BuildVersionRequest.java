/*
 * Reports the app version to the "atcw" endpoint and broadcasts an upgrade intent when the server
 * says this version is not the latest.
 */
package com.synomex.request;

import android.content.Context;
import android.content.Intent;

import com.synomex.App;
import com.synomex.utils.AppUtils;

import org.json.JSONObject;

public class BuildVersionRequest extends RestClientRequest{

    public BuildVersionRequest(Context context) {
        super(context);
    }

    @Override
    protected JSONObject buildParams() {
        try {
            JSONObject json = new JSONObject();
            // Prefixes the version with "a-", so version 4.2.1 is sent as "a-4.2.1". If building
            // fails, the base class's parameters are used instead.
            json.put("buildVersion", String.format("a-%s", AppUtils.getAppVersion(App.getInstance().getApplicationContext())));
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.buildParams();
    }

    /**
     * A build older than the team's current one is told to upgrade (ForceAppUpgradeReceiver).
     */
    @Override
    protected void parseResponse(JSONObject data) {
        super.parseResponse(data);
        // A response without "isLatest" counts as latest, so only an explicit false triggers the
        // broadcast.
        if (!data.optBoolean("isLatest", true)) {
            context.sendBroadcast(new Intent("${applicationId}.FORCE_APP_UPGRADE_RECEIVER"));
        }
    }

    @Override
    protected String getEndpoint() {
        return "atcw";
    }
}
