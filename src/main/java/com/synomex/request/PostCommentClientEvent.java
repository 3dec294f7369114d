/*
 * Sends an update for one chat message as a messageUpdateV2 event and stores the message object
 * that the server returns under messages.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.model.ChatMessage;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;

import org.json.JSONObject;
import com.synomex.utils.LogUtils;

public class PostCommentClientEvent extends SocketEventRequest implements ChatManager.ResponseCallback {

	private ChatMessage message;

	public PostCommentClientEvent(Context context, ChatMessage message) {
		super(context);

		// These checks run after the parent constructor has already received the context. A null
		// message throws NullPointerException rather than IllegalArgumentException.
		if (context == null) {
			throw new IllegalArgumentException("Invalid context");
		}

		if (message == null) {
			throw new NullPointerException("Message Object is null");
		}

		this.message = message;
	}

	@Override
	protected JSONObject buildParams() {
		try {
			// Falls back to the parent's params if building the update throws.
			return ChatManager.getInstance(context).buildMessageUpdateParams(message);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return super.buildParams();
	}

	@Override
	protected void handleResponse(final JSONObject response) {
		super.handleResponse(response);
		try {
			// A missing messages entry gives null, and nothing is stored. Any exception is only
			// logged, so the parent handling that already ran is kept.
			JSONObject messageJson = (JSONObject) AppUtils.getJsonValue(response, "messages");

			if (messageJson != null) {
				ChatManager.getInstance(context).storeMessageJson(messageJson, null);
			}
		} catch (Exception ex) {
			LogUtils.error("PostCommentClientEvent :: parseResponse : Exception = " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	@Override
	public void onFailure(final Object o) {
		this.handleError((JSONObject) o);
	}

	@Override
	protected String getEventName() {
		return "messageUpdateV2";
	}

	@Override
	public void handleError(final JSONObject jsonObject) {
		super.handleError(jsonObject);
	}
}
