/*
 * Requests an auth token and secret key for one integration command by posting the signed-in
 * user's name, org id and user id, the integration id and a slash-prefixed command name as JSON to
 * the auth token service. fire checks the network first, reports a network-unavailable ApiError
 * through onError and stops when there is none; otherwise the base fire uses buildRequestBody,
 * getActionName and sendRequest. saveAuthCredentials stores the returned token, secret key, role
 * name and expiry in PreferenceStore, and isExpired compares a stored expiry with the current
 * clock.
 */
package com.synomex.request;

import android.content.Context;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.config.Constants;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.prefs.PreferenceStore;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class AuthTokenEvent extends RestClientRequest {

    String integrationId;
    String commandName;
    Context context10;

    public AuthTokenEvent(Context context, String integrationId, String cName) {
        super(context);
        this.context10 = context;
        this.integrationId = integrationId;
        this.commandName = cName;
    }

    /**
     * Expiry is in epoch milliseconds and counts as expired only when strictly before now; the 0
     * stored for a missing expiry is always expired.
     */
    public static boolean isExpired(long expiredTime) {
        return expiredTime < System.currentTimeMillis();
    }

    /**
     * All four values are read before anything is written, so a failure while reading leaves the
     * stored credentials as they were; every exception is printed and swallowed.
     */
    public static void saveAuthCredentials(JSONObject response) {
        try {
            String authToken = (String) AppUtils.getJsonValue(response, "authToken");

            String roleName = (String) AppUtils.getJsonValue(response, "roleName");
            String secretKey = (String) AppUtils.getJsonValue(response, "authSecretKey");
            long expiredTime = response.has("expiredTime") ? response.getLong("expiredTime") : 0;

            PreferenceStore ps = new PreferenceStore(App.getInstance().getApplicationContext());
            ps.putString("authToken", authToken);
            ps.putString("authSecretKey", secretKey);
            ps.putLong("expiredTime", expiredTime);
            ps.putString("roleName", roleName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the field in place, so "search" becomes "/search" and later calls return it
     * unchanged; null or empty names pass through untouched.
     */
    private String normalizeCommandName() {
        if (commandName != null && !commandName.isEmpty()) {
            if (!commandName.startsWith("/")) {
                commandName = "/" + commandName;
            }
            return commandName;
        }
        return commandName;
    }

    @Override
    protected Response sendRequest(String action, JSONObject body) throws IOException {
        LogUtils.info(logTag + " : fireEvent :: " + action + " REQUEST ");
        // A new client is built per call and execute blocks until the response arrives; an
        // IOException goes to the caller rather than being reported here.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient httpClient = new OkHttpClient();
        // The action name is appended directly to the token service's base path.
        String URL = Constants.ServerUrls.authServiceUrl + "/" + action;
        KinsisLogger.logVerbose("Request URL = " + URL);
        RequestBody requestBody = RequestBody.create(JSON, body.toString());
        Request request = new Request.Builder().url(URL).post(requestBody).build();
        return httpClient.newCall(request).execute();
    }

    @Override
    protected JSONObject buildRequestBody() {
        // If any put fails, the partly built object is dropped and the base body is sent instead.
        try {
            JSONObject root = new JSONObject();
            root.put("uName", AuthenticatedUser.getInstance().getName());
            root.put("orgID", AuthenticatedUser.getInstance().getOrgId());
            root.put("intID", integrationId);
            root.put("uID", AuthenticatedUser.getInstance().getUserId());
            root.put("cmdN", normalizeCommandName());
            return root;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.buildRequestBody();
    }

    @Override
    protected String getActionName() {
        return "getAuthTokenSecretKeyV2";
    }

    @Override
    public void fire() {
        // Without a network no request is made; the error goes to onError so callers still get a
        // result.
        if (!AppUtils.isNetworkAvailable(context)) {
            try {
                ApiError error = new ApiError(-1, getContext().getString(R.string.network_connection_unavailable));
                LogUtils.error(getClass().getSimpleName() + " = " + error.toString());
                onError(error.toJson());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        super.fire();
    }

}
