/*
 * Fetches the organization from the server with a syncOrganizationV2 event and hands the listener
 * a set of stored user profiles. fire sends an auth object with sinceDate -1. The success callback
 * parses and stores the organization; the error callback either retries after a token refresh or
 * reports the parsed ApiError.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.App;
import com.synomex.integration.Organization;
import com.synomex.model.ApiError;
import com.synomex.model.integration.UserProfile;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.ChatManager;
import com.synomex.utils.LogUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class OrgSyncClientEvent extends ClientEvent {

	private final String tag = OrgSyncClientEvent.class.getSimpleName();
	private Context context;

	public OrgSyncClientEvent(Context context) throws Exception {

		// A null context throws before init is called.
		if (context == null) {
			throw new IllegalArgumentException("Invalid context");
		}

		super.init();
		this.context = context;
	}

	/**
	 * Returns an empty set when statusCode is non-zero or missing, and a one-element set with the
	 * stored profile on success. If parsing or storing throws, it returns whatever the set held at
	 * that point, so the caller receives a set, possibly empty.
	 */
	private Set<UserProfile> parseOrganizations(JSONObject response) {
		Set<UserProfile> result = null;
		try {
			result = new HashSet<>();

			int statusCode = response.getInt("statusCode");
			if (statusCode != 0) {
				return result;
			}

			JSONObject orgJson = response.getJSONObject("organizations");
			Organization organization = new Organization(context, orgJson);
			// The organization is stored before it is added, so the listener receives the stored
			// profile.
			organization.getProfile().sync(context);
			result.add(organization.getProfile());
		} catch (Exception ex) {
			LogUtils.error("OrgSyncClientEvent :: storeOrgs : Exception = " + ex.getMessage());
			LogUtils.logThrowable(tag, ex);
		}

		return result;
	}

	private JSONObject buildRequest() {
		JSONObject result = new JSONObject();
		try {
			result = buildAuthObject(App.getInstance().getApplicationContext());

			// sinceDate is sent as the number -1. If building the auth object throws, the empty
			// JSONObject created above is sent.
			result.put("sinceDate", -1);
		} catch (Exception ex) {
			LogUtils.logThrowable(tag, ex);
		}

		return result;
	}

	private void fetchOrganizations(ChatManager.ResponseCallback<JSONObject> responseCallback) {
		try {
			sendEvent("syncOrganizationV2", buildRequest(), responseCallback);
		} catch (Exception ex) {
			LogUtils.error("OrgSyncClientEvent :: getOrgFromServer : Exception = " + ex.getMessage());
			LogUtils.logThrowable(tag, ex);

			// A send that throws is reported through the same failure path as a server error, as
			// ApiError JSON built from the exception message.
			if (responseCallback != null) {
				responseCallback.onFailure(new ApiError(ex.getMessage()).toJson());
			}
		}
	}


	@Override
	public void fire() {
		fetchOrganizations(new ChatManager.ResponseCallback() {
			@Override
			public void onFailure(Object o) {
				handleError((JSONObject) o);
			}

			@Override
			public void onSuccess(Object o) {
				handleSuccess((JSONObject) o);
			}

			public void handleSuccess(JSONObject response) {
				LogUtils.info(tag + ":fire - onSuccess ==" + response);
				Set<UserProfile> orgs = parseOrganizations(response);
				// The listener receives a null error and the profile set, even when the set is
				// empty because the status code was non-zero.
				listener.onResponse(null, orgs, OrgSyncClientEvent.this);
			}

			public void handleError(JSONObject response) {
				if (response != null) {
					KinsisLogger.logInfo(tag + " :: onError : " + response.toString());
				}

				ApiError apiError = ApiError.parse(response);
				// 1101 refreshes the token and fires again only if the refresh returns a result.
				// Otherwise the listener gets the error.
				if (apiError.getStatusCode() == 1101) {

					notifyListener(App.getInstance().getApplicationContext(), new ResponseListener() {

						@Override
						public void onResponse(final ApiError error, final Object o, final ClientEvent client) {
							if (o != null) {
								// fire builds a fresh request, so the auth object is assembled
								// again for the retry.
								fire();
							} else {
								listener.onResponse(apiError, null, OrgSyncClientEvent.this);
							}
						}
					});

				} else {
					listener.onResponse(apiError, null, OrgSyncClientEvent.this);
				}
			}
		});
	}

}
