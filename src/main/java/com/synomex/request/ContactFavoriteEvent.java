/*
 * Emits a socket event that marks or unmarks a contact or group as a favorite of the signed-in
 * user. The constructor rejects a null context or blank contact id, and buildParams nests the user
 * id and a creation timestamp under emitData along with the target, the favorite flag and the
 * group flag. The action in the payload and the event name are both updateContactUserV3.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.model.AuthenticatedUser;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactFavoriteEvent extends SocketEventRequest
        implements ChatManager.ResponseCallback {
    private String contactId;
    private int isFavoriteAdded;
    int isGroup;

    public ContactFavoriteEvent(Context context, String contactId, int isFavoriteAdded, int isGroup)
            throws Exception {
        super(context);


        // super(context) has already run by this point, so the base constructor receives a null
        // context before this rejects it.
        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }

        if (AppUtils.isBlank(contactId)){
            throw new IllegalArgumentException("Invalid email Id");

        }
        this.contactId = contactId;
        this.isFavoriteAdded = isFavoriteAdded;
        this.isGroup = isGroup;
    }

    @Override
    protected JSONObject buildParams() {
        try {
            JSONObject root = buildBaseObject(context);
            root.put("action", "updateContactUserV3");

            JSONObject favorites = new JSONObject();
            favorites.put("userId", AuthenticatedUser.getInstance().getUserId());
            // The 'Z' is quoted in the pattern, so it is a literal suffix and not a zone field.
            favorites.put("createdOn", AppUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

            JSONObject object = new JSONObject();
            object.put("serverEvent", "contactsFavoritesAdded");
            object.put("favorites", favorites);
            object.put("userTargetID", contactId);
            object.put("IsFavoriteAdded", isFavoriteAdded);
            object.put("isGroup", isGroup);


            // Only the current user's id is listed as a recipient.
            JSONArray emitUsers = new JSONArray();
            emitUsers.put(AuthenticatedUser.getInstance().getUserId());

            root.put("emitData", object);
            root.put("emitUsers", emitUsers);

            return root;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure while building falls back to the base params, dropping the favorite data.
        return super.buildParams();
    }

    @Override
    protected void handleResponse(JSONObject response) {
        super.handleResponse(response);
    }

    @Override
    protected String getEventName() {
        return "updateContactUserV3";
    }
}
