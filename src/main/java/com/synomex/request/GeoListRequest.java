/*
 * Posts the user's position as JSON to a URL the caller supplies, as a "myList" query with the
 * stored auth token and secret. start builds the request, sets the main looper and the listener,
 * and then calls fire. fire checks connectivity: offline it reports an error through onError, and
 * otherwise it hands off to the RestClientRequest flow, which uses buildParams for the payload and
 * sendRequest for the HTTP call. The stored background locations are added only when
 * fetchLocations is true.
 */
package com.synomex.request;

import android.content.Context;
import android.os.Looper;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.prefs.PreferenceStore;
import com.synomex.scroll.ResponseListener;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class GeoListRequest extends RestClientRequest
{
    private double longitude;
    private double latitude;
    private String url;
    private String label;
    private JSONObject params = new JSONObject();
    private Context localContext;
    private boolean fetchLocations = false;

    public GeoListRequest(Context context, double longitude, double latitude,
            String url, String label, boolean fetchLocations, JSONObject filtersParams) {
        super(context);
        this.localContext = context;
        this.longitude = longitude;
        this.latitude = latitude;
        this.url = url;
        this.label = label;
        this.fetchLocations = fetchLocations;
        this.params = filtersParams;
    }

    @Override
    protected Response sendRequest(String eventName, JSONObject jsonObject) throws IOException {
        LogUtils.info(logTag + " : fireEvent :: " + eventName + " REQUEST ");
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        // A new client is made for each call. execute() blocks the current thread, and an
        // IOException reaches the caller.
        OkHttpClient client = new OkHttpClient();
        // The URL is used exactly as given. No action name is appended, and getActionName returns
        // an empty string.
        String requestURL = url;
        KinsisLogger.logEmit("Request URL = " + requestURL);
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        Request httpRequest = new Request.Builder().url(requestURL).post(body).build();
        return client.newCall(httpRequest).execute();
}

    @Override
    protected JSONObject buildParams() {
        try {
            PreferenceStore store = new PreferenceStore(App.getInstance().getApplicationContext());
            // params is replaced with a new object here, so the filtersParams set in the
            // constructor is not part of this payload.
            params = new JSONObject();
            params.put("userID", AuthenticatedUser.getInstance().getUserId());
            params.put("tokenKey", store.getString("authToken"));
            params.put("secretKey", store.getString("authSecretKey"));
            params.put("queryMode", "myList");
            params.put("isMobile", true);
            params.put("isiPad", false);
            params.put("deviceType", "Android");
            params.put("isOnline", "1");
            JSONObject geoAddress = new JSONObject();
            JSONArray jArray = new JSONArray();
            // The coordinates go in latitude first, then longitude, as strings. For example,
            // latitude 12.5 and longitude 77.25 give ["12.5","77.25"].
            jArray.put(String.valueOf(latitude));
            jArray.put(String.valueOf(longitude));
            geoAddress.put("coordinates", jArray);
            geoAddress.put("type", "Point");
            params.put("geoaddress", geoAddress);

            if (fetchLocations)
            {
                PreferenceStore preferenceStore = new PreferenceStore(App.getInstance());
                JSONArray locationsArray = preferenceStore.getBackgroundLocations();
                params.put("locations", locationsArray);
            }
            return params;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including one from reading the user or the preferences, discards the
            // partial object and returns the superclass defaults.
            return super.buildParams();
        }
    }

    @Override
    protected String getActionName() {
        return "";
    }

    @Override
    public void fire() {
        // When offline, an error with code -1 and the localized "unavailable" message goes to
        // onError, and super.fire is not called. The catch covers failures while building or
        // reporting that error.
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


    public static void start(Context context, double longitude, double latitude, String url, String label, ResponseListener responseListener, boolean fetchLocations, JSONObject filtersParams){
        GeoListRequest request = new GeoListRequest(context, longitude, latitude, url, label, fetchLocations, filtersParams);
        // The looper and listener are set before fire, so they are already in place if fire
        // reports the offline error at once.
        request.setLooper(Looper.getMainLooper());
        request.setListener(responseListener);
        request.fire();
    }

}
