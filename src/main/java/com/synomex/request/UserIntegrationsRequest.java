/*
 * Loads the user's integrations from the server and stores them locally. buildParams sends the
 * auth object and, unless skipVersion is set, a version array that it keeps in appVersion.
 * parseResponse saves content-type URLs to preferences, replaces the toolbar menu and syncs each
 * integration record with its commands. When any integration has lFC equal to 1, it also fires a
 * follow-up file-details event with the integration IDs taken from appVersion. Two static helpers
 * fire the request with callbacks on the main looper.
 */
package com.synomex.request;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.integration.IntegrationCommandDAO;
import com.synomex.integration.IntegrationDao;
import com.synomex.integration.ToolbarMenuStore;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.MessageTemplate;
import com.synomex.model.integration.NotificationRecord;
import com.synomex.prefs.PreferenceStore;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.GetFileMobileDetailsEvent;
import com.synomex.utils.AppUtils;
import com.synomex.utils.KinsisLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserIntegrationsRequest extends RestClientRequest {

    private boolean skipVersion = false;
    /**
     * Filled by buildParams and read by parseResponse. It stays null when skipVersion is true,
     * which makes filterIntegrationIds return null.
     */
    private JSONArray appVersion = null;

    public UserIntegrationsRequest(Context context, boolean skipVersion) {
        super(context);
        this.skipVersion = skipVersion;
    }


    /**
     * Collects the non-empty "intID" strings. An entry lacking that key throws inside the inner
     * try and is skipped. For [{"intID":"a"},{"intID":""},{}] the result is ["a"], and a null
     * input returns null.
     */
    private JSONArray filterIntegrationIds(JSONArray data){
        JSONArray intIds = new JSONArray();
        if(data==null) return null;
        try {
            for (int i = 0; i < data.length(); i++) {
                try{
                    JSONObject object = data.getJSONObject(i);
                    String integrationId = object.getString("intID");
                    if (!TextUtils.isEmpty(integrationId)) {
                        intIds.put(integrationId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intIds;
    }

    /**
     * Only a non-null data value triggers the UPDATE_INTEGRATION_CMD_RECEIVER broadcast; errors
     * reach the listener and are not acted on.
     */
    public static void fetchAndBroadcast(final Context context, boolean skipVersion) {
        try {
            UserIntegrationsRequest rest = new UserIntegrationsRequest(context, skipVersion);
            rest.setLooper(Looper.getMainLooper());
            rest.setListener(new ResponseListener() {
                @Override
                public void onResponse(ApiError error, Object data, ClientEvent event) {
                    if (data != null) {
                        context.sendBroadcast(new
                                Intent("${applicationId}.UPDATE_INTEGRATION_CMD_RECEIVER"));
                    }
                }
            });
            rest.fire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like fetchAndBroadcast, except that the caller's listener receives the response. A
     * failure while constructing or firing is printed rather than thrown.
     */
    public static void fetch(Context context, boolean skipVersion, ResponseListener listener) {
        try {
            UserIntegrationsRequest rest = new UserIntegrationsRequest(context, skipVersion);
            rest.setLooper(Looper.getMainLooper());
            rest.setListener(listener);
            rest.fire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected JSONObject buildParams() {
        try {
            JSONObject json = buildAuthObject(context);

            if (!skipVersion) {
                appVersion =IntegrationDao.buildVersionJson(true);
                json.put("appVer", appVersion);
            }

            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return super.buildParams();
    }

    @Override
    protected void parseResponse(JSONObject data) {
        try {
            JSONArray integrationArray =
                    (JSONArray) AppUtils.getJsonValue(data, "integartionUrls");
            if (integrationArray != null) {
                PreferenceStore store =
                        new PreferenceStore(context);
                for (int i = 0; i < integrationArray.length(); i++) {
                    JSONObject intgObject =
                            integrationArray.getJSONObject(i);
                    int integrationType =
                            AppUtils.getJsonInt(intgObject, "contentType");
                    String integrationUrl =
                            (String) AppUtils.getJsonValue(intgObject, "url");
                    store.putString("contentType_" + integrationType,
                            integrationUrl);
                }

            }


            JSONArray array = (JSONArray) AppUtils.getJsonValue(data, "data");

            if (array != null) {
                // The whole toolbar menu is replaced by the new array rather than merged with it.
                ToolbarMenuStore stor = new ToolbarMenuStore(context);
                stor.replaceAll(array);
            }

            if (array != null) {

                boolean isLFCEnabled = false;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // getString throws when "integrationID" is missing. That ends processing of
                    // this entry and all later ones through the outer catch, while entries already
                    // synced stay stored.
                    String integration = object.getString("integrationID");
                    int priority = AppUtils.getJsonInt(object, "lFC");
                    IntegrationDao dao = new IntegrationDao(context, object);
                    NotificationRecord integ = dao.getIntegration();
                    // Entries the DAO cannot turn into a record are skipped.
                    if (integ == null) {
                        continue;
                    }
                    // Every stored integration is starred, titled with the signed-in user's ID and
                    // given its lFC value as priority.
                    integ.setStarred(true);
                    integ.setTitle(AuthenticatedUser.getInstance().getUserId());
                    integ.setPriority(priority);

                    List<MessageTemplate> recipients = new ArrayList<>();
                    JSONArray commandsArray = (JSONArray) AppUtils.getJsonValue(object, "commands");
                    if (commandsArray != null) {
                        for (int j = 0; j < commandsArray.length(); j++) {
                            // Reassigning object here does not change the integration ID or the
                            // priority, because both were read before this loop.
                            object = commandsArray.getJSONObject(j);
                            IntegrationCommandDAO cd = new IntegrationCommandDAO(context);
                            cd.updateFromJson(object, integ.getSubtitle());
                            MessageTemplate command = cd.getCommand();
                            if (command == null) {
                                continue;
                            }
                            // Each command is tagged with its parent's integration ID; commands
                            // the DAO cannot produce are left out.
                            command.setIntegrationId(integration);
                            recipients.add(command);
                        }
                    }

                    integ.setRecipients(recipients);
                    if(priority == 1 ){
                        isLFCEnabled = true;
                    }
                    // sync runs only after all fields and the recipient list have been set.
                    integ.sync(context);
                }


                if (AuthenticatedUser.getInstance() != null) {
                    PreferenceStore store = new PreferenceStore(App.getInstance().getApplicationContext());
                    // The follow-up runs at most once per response, only when a stored user ID
                    // exists and at least one entry had lFC 1. Its result is ignored by the empty
                    // listener.
                    if(!TextUtils.isEmpty(store.getUserId()) && isLFCEnabled){

                        GetFileMobileDetailsEvent fileMobileDetailsEvent = new GetFileMobileDetailsEvent(getContext(), skipVersion, filterIntegrationIds(appVersion));
                        fileMobileDetailsEvent.setListener(new ResponseListener() {
                            @Override
                            public void onResponse(ApiError error, Object data, ClientEvent event) {

                            }
                        });
                        fileMobileDetailsEvent.fire();

                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            KinsisLogger.logDebug("GetUserSynoMexIntegrationsV2Rest :: parseResponse : Exception =" + e.getMessage());
        }
    }

    @Override
    protected String getEndpoint() {
        return "getUserMyBeepsIntegrationsV2Rest";
    }
}
