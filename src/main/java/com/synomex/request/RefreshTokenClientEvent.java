/*
 * Keeps one shared token-refresh request that saves the returned login data and reports to its
 * listener. fire skips the call while the refreshing flag is set, and both the success and error
 * paths clear that flag. An error with status 1100 forces a logout instead of calling the
 * listener.
 */
package com.synomex.request;

import android.content.Context;
import android.os.Handler;

import com.alphabiov3.R;
import com.synomex.BaseActivity;
import com.synomex.model.ApiError;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class RefreshTokenClientEvent extends RestClientRequest implements ChatManager.ResponseCallback {

	private boolean refreshing;

	private static RefreshTokenClientEvent instance;

	private RefreshTokenClientEvent(Context context) {
		super(context);
	}

	public static RefreshTokenClientEvent getInstance(Context context) {

		// Double-checked lazy creation. The first caller's context is kept for the singleton, and
		// contexts passed by later calls are ignored.
		if (instance == null) {
			synchronized (RefreshTokenClientEvent.class) {
				if (instance == null) {
					instance = new RefreshTokenClientEvent(context);
				}
			}
		}

		return instance;
	}

	@Override
	protected JSONObject buildParams() {
		return super.buildParams();
	}

	@Override
	public void onFailure(final Object o) {
		this.handleError((JSONObject) o);
	}

	@Override
	protected String getEventName() {
		return "refreshTokenV2";
	}

	@Override
	public void onSuccess(final Object o) {
		this.handleSuccess((JSONObject) o);
	}

	@Override
	public void handleSuccess(final JSONObject jsonObject) {
		try {
			// The flag is cleared before saving, so a failure in saveLoginData or in the listener
			// still allows the next fire.
			this.refreshing = false;
			AppUtils.saveLoginData(jsonObject);
			// With a looper set, the listener runs on that looper's thread; otherwise it runs on
			// the thread that delivers the reply.
			if (super.looper != null) {
				new Handler(super.looper).post(new Runnable() {
					public void run() {
						RefreshTokenClientEvent.this.listener.onResponse(null, jsonObject, RefreshTokenClientEvent.this);
					}
				});
			} else {
				this.listener.onResponse(null, jsonObject, this);
			}
		} catch (Exception ex) {
			LogUtils.logThrowable(RefreshTokenClientEvent.class.getSimpleName(), ex);
			LogUtils.error("RefreshTokenV2Task :: onSuccess : Exception = " + ex.getMessage());
		}
	}

	@Override
	public void fire() {
		if (!AppUtils.isNetworkAvailable(this.context)) {
			AppUtils.showToast(this.context, R.string.network_connection_unavailable);
		} else {
			// With no network the toast is shown and the flag is left unchanged. Otherwise
			// refreshing is set after super.fire returns and stays set until a reply clears it.
			if (this.isRefreshing()) {
				return;
			}
			super.fire();
			this.refreshing = true;
		}
	}

	@Override
	public void handleError(final JSONObject jsonObject) {
		if (jsonObject != null) {
			KinsisLogger.logInfo("RefreshTokenV2Task :: onError :" + jsonObject.toString());
		}
		final ApiError apiError = ApiError.parse(jsonObject);
		this.refreshing = false;
		// Status 1100 calls forceLogout, and the listener is not notified.
		if (apiError.getStatusCode() == 1100) {
			BaseActivity.forceLogout();
		} else if (super.looper != null) {
			new Handler(super.looper).post(new Runnable() {
				public void run() {
					RefreshTokenClientEvent.this.listener.onResponse(apiError, null, RefreshTokenClientEvent.this);
				}
			});
		} else {
			this.listener.onResponse(apiError, null, this);
		}
	}

	public boolean isRefreshing() {
		return this.refreshing;
	}
}
