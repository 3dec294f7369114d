/*
 * Saves a search key over the socket as "saveSearchKeys". The payload is the auth object with the
 * key, plus a nested emitData object that holds the key and the server event name.
 * SocketEventRequest.fire then adds the user token before sending.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.model.AuthenticatedUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveSearchKeysEvent extends SocketEventRequest {
    private String searchKey;

    public SaveSearchKeysEvent(Context context, String searchKey) {
        super(context);
        this.searchKey = searchKey;
    }

    @Override
    protected JSONObject buildParams() {
        // Kept as a fallback so a JSONException still leaves a non-null payload to return.
        JSONObject emitData = new JSONObject();
        try {


            JSONObject searchKeys = new JSONObject();
            searchKeys.put("searchKey", searchKey);
            searchKeys.put("serverEvent", "saveSearchKeys");

            JSONArray userIds = new JSONArray();
            userIds.put(AuthenticatedUser.getInstance().getUserId());
            // Replaces the empty object with the auth object built from the inherited context, so
            // keys are only added after this call.
            emitData = buildAuthObject(getContext());
            emitData.put("searchKey", searchKey);

            emitData.put("emitData", searchKeys);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return emitData;
    }

    @Override
    protected String getEventName() {
        return "saveSearchKeys";
    }
}
