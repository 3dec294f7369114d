/*
 * Base socket event for chat message updates, emitted as "messageUpdateV2". It holds a ChatManager
 * for subclasses such as MessageLikesEvent to build their payloads with.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.service.ChatManager;

import org.json.JSONObject;

public class MessageUpdateEvent extends SocketEventRequest
{
    /**
     * Fetched once in the constructor using the context passed in.
     */
    public ChatManager chatManager;
    public MessageUpdateEvent(Context context)
    {
        super(context);
        chatManager = ChatManager.getInstance(context);
    }

    @Override
    protected JSONObject buildParams() {
        return super.buildParams();
    }

    @Override
    protected void handleResponse(JSONObject data)
    {
        super.handleResponse(data);
    }

    @Override
    protected String getEventName() {
        return "messageUpdateV2";
    }
}
