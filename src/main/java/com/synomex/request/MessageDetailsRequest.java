/*
 * Looks up one message by "messageID" and hands the whole reply to
 * ChatManager.handleNewChatMessage with null and -1. The constructor throws NullPointerException
 * for a null or empty id, so no request object exists without one.
 */
package com.synomex.request;

import android.content.Context;
import android.text.TextUtils;

import com.synomex.service.ChatManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailsRequest extends RestClientRequest {

    private String      messageId;

    public MessageDetailsRequest(Context context, String messageId) {
        super(context);

        if (TextUtils.isEmpty(messageId)) {
            throw new NullPointerException("GetMessageDetailsByIDClientEvent :: Message Id is null or empty");
        }

        this.messageId = messageId;
    }

    @Override
    protected JSONObject buildParams() {
        try {
            JSONObject requestObj = new JSONObject();
            requestObj.put("messageID", messageId);
            return requestObj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return super.buildParams();
    }

    @Override
    protected void parseResponse(JSONObject response) {
        ChatManager.getInstance(context).handleNewChatMessage(response, null, -1);
    }

    @Override
    protected String getRequestName() {
        return "getMessageDetailsByID";
    }
}
