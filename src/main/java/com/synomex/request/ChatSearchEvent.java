/*
 * Sends a chat search as a JSON POST to the URL given at construction. buildParams writes the
 * stored auth token, the secret key and fixed query flags into the extra-params object.
 * sendRequest posts that JSON and adds an Authorization header when the extra params carry one.
 * fire first checks the network: when offline it reports an error through onError and sends
 * nothing, otherwise it hands over to RestClientRequest.fire.
 */
package com.synomex.request;

import android.content.Context;
import android.text.TextUtils;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.model.ApiError;
import com.synomex.prefs.PreferenceStore;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import java.io.IOException;

import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class ChatSearchEvent extends RestClientRequest {

    /**
     * Starts empty and is replaced by setExtraParams. buildParams writes into this same object, so
     * its caller-supplied keys, including any "Authorization", also go into the request body.
     */
    private JSONObject extarParams;
    private String url;
    /**
     * Shadows the context kept by RestClientRequest; fire reads the superclass one through
     * super.context.
     */
    private Context context;
    public ChatSearchEvent(Context context, String url) {
        super(context);
        this.context = context;
        this.url = url;
        this.extarParams = new JSONObject();
    }

    /**
     * Request.Builder.headers replaces every header already on the builder, so the request ends up
     * with this single Authorization header.
     */
    private okhttp3.Headers buildAuthHeader(String authToken) {
        return new okhttp3.Headers.Builder().add("Authorization", authToken).build();
    }


    /**
     * Posts the params as JSON to the configured URL.
     */
    @Override
    protected okhttp3.Response sendRequest(String eventName, JSONObject params) throws IOException {
        LogUtils.info(logTag + " : fireEvent :: " + eventName + " REQUEST ");
        okhttp3.MediaType media = okhttp3.MediaType.parse("application/json; charset=utf-8");
        // A new OkHttpClient is built on every call, so no connection pool or settings are shared
        // between requests.
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();

        String urlPath = url;
        KinsisLogger.logEmit("Request URL = " + urlPath);

        okhttp3.RequestBody body = okhttp3.RequestBody.create(media, params.toString());
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(urlPath).post(body);

        // The token is read from extarParams, not from params, so it only applies when the caller
        // put "Authorization" there through setExtraParams.
        String authToken = AppUtils.getJsonString(extarParams, "Authorization");
        if (!TextUtils.isEmpty(authToken)) {

            okhttp3.Headers headers = buildAuthHeader(authToken);
            builder.headers(headers);
        }

        okhttp3.Request request = builder.build();
        // execute is synchronous: it blocks the calling thread until the server answers and throws
        // IOException on network failure.
        return client.newCall(request).execute();
    }

    @Override
    protected JSONObject buildParams() {
        try {
            PreferenceStore preferenceStore = new PreferenceStore(App.getInstance().getApplicationContext());
            // This is an alias, not a copy, so the puts below change the caller's extra-params
            // object, and repeated calls overwrite the same keys.
            JSONObject emitData = extarParams;
            if (emitData == null) {
                emitData = new JSONObject();
            }
            emitData.put("tokenKey", preferenceStore.getString("authToken"));
            emitData.put("secretKey", preferenceStore.getString("authSecretKey"));
            emitData.put("queryMode", "mylist");
            emitData.put("isMobile", true);
            emitData.put("isiPad", false);
            return emitData;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when one of the puts above throws.
        return super.buildParams();
    }

    @Override
    protected String getEventName() {

        // sendRequest posts to url whatever the event name is, and uses the name only in its log
        // line.
        return "";
    }

    @Override
    public void fire() {

        // When offline, a -1 ApiError with the localized message goes to onError and super.fire
        // never runs. If building that error throws, the call also returns without sending.
        if (!AppUtils.isNetworkAvailable(super.context)) {
            try {
                ApiError error = new ApiError(-1, getContext().getString(R.string.network_connection_unavailable));
                LogUtils.error(getClass().getSimpleName() + " = " + error.toString());
                onError(error.toJson());
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        super.fire();
    }

    /**
     * Must be called before fire for its Authorization value to reach the header. The object
     * passed in is later modified by buildParams.
     */
    public void setExtraParams(JSONObject extraparams) {
        this.extarParams = extraparams;
    }
}
