package com.synomex.request;

import android.content.Context;

import org.json.JSONObject;

public class SearchKeysRequest extends RestClientRequest {

    /**
     * Creates a new RestClientRequest object for the specified context.
     *
     * @param context The context to execute the request on.
     */
    public SearchKeysRequest(Context context) {
        super(context);
    }

    @Override
    protected JSONObject buildPayload() {
        try {
            JSONObject jsonObject = buildAuthObject(context);
            // The same action string is returned by getAction(); keep the two equal.
            jsonObject.put("action", "getSearchKeys");
            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when building the base payload throws.
        return super.buildPayload();
    }

    @Override
    protected String getAction() {
        return "getSearchKeys";
    }
}
