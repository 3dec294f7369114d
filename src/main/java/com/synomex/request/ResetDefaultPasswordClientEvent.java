/*
 * Sends a resetDefaultPassword request with the signed-in user's email and id, the new password
 * and a firstLogin flag. fire overrides the REST parent: it posts the send onto
 * ChatManager.accountQueue, and it reports a missing network or listener through handleError.
 */
package com.synomex.request;

import android.content.Context;

import com.alphabiov3.R;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import org.json.JSONObject;

public class ResetDefaultPasswordClientEvent extends RestClientRequest implements ChatManager.ResponseCallback {

	private String password;

	private boolean firstLogin;

	public ResetDefaultPasswordClientEvent(Context context, String password) throws Exception {

		super(context);
		if (context == null) {
			throw new IllegalArgumentException("Invalid context");
		}

		this.password = password;
	}

	@Override
	protected JSONObject buildParams() {
		try {
			JSONObject params = buildAuthObject(context);

			params.put("email", AuthenticatedUser.getInstance().getEmail());
			params.put("password", password);
			params.put("targetUserID", AuthenticatedUser.getInstance().getUserId());
			// firstLogin is false unless setFirstLogin is called before fire, because the params
			// are built inside fire.
			params.put("firstLogin", firstLogin);
			return params;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return super.buildParams();
	}

	public void setFirstLogin(boolean firstLogin) {
		this.firstLogin = firstLogin;
	}

	@Override
	protected String getEventName() {
		return "resetDefaultPassword";
	}

	@Override
	public void fire() {

		final ApiError error;
		if (!AppUtils.isNetworkAvailable(context)) {

			AppUtils.showToast(context, R.string.network_connection_unavailable);
			// With no network the toast is shown, and error 2001 with the same text goes to
			// handleError.
			error = new ApiError(2001, context.getResources().getString(R.string.network_connection_unavailable));
		} else {
			if (getListener() != null) {
				try {
					// The params are built on the calling thread, so build exceptions reach the
					// catch below; the send itself runs later on the account queue.
					final JSONObject params = buildParams();
					ChatManager.accountQueue.post(new Runnable() {
						@Override
						public void run() {
							sendEvent(getEventName(), params, ResetDefaultPasswordClientEvent.this);
						}
					});
					return;
				} catch (Exception ex) {
					LogUtils.logThrowable(ResetDefaultPasswordClientEvent.class.getSimpleName(), ex);
					// Failures while building or posting are reported with code 520.
					handleError(new ApiError(520, ex.getMessage()).toJson());
					LogUtils.error("ResetDefaultPasswordClientEvent :: fire : Exception = " + ex.getMessage());
					return;
				}
			} else {
				error = new ApiError(-1, "Web socket should not be null");
				LogUtils.error(getClass().getSimpleName() + " = " + error.toString());
			}
		}

		handleError(error.toJson());
	}
}
