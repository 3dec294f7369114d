/*
 * REST request "setAppsToken" that sends an integration ID, an apps secret key and an apps token
 * on top of the auth object. Its fields are package-private and its only constructor is protected,
 * so code in this package or a subclass must fill them in before fire. fire checks the network
 * with this class's own context and reports an error through onError when offline.
 */
package com.synomex.request;

import android.content.Context;

import com.alphabiov3.R;
import com.synomex.model.ApiError;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import org.json.JSONObject;

public class SetAppsTokenEvent extends RestClientRequest {
    String appsToken;
    /**
     * This is the context that buildParams and fire read; the superclass receives null from the
     * constructor.
     */
    Context context;
    String integrationId;
    String secretKey;

    protected SetAppsTokenEvent() {
        // RestClientRequest gets a null context, so anything in it that reads its own context has
        // none.
        super(null);
    }


    @Override
    protected JSONObject buildParams() {
        try {
            // The auth object is built from this class's context field, which must already be set.
            JSONObject jsonObject = buildAuthObject(context);
            jsonObject.put("action", "setAppsToken");
            jsonObject.put("integrationID", integrationId);
            jsonObject.put("appsSecretKey", secretKey);
            jsonObject.put("appsToken", appsToken);

            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.buildParams();
    }

    @Override
    public void fire() {
        if (!AppUtils.isNetworkAvailable(context)) {
            try {
                // The message is read from this class's context; if reading it throws, the catch
                // returns without sending.
                ApiError error = new ApiError(-1, context.getString(R.string.network_connection_unavailable));
                LogUtils.error(getClass().getSimpleName() + " = " + error.toString());
                onError(error.toJson());
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // Only reached when the network check passes.
        super.fire();
    }

    @Override
    protected String getEventName() {
        return "setAppsToken";
    }

}
