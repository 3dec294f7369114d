/*
 * Reports the user as offline with the "updateUserLastSeenV3" REST event. The payload is the base
 * object plus isOnline false, the current time in server format as "sst", and the user name.
 * updateLastSeen builds one request with the application context and a listener that ignores the
 * response, then fires it.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.App;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.scroll.ResponseListener;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;

import org.json.JSONObject;

public class UpdateLastSeenClientEvent extends RestClientRequest{

    public UpdateLastSeenClientEvent(Context context) {
        super(context);
    }
    public static void updateLastSeen() {
        Context context = App.getInstance().getApplicationContext();
        UpdateLastSeenClientEvent mClient = new UpdateLastSeenClientEvent(context);
        // An empty listener is set so the request has a listener, and its result is discarded.
        mClient.setListener(new ResponseListener() {
            @Override
            public void onResponse(ApiError error, Object result, ClientEvent e) {
            }
        });
        mClient.fire();
    }
    @Override
    protected JSONObject buildPayload() {
        try {
            JSONObject payload = buildBaseObject(context);
            payload.put("isOnline",false);
            payload.put("sst", AppUtils.formatDate(ChatUtils.now(), AppUtils.SERVER_DATE_FORMAT));
            // Sends an empty name when there is no AuthenticatedUser instance.
            payload.put("userName",AuthenticatedUser.getInstance()!=null ? AuthenticatedUser.getInstance().getName() : "");
            return payload;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // If building throws, the superclass payload is sent without the offline fields.
        return super.buildPayload();
    }

    @Override
    protected void handleResponse(JSONObject data) {
        super.handleResponse(data);
    }

    @Override
    protected String getEventName() {
        return "updateUserLastSeenV3";
    }

    @Override
    public void fire() {

        // Offline: nothing is sent and the listener is never called.
        if(!AppUtils.isNetworkAvailable(context)) return;

        super.fire();
    }
}
