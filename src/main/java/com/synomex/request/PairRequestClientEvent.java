/*
 * Sends the "uuc" REST event with a label under "A" and a position under "B". fire replaces the
 * base behavior: it checks the network and the listener, builds the payload on the calling thread,
 * and posts the fireAsyncTask call onto ChatManager.unreadCountQueue.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.model.ApiError;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class PairRequestClientEvent extends RestClientRequest{

    private String label;
    private int position;

    public PairRequestClientEvent(Context context,String label,int position) {
        super(context);
        this.label = label;
        this.position = position;
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject payload = new JSONObject();

        // A JSONException from put is only printed, and the payload is returned with whatever keys
        // were added.
        try {
            payload.put("A",label);
            payload.put("B",position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    @Override
    protected void handleResponse(JSONObject data) {
        super.handleResponse(data);
    }

    @Override
    protected String getEventName() {
        return "uuc";
    }

    @Override
    public void fire() {

        // Offline: returns without sending anything and without notifying the listener.
        if(!AppUtils.isNetworkAvailable(context)) return;

        if(getListener() == null){
            ApiError error = new ApiError(-1,"Web socket should not be null");
            LogUtils.error(getClass().getSimpleName() + " = "+error.toString());
            return;
        }

        try {
            // The payload is built before posting, so the queued Runnable sends an already
            // finished object.
            final JSONObject payload = buildPayload();
            ChatManager.unreadCountQueue.post(new Runnable() {
                @Override
                public void run() {
                    fireAsyncTask(getEventName(),payload,PairRequestClientEvent.this);
                }
            });
        } catch (Exception e) {
            LogUtils.logThrowable(RestClientRequest.class.getSimpleName(), e);
            // A failure while building or posting is reported through onError as an ApiError with
            // code -1.
            onError(new ApiError(-1,e.getMessage()).toJson());
            KinsisLogger.logDebug(("RESTClientRequest :: fire : Exception = "+e.getMessage( ) +", Event :"+getEventName() ));
        }
    }
}
