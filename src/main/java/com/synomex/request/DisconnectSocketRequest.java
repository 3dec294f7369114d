/*
 * Sends the "disconnectSocket" socket event, with the auth object for the context as its payload.
 * After the superclass has handled the response, it closes the shared web socket through
 * SocketManager. buildPayload catches its own exceptions and returns an empty JSON object, so
 * buildParams rarely reaches its superclass fallback.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.socket.SocketManager;
import com.synomex.utils.LogUtils;

import org.json.JSONObject;

/**
 * This event is used to disconnect Web socket
 */
public class DisconnectSocketRequest extends SocketEventRequest
{
    private final String tag = DisconnectSocketRequest.class.getSimpleName();

    public DisconnectSocketRequest(Context context) throws Exception {
        super(context);
        // The check runs after super(context), so the superclass constructor receives the context
        // before it is validated.
        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        } else {
            this.context = context;
        }
    }

    private JSONObject buildPayload() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = buildAuthObject(context);

        } catch (Exception e) {
            LogUtils.logThrowable(tag, e);
        }
        return jsonObject;
    }

    @Override
    protected JSONObject buildParams() {
        JSONObject params = null;
        try {
            params = buildPayload();
        } catch (Exception e) {
            e.printStackTrace();
            params = super.buildParams();
        }
        return params;
    }

    @Override
    protected void handleResponse(JSONObject jsonObject) {
        super.handleResponse(jsonObject);
        // The socket is closed only after the superclass handling returns without throwing.
        SocketManager.getInstance().disconnect();
    }

    @Override
    protected String getEventName() {
        return "disconnectSocket";
    }
}
