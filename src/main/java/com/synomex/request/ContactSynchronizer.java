/*
 * Runs contact synchronization with the server through one shared instance. The mode field marks a
 * run in progress, and requestSync drops any request that arrives while a run is busy. requestSync
 * maps a Priority to an entry point. LIGHT and HEAVY call notifyStart first. MEDIUM and HEAVY
 * fetch the full contact list when no load date is recorded. Every path then reaches runSync,
 * which passes a contact list and the last sync date to syncContacts. A success or a final failure
 * resets mode and syncLevel to idle and calls notifyStop, while status 1101 refreshes the token
 * and retries.
 */
package com.synomex.request;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.image.ItemSaveTask;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.ChatManager;
import com.synomex.service.ContactManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class ContactSynchronizer extends BaseRequest {

    /**
     * IDLE means free. runMedium sets LIGHT, runDefault sets HEAVY before a full fetch, and
     * runSync sets DB_LOAD. isBusy compares only against IDLE.
     */
    public final static int MODE_IDLE    = 0;
    public final static int MODE_LIGHT   = 1;
    public final static int MODE_HEAVY   = 2;
    public final static int MODE_DB_LOAD = 3;


    private static ContactSynchronizer instance;

    private int mode = MODE_IDLE;

    /**
     * Priority of the current run. Both runDefault and the fetch callbacks read it when they call
     * runSync, and that call decides whether an empty list or the unsynced contacts are used.
     */
    private Priority syncLevel = Priority.IDLE;

    /**
     * synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized ContactSynchronizer getInstance() {
        if (instance == null) {
            instance = new ContactSynchronizer();
        }
        return instance;
    }

    private ContactSynchronizer() {}


    private void syncContacts(final List<Contact2> contacts,final String lastSyncDate) {
        final ContactManager manager = ContactManager.getInstance();

        manager.syncPeople(new ChatManager.ResponseCallback() {

            @Override
            public void onSuccess(Object obj) {
                handleSuccess((JSONObject) obj);
            }

            public void handleSuccess(JSONObject data) {
                LogUtils.info("SyncContact() =====> success");
                manager.cancelTimer();
                try {
                    // If the server date parses to 0, the fallback below records the current time
                    // instead, for example serverDate 0 becomes ChatUtils.now().
                    final long serverDate = AppUtils.parseDateToMillis((String) AppUtils.getJsonValue(data, "serverDate"));
                    final boolean changed = manager.parseAndSaveContacts(data, "contacts");
                    manager.removeContacts(data, "deletedObjects");
                    // The sync date moves forward only when parseAndSaveContacts reports a change,
                    // so the next sync reuses the old date otherwise.
                    if (changed) {
                        AuthenticatedUser.getInstance().setSyncContactsDate(serverDate == 0 ? ChatUtils.now() : serverDate);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.logThrowable("ContactSynchronize", e);
                    KinsisLogger.logDebug(("ChangePasswordClientEvent :: onSuccess : Exception = "+e.getMessage( ) ));
                }
                // Reached after a success and after a caught exception alike, so both end the run
                // idle.
                notifyStop();
                mode = MODE_IDLE;
                syncLevel = Priority.IDLE;
            }

            @Override
            public void onError(Object obj) {
              handleError((JSONObject) obj);
            }
            // On status 1101 the call is retried after refreshToken returns a result. The early return
            // leaves mode non-idle, so the synchronizer stays busy through the retry. Every other
            // failure returns to idle.
            public void handleError(JSONObject errorObject) {
                if(errorObject!=null){
                    KinsisLogger.logInfo(("ContactSynchronize :: onError :"+errorObject.toString()));
                }


                LogUtils.info("SyncContact() =====> fail");
                manager.cancelTimer();
                try {
                    if (errorObject != null) {
                        // getInt throws JSONException when statusCode is missing; the catch treats
                        // that as an ordinary failure and the run returns to idle.
                        if (errorObject.getInt("statusCode") == 1101) {
                            refreshToken(App.getInstance().getApplicationContext(), new ResponseListener() {
                                @Override
                                public void onResponse(ApiError error, Object result, ClientEvent e) {
                                    if (result != null) {
                                        // Retries with the same captured list and date once the
                                        // token refresh returns a result.
                                        syncContacts(contacts, lastSyncDate);

                                    } else {
                                        mode = MODE_IDLE;
                                        syncLevel = Priority.IDLE;
                                        notifyStop();
                                    }
                                }
                            });
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    KinsisLogger.logDebug(("ChangePasswordClientEvent :: onError : JSONException = "+e.getMessage( ) ));
                }catch (Exception e1){
                    e1.printStackTrace();
                    KinsisLogger.logDebug(("ChangePasswordClientEvent :: onError : Exception = "+e1.getMessage( ) ));
                }
                mode = MODE_IDLE;
                syncLevel = Priority.IDLE;
                notifyStop();
            }
        });

    }

    private void runLight(Priority val) {
        notifyStart();
        runSync(val);
    }

    private void runSync(Priority val) {
        // mode becomes DB_LOAD before the request goes out, so isBusy stays true until a callback
        // resets it.
        mode = MODE_DB_LOAD;
        notifyFinish();
        // LIGHT passes an empty list, and other levels load the unsynced contacts. With no
        // recorded sync or load date, getLastSyncDate returns null and "0" is passed.
        syncContacts(val == Priority.LIGHT ? new ArrayList() : ContactManager.loadUnsyncedContacts(),
          TextUtils.isEmpty(getLastSyncDate()) ? "0" : getLastSyncDate());
    }


    /**
     * HEAVY is the only caller of runMedium, so a HEAVY run differs from MEDIUM by the notifyStart
     * call and by mode being set to LIGHT before runDefault.
     */
    private void runHeavy() {
        notifyStart();
        runMedium();
    }

    private void runMedium() {
        mode = MODE_LIGHT;
        notifyFinish();
        runDefault();
    }

    private void runDefault() {
        // A load date of 0 or less means the full contact list was never loaded, so it is fetched
        // before the incremental sync.
        if (AuthenticatedUser.getInstance().getLoadContactsDate() <= 0) {
            mode = MODE_HEAVY;
            notifyFinish();
            fetchContacts();
        } else {
            runSync(syncLevel);
        }
    }


    private void fetchContacts() {

        // Offline: ends the run at once without reaching runSync.
        if (!AppUtils.isConnected()) {
            mode = MODE_IDLE;
            syncLevel = Priority.IDLE;
            notifyStop();
            return;
        }


        final ContactManager manager = ContactManager.getInstance();

        manager.syncPeople(new ChatManager.ResponseCallback() {

            @Override
            public void onSuccess(Object obj) {
                handleSuccess((JSONObject) obj);
            }

            public void handleSuccess(JSONObject data) {
                manager.cancelTimer();
                LogUtils.info("GetContact() =======> success");
                // The load date is stored only when parsing saved something; otherwise the next
                // default run fetches the full list again.
                if(manager.parseAndSaveContacts(data,"users")) {
                    AuthenticatedUser.getInstance().setLoadContactsDate(ChatUtils.now());
                }
                // Continues into the incremental sync at the current level after the full load.
                runSync(syncLevel);
            }

            @Override
            public void onError(Object obj) {
                handleError((JSONObject) obj);
            }
            public void handleError(JSONObject errorObject) {
                manager.cancelTimer();
                try {
                    LogUtils.info("GetContact() =======> fail");
                    if (errorObject != null) {
                        switch (errorObject.getInt("statusCode")) {
                            // Status 2002 ends the run without syncing. Any other status, a
                            // missing status, or an exception still goes on to runSync.
                            case 2002:
                                mode = MODE_IDLE;
                                syncLevel = Priority.IDLE;
                                notifyStop();
                                return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e1) {

                }
                runSync(syncLevel);
            }

        });

    }


    @Override
    public void setPriority(Priority priority) {
        // isEnabled always returns true here, so every priority is forwarded to requestSync.
        if (isEnabled()) {
            requestSync(priority);
        }
    }

    public void requestSync(Priority val) {

        // A request made while a run is busy is dropped, not queued.
        if (isBusy())
            return;

        switch (val) {
            case MEDIUM:
                syncLevel = Priority.MEDIUM;
                runDefault();
                return;
            case HEAVY:
                syncLevel = Priority.HEAVY;
                runHeavy();
                return;
            case LIGHT:
                syncLevel = Priority.LIGHT;
                runLight(val);
                return;
        }
        // Reached only for priorities no case matches, such as IDLE; nothing runs and the level is
        // reset.
        syncLevel = Priority.IDLE;
    }


    public boolean isEnabled() {
        return true;
    }


    public String getLastSyncDate() {
        final AuthenticatedUser user = AuthenticatedUser.getInstance();
        final long syncDate = user.getSyncContactsDate();
        final long loadDate = user.getLoadContactsDate();

        // The sync date wins over the load date. For example, a sync date of 0 with a positive
        // load date returns the formatted load date, and both at 0 returns null.
        if (syncDate > 0) {
            return AppUtils.formatDate(syncDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        }
        if (loadDate > 0) {
            return AppUtils.formatDate(loadDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        }

        return null;
    }

    public void executeSync(Priority level) {

        // Without a network nothing is started. From Honeycomb on, the thread-pool executor lets
        // ItemSaveTask run alongside other AsyncTasks instead of on the default serial executor.
        if(AppUtils.isNetworkAvailable(App.getInstance().getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new ItemSaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Priority[]{level});

            } else {
                new ItemSaveTask().execute(new Priority[]{level});
            }
        }

    }

    public boolean isBusy() {
        return mode != MODE_IDLE;
    }

}
