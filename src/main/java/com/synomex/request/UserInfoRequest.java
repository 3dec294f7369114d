/*
 * Sends a MessageUpdateEvent whose payload is the ChatMessage converted by
 * chatManager.toMessageJson. If that conversion throws, the superclass params are sent.
 * handleResponse and getEventName only delegate, so the event name comes from the superclass.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.model.ChatMessage;

import org.json.JSONObject;

public class UserInfoRequest extends MessageUpdateEvent
{
    private ChatMessage profile;

    public UserInfoRequest(Context context, ChatMessage profile) {
        super(context);
        this.profile = profile;
    }

    @Override
    protected JSONObject buildParams() {
        JSONObject jsonObject = null;
        try {
            jsonObject = chatManager.toMessageJson(profile);
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = super.buildParams();
        }
        return jsonObject;
    }

    @Override
    protected void handleResponse(JSONObject jsonObject) {
        super.handleResponse(jsonObject);
    }

    @Override
    protected String getEventName() {
        return super.getEventName();
    }
}
