/*
 * Fetches a window of history for one target over the socket event "gcmV6". The request sends the
 * auth object plus the target ID, the target type and an index range.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.service.ChatManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmHistoryRequest extends SocketEventRequest implements
        ChatManager.ResponseCallback {
    private String targetId;
    private int targetType;
    private int startIndex;

    /**
     * Only the context is validated here; the target ID is stored as given.
     */
    public GcmHistoryRequest(Context context, String targetId, int start, int type) throws Exception {
        super(context);

        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }

        this.targetId = targetId;
        this.startIndex = start;
        this.targetType = type;
    }

    private JSONObject buildHistoryParams() throws JSONException {
        JSONObject json = buildAuthObject(context);
        json.put("targetType", targetType);
        json.put("targetID", targetId);
        json.put("start", startIndex);
        // The window is always 500 wide, so a start of 1000 asks for entries 1000 to 1500.
        json.put("end", startIndex + 500);
        return json;
    }

    @Override
    protected JSONObject buildParams() {
        try {
            return buildHistoryParams();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.buildParams();
    }

    @Override
    protected String getEventName() {
        return "gcmV6";
    }

    /**
     * Builds the same parameters as buildParams but hands them straight to sendRequest and returns
     * its response. It returns null when building or sending throws.
     */
    public okhttp3.Response fetch() {
        try {
            JSONObject params = buildHistoryParams();
            return sendRequest(getEventName(), params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


}
