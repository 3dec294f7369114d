/*
 * Posts the user's e-mail and a lowercased subdomain to the "syncOS" endpoint on the bootstrap
 * host. fire checks connectivity first and sends error -1 to onError when offline. Otherwise the
 * RestClientRequest flow gets the payload from buildParams and sends it through sendRequest. The
 * two-argument constructor leaves subdomain null, so defaultSubdomain is sent.
 */
package com.synomex.request;

import android.content.Context;
import android.text.TextUtils;

import com.alphabiov3.R;
import com.synomex.config.Constants;
import com.synomex.model.ApiError;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

/**
 * Sends the user's e-mail address and subdomain to the syncOS endpoint.
 *
 */
public class SyncOsRequest extends RestClientRequest
{
    /**
     * Used only as the log prefix in sendRequest.
     */
    public static final String TAG = "bo";
    private final String defaultSubdomain = "sampleorgv7";
    private String email;
    private String subdomain;

    public SyncOsRequest(Context context, String email) {
        super(context);
        this.email = email;
    }

    public SyncOsRequest(Context context, String email, String subdomain) {
        super(context);
        this.email = email;
        this.subdomain = subdomain;
    }

    /**
     * A new client is made for each call. The URL is the bootstrap host followed by the event
     * name. The call runs on the current thread, and an IOException reaches the caller.
     */
    @Override
    protected Response sendRequest(String eventName, JSONObject jsonObject) throws IOException {
        LogUtils.info(TAG + " : fireEvent :: " + eventName + " REQUEST ");
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        OkHttpClient client = new OkHttpClient();
        // For example, the event name "syncOS" gives bootstrapUrl + "/syncOS".
        String requestURL = Constants.ServerUrls.bootstrapUrl + "/" + eventName;
        KinsisLogger.logEmit("Request URL = "+requestURL);
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        Request httpRequest = new Request.Builder().url(requestURL).post(body).build();
        return client.newCall(httpRequest).execute();
    }

    @Override
    protected JSONObject buildParams() {
        JSONObject params = null;
        try {
            params = new JSONObject();

            // A null or empty subdomain falls back to defaultSubdomain. Otherwise it is
            // lowercased, so "Acme" is sent as "acme".
            params.put("subdomain", TextUtils.isEmpty(subdomain) ? defaultSubdomain : subdomain.toLowerCase());
            params.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
            // If a put fails, the superclass default params are sent.
            params = super.buildParams();
        }
        return params;
    }

    @Override
    protected String getActionName() {
        return "syncOS";
    }

    @Override
    public void fire() {
        // When offline, super.fire is never reached, so no request is built or sent.
        if (!AppUtils.isNetworkAvailable(context)) {
            try {
                ApiError error = new ApiError(-1, getContext().getString(R.string.network_connection_unavailable));
                LogUtils.error(getClass().getSimpleName() + " = " + error.toString());
                onError(error.toJson());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            super.fire();
        }
    }
}
