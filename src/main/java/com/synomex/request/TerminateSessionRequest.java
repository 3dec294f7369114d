/*
 * Sends the "terminateSession" socket event, which names one session by its timestamp. buildParams
 * puts only that timestamp. If this fails, for example because session is null, the superclass
 * default params are sent instead.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.model.MessageRecord;
import com.synomex.service.ChatManager;

import org.json.JSONObject;

public class TerminateSessionRequest extends SocketEventRequest implements ChatManager.ResponseCallback
{
    private MessageRecord session;

    public TerminateSessionRequest(Context context, MessageRecord session) {
        super(context);
        this.session = session;
    }

    @Override
    protected JSONObject buildParams() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("timestamp", session.getTimestamp());
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = super.buildParams();
        }
        return jsonObject;
    }

    @Override
    protected String getEventName() {
        return "terminateSession";
    }
}
