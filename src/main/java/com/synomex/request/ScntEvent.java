/*
 * Sends a chat message as the REST event "scnt". The body is the message JSON from
 * ChatManager.toMessageJson. send is a static fire-and-forget helper: it sets the main looper and
 * a listener that ignores the result, then fires.
 */
package com.synomex.request;

import android.content.Context;
import android.os.Looper;

import com.synomex.model.ApiError;
import com.synomex.model.ChatMessage;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.ChatManager;

import org.json.JSONObject;

public class ScntEvent extends RestClientRequest {

    /**
     * Shadows the context kept by RestClientRequest. buildParams uses this one to reach
     * ChatManager.
     */
    private Context context;
    private ChatMessage chatMessage;


    public ScntEvent(Context context, ChatMessage message) {
        super(context);
        this.context = context;
        this.chatMessage = message;

    }

    public static void send(Context context, ChatMessage message) {
        try {
            ScntEvent scntEvent = new ScntEvent(context, message);
            scntEvent.setLooper(Looper.getMainLooper());
            // The listener does nothing, so callers of send never learn whether the request
            // succeeded or failed.
            scntEvent.setListener(new ResponseListener() {
                @Override
                public void onResponse(ApiError apiError, Object data, ClientEvent clientEvent) {

                }
            });
            scntEvent.fire();

        } catch (Exception e) {
            // Exceptions from building or firing the event are only printed; send never rethrows
            // them.
            e.printStackTrace();
        }
    }

    @Override
    protected JSONObject buildParams() {
        try {
            ChatManager chatManager = ChatManager.getInstance(context);
            return chatManager.toMessageJson(this.chatMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when toMessageJson throws; the superclass's default body is sent instead.
        return super.buildParams();
    }

    @Override
    protected void handleResponse(JSONObject data) {
        super.handleResponse(data);

    }

    @Override
    protected String getEventName() {
        return "scnt";
    }
}
