/*
 * Base class for requests sent as REST calls; isRestCall returns true for every event. fire checks
 * the network and the listener, builds params on the calling thread and posts the send to
 * ChatManager.requestQueue. Replies come back through the ResponseCallback methods, which end in
 * handleSuccess or handleError. handleSuccess runs handleResponse before telling the listener, and
 * errors with status 1101 refresh the token and fire again.
 */
package com.synomex.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alphabiov3.R;
import com.synomex.model.ApiError;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class RestClientRequest extends ClientEvent implements ChatManager.ResponseCallback {

	protected Context context;

	public RestClientRequest(Context context) {
		super.init();
		this.context = context;
	}

	/**
	 * buildParams, buildPayload and buildRequestBody form a chain that ends in an empty
	 * JSONObject. Overriding any link changes the body sent.
	 */
	protected JSONObject buildParams() {
		return buildPayload();
	}

	protected JSONObject buildPayload() {
		return buildRequestBody();
	}

	protected JSONObject buildRequestBody() {
		return new JSONObject();
	}

	/**
	 * Subclasses name the hook that reads a successful reply in several ways; each hands on to
	 * the next, so the one a subclass overrides runs.
	 */
	protected void handleResponse(final JSONObject jsonObject) {
		parseResponse(jsonObject);
	}

	protected void parseResponse(final JSONObject jsonObject) {
		onResult(jsonObject);
	}

	protected void onResult(final JSONObject jsonObject) {
		onResponseLogged(jsonObject);
	}

	protected void onResponseLogged(final JSONObject jsonObject) {
	}

	/**
	 * The name chain ends in an empty string when no subclass overrides any link.
	 */
	protected String getEventName() {
		return getAction();
	}

	protected String getAction() {
		return getActionName();
	}

	protected String getActionName() {
		return getEndpoint();
	}

	protected String getEndpoint() {
		return getRequestName();
	}

	protected String getRequestName() {
		return "";
	}

	@Override
	protected boolean isRestCall(final String event) {
		return true;
	}

	@Override
	public void onFailure(final Object o) {
		this.onError((JSONObject) o);
	}

	public void onError(final JSONObject jsonObject) {
		this.handleError(jsonObject);
	}

	@Override
	public void onSuccess(final Object o) {
		// Casts and forwards to the JSONObject overload; a reply that is not a JSONObject throws
		// ClassCastException here.
		this.onSuccess((JSONObject) o);
	}

	public void onSuccess(final JSONObject jsonObject) {
		this.deliverSuccess(jsonObject);
	}

	public void deliverSuccess(final JSONObject jsonObject) {
		this.handleSuccess(jsonObject);
	}

	public void handleSuccess(final JSONObject jsonObject) {
		try {
			this.handleResponse(jsonObject);

			// The listener is posted to the stored looper when one is set; otherwise it is called
			// on the current thread.
			if (super.looper != null) {
				new Handler(super.looper).post(new Runnable() {
					public void run() {
						RestClientRequest.this.getListener().onResponse(null, jsonObject, RestClientRequest.this);
					}
				});
			} else {
				this.getListener().onResponse(null, jsonObject, this);
			}
		} catch (Exception ex) {
			// An exception from handleResponse or from the listener becomes an ApiError with code
			// -1 and goes through handleError.
			this.handleError(new ApiError(-1, ex.getMessage()).toJson());
			LogUtils.logWarning("RESTClientRequest :: onSuccess : Exception = " + ex.getMessage() + ", Event :" + this.getEventName());
		}
	}

	@Override
	public void fire() {
		// With no network only a toast is shown; nothing is sent and the listener is not called.
		if (!AppUtils.isNetworkAvailable(this.context)) {
			try {
				AppUtils.showToast(this.context, R.string.network_connection_unavailable);
			} catch (Exception ex) {
				ex.printStackTrace();
				LogUtils.error(ex.getMessage());
			}
			return;
		}
		// A missing listener is only logged; nothing is sent.
		if (this.getListener() == null) {
			final ApiError error = new ApiError(-1, "Web socket should not be null");
			LogUtils.error(this.getClass().getSimpleName() + " = " + error.toString());
			return;
		}
		try {
			// The params are built before posting, so a build exception lands in the catch below.
			// getEventName is read when the queued send runs.
			final JSONObject params = this.buildParams();
			ChatManager.requestQueue.post(new Runnable() {
				public void run() {
					RestClientRequest.this.sendEvent(RestClientRequest.this.getEventName(), params, RestClientRequest.this);
				}
			});
		} catch (Exception ex2) {
			LogUtils.logThrowable(RestClientRequest.class.getSimpleName(), ex2);
			this.handleError(new ApiError(-1, ex2.getMessage()).toJson());
			LogUtils.error("RESTClientRequest :: fire : Exception = " + ex2.getMessage() + ", Event :" + this.getEventName());
		}
	}

	public void handleError(final JSONObject jsonObject) {
		if (jsonObject != null) {
			KinsisLogger.logInfo("RESTClientRequest :: onError :" + jsonObject.toString() + ", Event :" + this.getEventName());
		}
		final ApiError apiError = ApiError.parse(jsonObject);
		// 1101 refreshes the token and then repeats fire, including the network and listener
		// checks. A refresh that returns null gives the listener the error.
		if (apiError.getStatusCode() == 1101) {
			LogUtils.error("RESTClientRequest.onError() :: Invalid Token : code : " + apiError.getStatusCode());
			this.notifyListener(this.context, new ResponseListener() {
				@Override
				public void onResponse(final ApiError error, final Object o, final ClientEvent client) {
					if (o != null) {
						RestClientRequest.this.fire();
					} else {
						RestClientRequest.this.getListener().onResponse(apiError, null, RestClientRequest.this);
					}
				}
			});
		} else if (super.looper != null) {
			// Error replies are posted to the main looper whenever a looper has been set.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					RestClientRequest.this.getListener().onResponse(apiError, null, RestClientRequest.this);
				}
			});
		} else {
			this.getListener().onResponse(apiError, null, this);
		}
	}

	protected Context getContext() {
		return this.context;
	}
}
