package com.synomex.service;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.synomex.App;
import com.synomex.database.DatabaseContract;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.network.Response;
import com.synomex.scroll.CreateTeamListener;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.PrefsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.AppUtils;

public class ContactManager extends ApiService implements CreateTeamListener {
    public static final String TAG = "e";

    static ContactManager instance;

    private Timer timer;

    public static ContactManager getInstance() {
        if (instance == null) {
            instance = new ContactManager();
        }

        return instance;
    }

    /**
     * Returns local user rows that have neither a userId nor a personId. On a query failure it
     * returns whatever was gathered, possibly an empty list, and never null.
     */
    public static List<Contact2> loadUnsyncedContacts() {

        List<Contact2> contacts = new ArrayList<>();
        ContentResolver resolver = App.getInstance().getApplicationContext().getContentResolver();

        Cursor cursor = null;
        try {
            // The selection is literal SQL with no bound arguments.
            cursor = resolver.query(DatabaseContract.UserTables.userUri, null, "userId is null AND personId is null", null, null);
            List<ContentValues> items = ChatUtils.cursorToValues(cursor, true);
            for (ContentValues item : items) {
                Contact2 contact = Contact2.fromContentValues(item);
                contacts.add(contact);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contacts;
    }

    public ContactManager() {
        super.init();
    }

    private JSONObject buildSyncRequest() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("organizationID", AuthenticatedUser.getInstance().getOrgId());
        jsonObject.put("userId", AuthenticatedUser.getInstance().getUserId());
        jsonObject.put("deviceType", "mobile");
        // The trailing Z is a literal character, so whether the time is really UTC depends on
        // PrefsUtil.formatDate.
        jsonObject.put("sinceDate", AppUtils.formatDate(AuthenticatedUser.getInstance().getSyncContactsDate(),  "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

        return jsonObject;
    }

    @Override
    public void onContactEvent(Response response) {
    }

    public void syncPeople(ChatManager.ResponseCallback<JSONObject> callback) {
        try {
            // A JSON build failure is only logged, and the callback is never invoked.
            fireAsyncTask("syncPeopleV2", buildSyncRequest(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.logThrowable("ContactManager", e);
        }
    }

    public void setUserBlocked(String userId, boolean isBlock, final ChatManager.ResponseCallback<JSONObject> callback) {

        try {
            JSONObject object = buildTokenObject(App.getInstance().getApplicationContext());
            // A null userId is left out of the payload rather than sent as null.
            if (userId != null) {
                object.put("userId", userId);
            }

            // The flag picks between two socket events that share one payload.
            if (isBlock) {
                emitOnSocketThread("user:block_user", object, callback);
            } else {
                emitOnSocketThread("user:unblock_user", object, callback);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean parseAndSaveContacts(JSONObject jsonResponse, String key) {


        try {
            Context mContext = App.getInstance().getApplicationContext();

            // A missing key or a non-array value throws JSONException and ends in false.
            JSONArray profileInfo = jsonResponse.getJSONArray(key);

            if (profileInfo == null) {
                return false;
            }

            if (profileInfo.length() == 0) {
                return false;
            }

            LogUtils.info("parseAndSaveUserContact ===> key :: " + key + " AND Json Length :: " + profileInfo.length());

            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            for (int i = 0; i < profileInfo.length(); i++) {
                // JSON null entries are skipped, and each remaining object adds its operations to
                // the batch list.
                if (!profileInfo.isNull(i)) {
                    JSONObject jsonObject = profileInfo.getJSONObject(i);

                    if (jsonObject != null) {
                        PrefsUtil.addContactOperations(jsonObject, operations);
                    }
                }
            }
            AppUtils.applyBatch(operations);

            mContext.sendBroadcast(new Intent("${applicationId}.ACTION_LOAD_USER"));

            return true;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void refreshContacts() {
        socketManager.retryConnect();
    }

    @Override
    public void onContactEventDone(Response response) {

    }

    /**
     * Deletes each listed user id locally and returns false on every path. If a JSONException
     * occurs mid-list, the earlier deletions stay in place.
     */
    public boolean removeContacts(JSONObject jsonResponse, String key) {


        try {
            Context mContext = App.getInstance().getApplicationContext();

            JSONArray changedUserList = jsonResponse.getJSONArray(key);

            if (changedUserList == null) {
                return false;
            }

            if (changedUserList.length() == 0) {
                return false;
            }

            for (int i = 0; i < changedUserList.length(); i++) {
                Contact2.deleteByUserId(mContext, changedUserList.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Safe to call repeatedly because the timer is cleared after cancelling.
     */
    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public boolean isConnected() {
        return socketManager.isConnected();
    }
}
