/*
 * Runs the "smV8" mobile sync over REST. fire checks the network and the listener, builds params
 * on the calling thread, and then posts a call to fireAsyncTaskV2 onto ChatManager.chatMsgQueue,
 * with this object as the callback. A success goes onSuccess → onResponseLogged → handleResponse.
 * That path imports the database file into the content provider, syncs recent chats, stamps the
 * sync dates and gives the JSON to the listener. Errors go to onError, where status 1101 refreshes
 * the token and fires again. handleResponse does not call processChatMessages and applyOperations.
 */
package com.synomex.request;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alphabiov3.R;
import com.synomex.database.SynomexContentProvider;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.RecentChat;
import com.synomex.prefs.PreferenceStore;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class SyncMobileV8Request extends RestClientRequest {

    public SyncMobileV8Request(Context context) {
        super(context);
    }

    @Override
    protected String getActionName() {
        return "smV8";
    }

    @Override
    protected void onResponseLogged(JSONObject result) {
        // The full response is printed to stderr before it is handled.
        System.err.println("Dev" + result);
        handleResponse(result);
    }

    @Override
    public void fire() {
        if (!AppUtils.isNetworkAvailable(context)) {
            AppUtils.showToast(context, R.string.network_connection_unavailable);
            // When offline, the user sees a toast and onError gets code 2001. Nothing is queued.
            onError(new ApiError(2001, context.getResources().getString(R.string.network_connection_unavailable))
                    .toJson());
        } else {
            if (getListener() == null) {
                ApiError error = new ApiError(-1, "Web socket should not be null");
                LogUtils.error(getClass().getSimpleName() + " = " + error.toString());
                // With code -1 and no listener, onError reaches its null-listener return, so this
                // error is only logged.
                onError(error.toJson());
                return;
            }
            try {
                // Params are built before posting, so a failure while building them is caught
                // below as error 520 on the calling thread.
                final JSONObject params = buildParams();
                ChatManager.chatMsgQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        fireAsyncTaskV2(getActionName(), params, SyncMobileV8Request.this);
                    }
                });
            } catch (Exception e) {
                LogUtils.logThrowable(SyncMobileV8Request.class.getSimpleName(), e);
                onError(new ApiError(520, e.getMessage()).toJson());
                KinsisLogger.logDebug("SyncMobileV5RESTClient :: fire : Exception = " + e.getMessage());
            }
        }
    }

    // On error 1101 the token is refreshed and the request is fired again with the new token.
    @Override
    public void onError(final JSONObject result) {
        System.err.println("Dev error: " + result);
        if (result != null) {
            KinsisLogger.logInfo("SyncMobileV5RESTClient :: onError :" + result.toString());
        }
        final ApiError error = ApiError.parse(result);
        // On 1101, refreshToken fires a refresh-token event. This request is fired again only when the
        // refresh returns a non-null result; otherwise the listener gets the error. Each further
        // 1101 repeats the cycle.
        if (error != null && error.getStatusCode() == 1101) {

            notifyListener(context, new ResponseListener() {
                @Override
                public void onResponse(ApiError refreshError, Object object, ClientEvent requestbase) {
                    if (object != null)
                        fire();
                    else if (getListener() != null)
                        getListener().onResponse(error, null, SyncMobileV8Request.this);
                }
            });
        } else {
            if (getListener() == null) {
                return;
            }
            if (looper != null) {
                // This branch posts to the main looper whatever looper is set, while
                // handleResponse posts to looper itself.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        getListener().onResponse(error, null, SyncMobileV8Request.this);
                    }
                });
            } else {
                getListener().onResponse(error, null, this);
            }
        }
    }


    @Override
    protected JSONObject buildParams() {
        JSONObject requestData = null;
        try {
            requestData = new JSONObject();
            requestData.put("userID", AuthenticatedUser.getInstance().getUserId());
            requestData.put("isDMF", true);
            requestData.put("isDeleteActivityMessage", false);
            requestData.put("organizationID", AuthenticatedUser.getInstance().getOrgId());
        } catch (Exception e) {
            e.printStackTrace();
            // If the user lookup or a put fails, the superclass default params are sent instead.
            requestData = super.buildParams();
        }
        return requestData;
    }

    @Override
    public void onSuccess(Object result) {
        // The cast expects a JSONObject. Any other result type throws ClassCastException here.
        onResponseLogged((JSONObject) result);
    }

    public void applyOperations(HashSet<ArrayList<ContentProviderOperation>> operations) {
        // A null set is ignored. Each list is applied as one batch through AppUtils.applyBatch, in
        // HashSet iteration order, which is not fixed.
        if (operations != null) {
            Iterator<ArrayList<ContentProviderOperation>> iterator = operations.iterator();
            while (iterator.hasNext()) {
                AppUtils.applyBatch(iterator.next());
            }
        }
    }

    @Override
    protected void handleResponse(JSONObject jsonObject) {
        try {
            // prepareSync runs before the listener is told, so the listener sees the state after
            // the import. An exception from either step is turned into error -1 through onError.
            prepareSync(jsonObject);
            if(looper !=null){
                new Handler(looper).post(new Runnable() {
                    @Override
                    public void run() {
                        getListener().onResponse(null, jsonObject, SyncMobileV8Request.this);
                    }
                });
            }else{
                getListener().onResponse(null, jsonObject, this);
            }
        } catch (Exception e) {
            onError(new ApiError(-1, e.getMessage()).toJson());
            KinsisLogger.logDebug("SyncMobileV5RESTClient :: parseResponse : Exception = " + e.getMessage());
        }
    }

    public void prepareSync(JSONObject jsonObject) throws JSONException {
        // The response JSON passed in is not read. The database import comes first, then the
        // recent chats are synced from it.
        importDatabase();
        RecentChat.syncRecentChats();

        AuthenticatedUser.getInstance().setSyncContactsDate(ChatUtils.now());
        PreferenceStore store = new PreferenceStore(context);
        // The date is formatted to millisecond precision with a literal 'Z' suffix. It comes from
        // a second now() call, separate from the one on the line above.
        store.setGroupUpdateSinceDate(AppUtils.formatDate(ChatUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
    }

    public void importDatabase() {
        try {
            File databaseFile = AppUtils.getDatabaseFile();
            SynomexContentProvider synomexContentProvider = SynomexContentProvider.getInstance();
            if (synomexContentProvider != null && databaseFile != null) {
                // This step is skipped silently if the provider or the file is missing. Exceptions
                // are printed and not rethrown, so prepareSync continues.
                synomexContentProvider.loadDatabaseFile(databaseFile);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parses chatMessages into content provider operations and applies them in batches of 100.
     */

    public HashSet<ArrayList<ContentProviderOperation>> processChatMessages(JSONObject jsonObject) throws JSONException {
        // Lists are kept in a HashSet, so two operation lists that are equal by content count as
        // one and are applied once.
        HashSet<ArrayList<ContentProviderOperation>> batch = new HashSet<>();
        HashSet<ArrayList<ContentProviderOperation>> copyBatch = new HashSet<>();
        String adminUserId = (String) AppUtils.getJsonValue(jsonObject, "adminUserID");
        JSONArray objectArray = (JSONArray) AppUtils.getJsonValue(jsonObject, "chatMessages");

        if (objectArray != null) {
            for (int i = 0; i < objectArray.length(); i++) {
                if (objectArray.isNull(i)) {
                    continue;
                }
                JSONObject object = objectArray.getJSONObject(i);
                ArrayList<ContentProviderOperation> operations = ChatManager.getInstance(context).getMessageProviderOps(object, adminUserId);
                if (operations != null) {
                    batch.add(operations);
                }
                // Every 100 pending lists are copied to copyBatch, cleared and applied. With 250
                // messages that each yield operations, batches of 100 and 100 are applied in the
                // loop, and the last 50 are applied below.
                if (batch.size() >= 100) {
                    copyBatch.clear();
                    copyBatch.addAll(batch);
                    batch.clear();
                    applyOperations(copyBatch);
                }
            }
            if (batch.size() > 0) {
                applyOperations(batch);
            }
        }
        // The returned set holds only the final remainder, which has already been applied. It is
        // empty when the last step of the loop flushed, for example with exactly 200 lists.
        return batch;
    }

}
