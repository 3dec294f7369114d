/*
 * Sends a like reaction on a chat message as a socket event. It reuses MessageUpdateEvent's
 * "messageUpdateV2" event name and builds its payload from the message's reaction group through
 * the inherited ChatManager.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.model.ChatMessage;
import com.synomex.model.integration.ReactionGroup;

import org.json.JSONObject;

public class MessageLikesEvent extends MessageUpdateEvent {

    private ChatMessage chatMessage;

    public MessageLikesEvent(Context context, ChatMessage message) {
        super(context);

        this.chatMessage = message;

    }

    @Override
    protected JSONObject buildParams() {
        try {

            // A missing reaction group or reaction type throws here. The catch then falls back to
            // super.buildParams, which yields an empty JSON object.
            ReactionGroup reactionGroup = chatMessage.getReactionGroup();
            JSONObject update = chatManager.buildActionJson(reactionGroup.getReactionIcon(), reactionGroup.getReactionType().getKey(), 1, reactionGroup.getSortOrder());
            update.put("shortcode", reactionGroup.getReactionName());
            // Wraps the action JSON, with its shortcode, into a "messagePostLikesAdded" likes
            // message for this chat message.
            return chatManager.buildLikesMessage("messagePostLikesAdded", chatMessage, update);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.buildParams();
    }

    @Override
    protected void handleResponse(JSONObject data) {
        super.handleResponse(data);
    }

    @Override
    protected String getEventName() {
        return super.getEventName();
    }


}
