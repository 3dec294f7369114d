/*
 * Registers the app token for one organization and user over the REST path. It saves the login
 * data from the reply, then notifies the listener, on the request's looper when one is set.
 */
package com.synomex.request;

import android.content.Context;
import android.os.Handler;

import com.synomex.model.ApiError;
import com.synomex.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.LogUtils;

public class RegisterAppTokenClientEvent extends RestClientRequest {

	private String organizationId;
	private String userId;

	public RegisterAppTokenClientEvent(Context context, String organizationId, String userId) {
		super(context);
		this.organizationId = organizationId;
		this.userId = userId;
	}

	@Override
	protected JSONObject buildParams() {
		try {
			JSONObject params = new JSONObject();
			// If either put throws, the parent's default body is sent; through RestClientRequest's
			// chain, that is an empty JSONObject.
			params.put("organizationID", organizationId);
			params.put("userID", userId);
			return params;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return super.buildParams();
	}

	@Override
	protected void handleResponse(JSONObject response) {
		// Replaces the inherited response chain entirely, so only the login data is saved.
		AppUtils.saveLoginData(response);
	}

	@Override
	protected String getEventName() {
		return "registerAppToken";
	}


	@Override
	public void handleSuccess(final JSONObject jsonObject) {
		try {
			this.handleResponse(jsonObject);

			if (super.looper != null) {
				new Handler(super.looper).post(new Runnable() {
					public void run() {
						RegisterAppTokenClientEvent.this.getListener().onResponse(null, jsonObject, RegisterAppTokenClientEvent.this);
					}
				});
			} else {
				this.getListener().onResponse(null, jsonObject, this);
			}
		} catch (Exception ex) {
			// A failure while saving or notifying becomes an ApiError with code -1 and goes
			// through handleError. If the first listener call itself threw, this reaches the
			// listener a second time.
			this.handleError(new ApiError(-1, ex.getMessage()).toJson());
			LogUtils.error("RegisterAppTokenEvent :: onSuccess : Exception = " + ex.getMessage());
		}
	}

}
