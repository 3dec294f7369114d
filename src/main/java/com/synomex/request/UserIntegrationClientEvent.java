/*
 * Syncs the user's integrations. It sends "syncUserIntegrations" with the auth object and the ids
 * from AuthenticatedUser.getContactIds as "existingIntegrationIDs". The reply is applied to the
 * local content provider. deliverSuccess runs syncIntegrations and passes the resulting set to the
 * listener on the calling thread, and any failure there becomes an ApiError routed through
 * onError. onError retries after notifyListener on status 1101 and otherwise hands the error to
 * the listener.
 */
package com.synomex.request;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;

import com.synomex.App;
import com.synomex.integration.IntegrationDao;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.integration.NotificationRecord;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.ChatManager;
import com.synomex.service.IntegrationLoader;
import com.synomex.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class UserIntegrationClientEvent extends RestClientRequest implements ChatManager.ResponseCallback{

    private Context context;

    public UserIntegrationClientEvent(Context context) throws Exception {
        super(context);
        if (context == null)
            throw new IllegalArgumentException("Invalid context");
        this.context = context;
    }

    /**
     * Applies server changes to the content provider: upserts from "userIntegrations" first, then
     * rows listed in "deletedIntegrations", each applied as its own batch. After that it reloads
     * contacts and broadcasts. An exception stops the remaining steps and is passed on to the
     * caller as a RuntimeException.
     */
    private Set<NotificationRecord> syncIntegrations(final JSONObject data) {
        Set<NotificationRecord> result = null;
        try {
            result = new HashSet<>();
            final JSONArray userIntegrations   = (JSONArray) AppUtils.getJsonValue(data, "userIntegrations");
            final JSONArray deletedIntegration = (JSONArray) AppUtils.getJsonValue(data, "deletedIntegrations");

            if (userIntegrations != null) {
                final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                for (int i = 0; i < userIntegrations.length(); i++) {
                    JSONObject item = userIntegrations.getJSONObject(i);
                    IntegrationDao dao = new IntegrationDao(context, item);
                    NotificationRecord unit = dao.getIntegration();
                    if (unit != null) {
                        unit.setImageUrl(IntegrationLoader.replaceAppName(unit.getImageUrl()));
                        // Upserted rows get the current user's id as title, while rows named for
                        // deletion below get an empty title instead of being removed.
                        unit.setTitle(AuthenticatedUser.getInstance().getUserId());
                        ContentProviderOperation op = unit.toContentOperation();
                        if (op != null) {
                            operations.add(op);
                            // Only items that produce an operation enter the result set, and
                            // duplicates collapse according to NotificationRecord's equals and
                            // hashCode.
                            result.add(dao.getIntegration());
                        }
                    }
                }

                // The batch is applied even when no item produced an operation, in which case the
                // list is empty.
                App.getInstance().getApplicationContext().getContentResolver().applyBatch("com.alphabiov3.database", operations);
            }
            if (deletedIntegration != null) {
                final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                for (int i = 0; i < deletedIntegration.length(); i++) {
                    // Deleted entries are read as plain id strings, each looked up for the current
                    // user.
                    String id = deletedIntegration.getString(i);

                    IntegrationDao dao  = new IntegrationDao(context);
                    NotificationRecord unit = dao.getByIdForUser(id);

                    if (unit != null) {
                    unit.setTitle("");
                        operations.add(unit.toContentOperation());
                    }
                }
                App.getInstance().getApplicationContext().getContentResolver().applyBatch("com.alphabiov3.database", operations);
            }
            // Contacts are reloaded and the broadcast is sent only after both batches have
            // succeeded.
            AuthenticatedUser.getInstance().reloadContacts();
            context.sendBroadcast(new Intent("${applicationId}.UPDATE_INTEGRATION_CMD_RECEIVER"));

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return result;
    }

    private JSONArray collectExistingIds() {
        final JSONArray array = new JSONArray();
        // The ids from the user's contact list are sent as the integration ids the client already
        // has.
        for (String id: AuthenticatedUser.getInstance().getContactIds()) {
            array.put(id);
        }
        return array;
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject payload = null;
        try {
            payload  = buildAuthObject(context);
            payload.put("existingIntegrationIDs", collectExistingIds());
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the superclass payload is sent, without the existing ids.
            return super.buildPayload();
        }
        return payload;
    }

    @Override
    public void onSuccess(Object obj) {
        deliverSuccess((JSONObject) obj);
    }

    @Override
    protected String getEventName() {
        return "syncUserIntegrations";
    }

    @Override
    public void onError(Object obj) {
        // After the cast, overload resolution picks onError(JSONObject) below, so this does not
        // call itself.
        onError((JSONObject) obj);
    }

    @Override
    public void deliverSuccess(final JSONObject responseObject) {
        try {
            Set<NotificationRecord> result = syncIntegrations(responseObject);
            // The listener is called on whatever thread delivered the success; no looper is used
            // in this class.
            listener.onResponse(null, result, this);
        } catch (Exception e) {
            // A sync failure is reported with code -1 and an empty message, so it never takes the
            // 1101 retry branch.
            onError(new ApiError(-1,"").toJson());
            KinsisLogger.logDebug("UserIntegrationClientEvent :: onSuccess : Exception = "+e.getMessage());
        }
    }

    @Override
    public void onError(JSONObject responseObject) {
        if (responseObject != null)
            KinsisLogger.logInfo(("UserIntegrationClientEvent :: onError : = " + responseObject.toString()));

        ApiError error = ApiError.parse(responseObject);

        // Status 1101 triggers notifyListener, and on a non-null result the whole request is fired
        // again; otherwise the original listener gets the error. Each new 1101 repeats the
        // cycle.
        if(error.getStatusCode() == 1101){
            notifyListener(App.getInstance().getApplicationContext(), new ResponseListener() {
                @Override
                public void onResponse(ApiError error, Object result, ClientEvent r) {
                    if(result != null){
                        fire();
                    } else {
                        // Re-parses the original response so the listener gets the same error the
                        // server sent.
                        listener.onResponse(ApiError.parse(responseObject), null, UserIntegrationClientEvent.this);
                    }
                }
            });
        }else {
            listener.onResponse(error, null, this);
        }

    }
}
