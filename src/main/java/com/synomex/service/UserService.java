/*
 * Keeps one process-wide UserService that sends profile updates over the socket and runs profile
 * lookups through UpdateProfileRequest. Lookups adapt that request's ResponseListener to a
 * ChatManager.ResponseCallback. Updates build an auth payload with the ApiService helpers and emit
 * "updateProfileV2" directly on the socket.
 */
package com.synomex.service;

import android.content.Context;

import com.synomex.model.ApiError;
import com.synomex.request.ClientEvent;
import com.synomex.request.UpdateProfileRequest;
import com.synomex.scroll.ResponseListener;
import com.synomex.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserService extends ApiService {
    private static final String TAG = "n";
    /**
     * The context from the first getInstance call, kept for the life of the singleton.
     */
    private Context context;
    private static UserService instance = null;

    /**
     * super.init must run here so that socketManager is set before connect or any emit.
     */
    private UserService(Context context) {
        this.context = context;
        super.init();
    }

    /**
     * Created lazily on first use; the first caller's context is stored and the contexts of later
     * calls are ignored.
     */
    public static UserService getInstance(Context mContext) {
        if (instance == null) {
            LogUtils.info(TAG + " : UserManager object created");
            instance = new UserService(mContext);
        }
        return instance;
    }

    public void connect() {
        socketManager.retryConnect();
    }

    @Override
    public boolean isConnected() {
        return socketManager.isConnected();
    }

    /**
     * An ApiError status gives onFailure(null), so failure callbacks get no details, and a null
     * result without an error calls neither callback. Exceptions while building or firing the
     * request are only printed.
     */
    private void fetchRecordsByIds(int id, int type, ChatManager.ResponseCallback<JSONObject> callback) {
        try {
            UpdateProfileRequest clientEvent = new UpdateProfileRequest(context, id, type);
            clientEvent.setListener(new ResponseListener() {
                @Override
                public void onResponse(ApiError status, Object resultObject, ClientEvent event) {
                    if (status != null) callback.onFailure(null);
                    else {
                        if (resultObject != null) callback.onSuccess((JSONObject) resultObject);
                    }
                }
            });
            clientEvent.fire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchRecordsByName(String value, int type, ChatManager.ResponseCallback<JSONObject> callback) {
        try {
            UpdateProfileRequest clientEvent = new UpdateProfileRequest(context, value, type);
            clientEvent.setListener(new ResponseListener() {
                @Override
                public void onResponse(ApiError status, Object resultObject, ClientEvent event) {
                    if (status != null) callback.onFailure(null);
                    else {
                        if (resultObject != null) callback.onSuccess((JSONObject) resultObject);
                    }
                }
            });
            clientEvent.fire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up by phone string with type 2. fetchBySearch uses type 1, and fetchByType passes its
     * argument as the id with type 4.
     */
    public void fetchByPhone(String phone, final ChatManager.ResponseCallback<JSONObject> callback) {
        fetchRecordsByName(phone, 2, callback);
    }

    public void fetchByType(int type, final ChatManager.ResponseCallback<JSONObject> callback) {
        fetchRecordsByIds(type, 4, callback);
    }

    public void fetchBySearch(String search, final ChatManager.ResponseCallback<JSONObject> callback) {
        fetchRecordsByName(search, 1, callback);
    }

    /**
     * Calls emitOnSocketThread directly instead of sendEvent, so although isRestCall lists
     * "updateProfileV2" as a REST name, it goes out as a socket event. A JSONException is printed
     * and the callback never runs.
     */
    public void updateFieldTags(JSONArray fieldTags, final ChatManager.ResponseCallback<JSONObject> callback) {
        try {
            JSONObject json = buildAuthObject(context);
            json.put("fieldTags", fieldTags);
            emitOnSocketThread("updateProfileV2", json, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same socket path as updateFieldTags; the payload also carries name and a serverEvent of
     * "contactUpdate".
     */
    public void updateContact(JSONArray fieldTags, String name, final ChatManager.ResponseCallback<JSONObject> callback) {
        try {
            JSONObject json = buildAuthObject(context);
            json.put("name", name);
            json.put("serverEvent", "contactUpdate");
            json.put("fieldTags", fieldTags);
            emitOnSocketThread("updateProfileV2", json, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateEmail(String email, final ChatManager.ResponseCallback<JSONObject> callback) {
        try {
            JSONObject json = buildAuthObject(context);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("email", email);
            // The email is nested under user rather than placed at the top level like fieldTags.
            json.put("user", jsonObject);
            emitOnSocketThread("updateProfileV2", json, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
