/*
 * Builds the bulk payload from the map's values: an auth object with action and isBulk set, plus a
 * messages array of converted messages. Response handling is left to the parent.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.model.ChatMessage;
import com.synomex.service.ChatManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends several chat messages in one bulk request.
 */
public class SendMessagesClientEvent extends SocketEventRequest {
    private HashMap<String, ChatMessage> messagesByKey;

    public SendMessagesClientEvent(final Context context, final HashMap<String, ChatMessage> messagesByKey) {
        super(context);
        this.messagesByKey = messagesByKey;
    }

    @Override
    protected JSONObject buildParams() {
        JSONObject result = new JSONObject();

        try {
            result = buildAuthObject(getContext());

            result.put("action", "sendNewChatMessageV2");
            result.put("isBulk", true);
            JSONArray arr = new JSONArray();
            // Map keys are not sent, and the array follows HashMap iteration order, which is not
            // guaranteed to match insertion order. Null values are skipped, so a map holding only
            // nulls sends an empty array.
            for (Map.Entry<String, ChatMessage> entry : messagesByKey.entrySet()) {
                ChatMessage chatMessage = entry.getValue();
                if (chatMessage != null) {
                    JSONObject messageJson = ChatManager.getInstance(getContext()).toMessageJson(chatMessage);
                    arr.put(messageJson);
                }
            }

            result.put("messages", arr);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    @Override
    protected void handleResponse(JSONObject response) {
        super.handleResponse(response);
    }

    @Override
    protected String getEventName() {
        return "sendNewChatMessageV2";
    }
}
