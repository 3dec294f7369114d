/*
 * Tells the server to reset the badge of one integration command. On a reply it sets the command's
 * priority to 0 and saves the command locally.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.model.MessageTemplate;

import org.json.JSONObject;

public class ResetIntegrationCommandBadgeClientEvent extends SocketEventRequest {

	private MessageTemplate integrationCommand;

	public ResetIntegrationCommandBadgeClientEvent(Context context, MessageTemplate command) {
		super(context);
		this.integrationCommand = command;
	}

	@Override
	protected JSONObject buildParams() {
		try {
			JSONObject req = buildAuthObject(context);
			req.put("intID", integrationCommand.getIntegrationId());
			req.put("cNm", integrationCommand.getHelpText());
			req.put("serverEvent", "resetIntegrationCommandBadge");
			return req;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return super.buildParams();
	}

	@Override
	protected void handleResponse(JSONObject response) {
		// Overrides the parent response handling without calling it, so only the local reset
		// happens.
		integrationCommand.setPriority(0);
		integrationCommand.save(context);
	}

	@Override
	protected String getEventName() {
		return "resetIntegrationCommandBadge";
	}
}
