/*
 * Sends a location-based list query straight to a URL the caller gives, rather than to an
 * action-based endpoint. The constructor fixes the coordinates, range and URL. The optional
 * setters add extra parameters, a filter object and a refresh-map object, and they must be called
 * before fire so that buildPayload sees them. fire checks connectivity first, buildPayload builds
 * the body from these fields plus the stored auth token and secret, and sendRequest posts it as
 * JSON with OkHttp.
 */
package com.synomex.request;

import android.content.Context;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.model.ApiError;
import com.synomex.prefs.PreferenceStore;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import java.io.IOException;

import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class MyListRequest extends RestClientRequest {
    private Context requestContext;
    private double latitude;
    private double longitude;
    private String requestUrl;
    private int range;
    private JSONObject extraParams;
    private JSONObject filterJson;
    private JSONObject refreshMapJson;

    /**
     * Creates a new RestClientRequest object for the specified context.
     *
     * @param context The context to execute the request on.
     */
    public MyListRequest(Context context, double lat, double longi, int range, String requestUrl) {
        super(context);
        this.requestContext = context;
        this.range = range;
        this.latitude = lat;
        this.longitude = longi;
        this.requestUrl = requestUrl;
        this.extraParams = new JSONObject();
    }


    @Override
    protected JSONObject buildPayload() {
        try {
            PreferenceStore prefs = new PreferenceStore(App.getInstance().getApplicationContext());
            JSONObject jsonObject;
            // extraParams starts as an empty object, but setExtraParams can make it null. When it
            // is set, the keys below are written into the caller's own object, so that object
            // already carries them if it is reused for another request.
            if (extraParams == null) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = extraParams;
            }
            // Numbers are sent as strings: a latitude of 12.5 becomes "12.5", and a range of 10
            // becomes "10".
            jsonObject.put("long", String.valueOf(longitude));
            jsonObject.put("lat", String.valueOf(latitude));
            jsonObject.put("range", String.valueOf(range));
            jsonObject.put("tokenKey", prefs.getString("authToken"));
            jsonObject.put("secretKey", prefs.getString("authSecretKey"));
            jsonObject.put("queryMode", "mylist");
            jsonObject.put("isMobile", true);
            jsonObject.put("isiPad", false);

            if (refreshMapJson != null) {
                jsonObject.put("refreshMapJson", refreshMapJson);
            }

            // With a filter, the body is whatever AppUtils.mergeJson builds from the filter and
            // this object, passed in that order.
            if (filterJson != null) {
                return AppUtils.mergeJson(filterJson, jsonObject);
            }

            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception while building falls back to the base payload.
        return super.buildPayload();
    }

    @Override
    protected okhttp3.Response sendRequest(String eventName, JSONObject jsonObject) throws IOException {
        // eventName only appears in the log; the request always goes to requestUrl.
        LogUtils.info(logTag + " : fireEvent :: " + eventName + " REQUEST ");
        final okhttp3.MediaType JSON
                = okhttp3.MediaType.parse("application/json; charset=utf-8");
        // Each call creates a new OkHttpClient, and execute blocks the calling thread until the
        // response arrives.
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        String url = requestUrl;
        KinsisLogger.logEmit("Request URL = " + url);
        okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON, jsonObject.toString());
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(url)
                .post(body)
                .build();
        //Get Response
        return client.newCall(request).execute();
    }

    @Override
    protected String getAction() {
        return "";
    }

    @Override
    public void fire() {
        // When offline, nothing is sent: an ApiError with code -1 and the network-unavailable
        // message goes to onError instead.
        if (AppUtils.isNetworkAvailable(context)) super.fire();
        else {
            try {
                ApiError networkError = new ApiError(-1, getContext().getString(R.string.network_connection_unavailable));
                LogUtils.error(getClass().getSimpleName() + " = " + networkError.toString());
                onError(networkError.toJson());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setRefreshMapJson(JSONObject refreshMapJson) {
        this.refreshMapJson = refreshMapJson;
    }

    public void setExtraParams(JSONObject extraParams) {
        this.extraParams = extraParams;
    }

    public void setFilterJson(JSONObject filterJson) {
        this.filterJson = filterJson;
    }
}
