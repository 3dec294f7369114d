/*
 * Sends the "terminateAllSessions" socket event with the superclass's default params unchanged.
 * buildParams only delegates, so this request adds no fields of its own.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.service.ChatManager;

import org.json.JSONObject;

public class TerminateAllSessionsRequest extends SocketEventRequest implements ChatManager.ResponseCallback
{
    public TerminateAllSessionsRequest(Context context) {
        super(context);
    }

    @Override
    protected JSONObject buildParams() {
        return super.buildParams();
    }

    @Override
    protected String getEventName() {
        return "terminateAllSessions";
    }
}
