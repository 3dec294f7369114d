/*
 * Sends "updateProfileV2" over the socket to change one profile field. type picks the field: 1
 * sends value as "name", 2 sends value as "status", and 4 sends privacyValue as "lastSeenPrivacy".
 * Any other type sends only the auth object. With the String constructor, type 4 sends the default
 * privacyValue of 1.
 */
package com.synomex.request;

import android.content.Context;

import org.json.JSONObject;

public class UpdateProfileRequest extends SocketEventRequest
{

    private int type;
    private int privacyValue = 1;
    private String value;

    public UpdateProfileRequest(Context context, int lastSeenPrivacy, int privacyType) {
        super(context);
        this.privacyValue = lastSeenPrivacy;
        this.type = privacyType;
    }

    public UpdateProfileRequest(Context context, String value, int type) {
        super(context);
        this.value = value;
        this.type = type;
    }

    @Override
    protected JSONObject buildParams() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = buildAuthObject(context);
            switch (type) {
                case 2:
                    jsonObject.put("status", this.value);
                    break;

                case 1:
                    jsonObject.put("name", this.value);
                    break;

                case 4:
                    jsonObject.put("lastSeenPrivacy", privacyValue);
                    break;

                default:
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure this returns the partial or empty object, not the superclass params.
        return jsonObject;
    }

    @Override
    protected void handleResponse(JSONObject jsonObject) {
        super.handleResponse(jsonObject);
    }

    @Override
    protected String getEventName() {
        return "updateProfileV2";
    }

}
