/*
 * Asks the server over the socket, with "syncUserIntegrationCommands", for the commands of contact
 * IDs that have no stored commands yet. It passes the parsed TemplateGroup list to the listener.
 * fire needs a listener and a non-negative stored sync timestamp, and sends nothing when no IDs
 * need fetching. Replies come in through the ChatManager.ResponseCallback methods onSuccess and
 * onError, which forward to handleSuccess and handleError. Parse failures become error -1, and
 * status 1101 refreshes the token and fires again.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.App;
import com.synomex.integration.IntegrationCommandDAO;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.TemplateGroup;
import com.synomex.prefs.PreferenceStore;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.ChatManager;
import com.synomex.service.IntegrationLoader;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class SyncUserIntegrationCommandsRequest extends ClientEvent implements ChatManager.ResponseCallback
{
    private Context context;

    public SyncUserIntegrationCommandsRequest(Context context) throws Exception {
        // super.init() runs before the context check. A null context then throws
        // IllegalArgumentException from the constructor.
        super.init();
        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        } else {
            this.context = context;
        }
    }

    private JSONArray collectIntegrationIds() {
        // The cast expects getContactIds to return an ArrayList.
        ArrayList<String> integrationIds = (ArrayList<String>) AuthenticatedUser.getInstance().getContactIds();
        JSONArray integrationIDs = null;
        // Returns null when there are no contact IDs, and an empty array when every ID already has
        // commands. fire treats both cases the same way.
        if (integrationIds != null && !integrationIds.isEmpty()) {
            integrationIDs = new JSONArray();
            for (String integrationId : integrationIds) {
                // For example, IDs a, b and c, where only b has commands, give [a, c].
                if (!IntegrationCommandDAO.hasCommands(context, integrationId)) {
                    integrationIDs.put(integrationId);
                }
            }
        }
        return integrationIDs;
    }

    /**
     * Throws when "integrationCommands" is missing or cannot be parsed, so the listener then
     * receives an error.
     */
    private ArrayList<TemplateGroup> parseCommands(JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("integrationCommands");
            return IntegrationLoader.parseIntegrations(context, jsonArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapping the failure in IllegalStateException sends handleSuccess into its catch,
            // which reports error -1.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onSuccess(Object result) {
        handleSuccess((JSONObject) result);
    }

    public void handleSuccess(JSONObject jsonObject) {
        try {
            ArrayList<TemplateGroup> integrations = parseCommands(jsonObject);
            if (listener != null) {
                listener.onResponse(null, integrations, this);
            }
        } catch (Exception e) {
            // The error has an empty message. The original exception text goes only to the debug
            // log.
            handleError(new ApiError(-1, "").toJson());
            KinsisLogger.logDebug("SyncUserIntegrationCommandsEvent :: onSuccess : Exception = "+e.getMessage());
        }
    }

    @Override
    public void onError(Object result) {
        handleError((JSONObject) result);
    }

    public void handleError(final JSONObject jsonObject) {
        if(jsonObject != null){
            KinsisLogger.logInfo("SyncUserIntegrationCommandsEvent :: onError : "+ jsonObject.toString());
        }
        ApiError error = ApiError.parse(jsonObject);

        // On 1101 the token is refreshed with the application context. This event fires again only
        // if the refresh result is not null; otherwise the listener gets the error.
        if (error.getStatusCode() == 1101) {
            // The refresh uses the application context rather than the context held by this
            // request.
            notifyListener(App.getInstance().getApplicationContext()
                    , new ResponseListener() {
                        @Override
                        public void onResponse(ApiError error, Object result, ClientEvent clientEvent) {
                            // Each new fire re-reads the stored timestamp and recomputes the ID
                            // list.
                            if(result != null)
                                fire();
                            else if (listener != null)
                                listener.onResponse(ApiError.parse(jsonObject), null, SyncUserIntegrationCommandsRequest.this);
                        }
                    });
        } else {
            if (listener != null) {
                listener.onResponse(error, null, SyncUserIntegrationCommandsRequest.this);
            }
        }
    }

    @Override
    public void fire() {
        // With no listener nothing is sent and nothing is reported, only logged.
        if (listener == null) {
            ApiError error = new ApiError(-1, "Web socket should not be null");
            LogUtils.error(LoginClientEvent.class.getSimpleName() + " = " + error.toString());
            return;
        }
        try {
            PreferenceStore preferenceStore = new PreferenceStore(context);
            long prevTimeStamp = preferenceStore.getLastIntegrationCommandSyncDate();
            // A negative stored timestamp ends fire silently, and the listener is not called.
            if (prevTimeStamp < 0) {
                return;
            }
            JSONArray integrationArray = collectIntegrationIds();
            if (integrationArray != null && integrationArray.length() != 0) {
                JSONObject params = new JSONObject();
                params.put("integrationIDs", integrationArray);
                sendEvent("syncUserIntegrationCommands", params, this);
            } else {
                if (listener != null) {
                    // A (null, null) response tells the listener there was nothing to fetch.
                    listener.onResponse(null, null, this);
                }
            }
        } catch (Exception e) {
            LogUtils.logThrowable(SyncUserIntegrationCommandsRequest.class.getSimpleName(), e);
            // Any exception while building or sending is reported as error -1 through handleError.
            handleError(new ApiError(-1, "").toJson());
            KinsisLogger.logDebug("SyncUserIntegrationCommandsEvent :: fire : Exception = "+e.getMessage());
        }
    }

}
