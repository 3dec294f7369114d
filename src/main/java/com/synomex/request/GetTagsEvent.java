/*
 * Requests the tag list by adding the action getTags and the user's name to the base object, then
 * passes the response's "data" array to ContactLoader.saveAllFromJson. A failure while building
 * falls back to the base body, and failures while saving are logged and ignored.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.integration.ContactLoader;
import com.synomex.model.AuthenticatedUser;
import com.synomex.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class GetTagsEvent extends RestClientRequest {

    public GetTagsEvent(Context context) {
        super(context);
    }

    @Override
    protected JSONObject buildRequestBody() {
        try {
            JSONObject root = buildBaseObject(context);

            root.put("action", getActionName());
            root.put("userName", AuthenticatedUser.getInstance().getName());

            return root;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.buildRequestBody();
    }


    @Override
    protected void handleResponse(JSONObject response) {
        // Base handling runs before the tags are saved.
        super.handleResponse(response);

        try {
            // If "data" is not an array, the cast throws and the general catch logs it, so nothing
            // is saved.
            JSONArray tagArray = (JSONArray) AppUtils.getJsonValue(response, "data");
            new ContactLoader(context).saveAllFromJson(tagArray);

        } catch (JSONException ex) {
            KinsisLogger.logDebug("GetAllTagsClientEvent :: parseResponse : JSONException = " +
                    ex.getMessage());
            ex.printStackTrace();
        } catch (Exception e) {
            KinsisLogger.logDebug("GetAllTagsClientEvent :: parseResponse : Exception = " +
                    e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected String getActionName() {
        return "getTags";
    }
}
