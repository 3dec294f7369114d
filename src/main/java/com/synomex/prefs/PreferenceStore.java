/*
 * Persists app settings and session values in one private SharedPreferences file whose name comes
 * from a string resource. These values include user identity strings, sync timestamps, feature
 * flags and a growing list of background location fixes. Most keys are resolved from string
 * resources through the held Context, some are literals, and the generic put/get methods take keys
 * from the caller. Most reads run under the read lock and writes under the write lock of one
 * ReentrantReadWriteLock, so readers of the same instance proceed together while a writer excludes
 * them. Every write uses commit(), which saves synchronously on the calling thread; its boolean
 * result is not checked.
 */
package com.synomex.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.alphabiov3.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceStore {

    /**
     * Kept so that key strings can be looked up from resources on each access; the store holds
     * this reference for its whole lifetime.
     */
    private Context context;
    private SharedPreferences prefs;
    /**
     * Coordinates only threads that share this instance; a second PreferenceStore over the same
     * file has its own, separate lock.
     */
    private ReentrantReadWriteLock lock;


    public PreferenceStore(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app; the file name is read from resources once, at
        // construction.
        prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        lock = new ReentrantReadWriteLock();
    }

    public String getUserId() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            // Returns an empty string when nothing is stored, so callers cannot tell an unset id
            // from one explicitly set to empty.
            return prefs.getString(context.getString(R.string.user_id_pref_key), "");
        } finally {
            readLock.unlock();
        }
    }

    public void setUserId(String userId) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        // commit() blocks until the edit is written, so calling this on the main thread performs
        // disk I/O there.
        prefs.edit().putString(context.getString(R.string.user_id_pref_key), userId).commit();
        writeLock.unlock();
    }


    public String getUserToken() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            return prefs.getString(context.getString(R.string.user_token_pref_key), "");
        } finally {
            readLock.unlock();
        }
    }


    public void setUserToken(String token) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putString(context.getString(R.string.user_token_pref_key), token).commit();
        writeLock.unlock();
    }


    public boolean isEulaAccepted() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            // Defaults to false, so a fresh install reads as not accepted until the setter stores
            // true.
            return prefs.getBoolean(context.getString(R.string.eula_pref_key_new), false);
        } finally {
            readLock.unlock();
        }
    }

    public void setEulaAccepted(boolean eulaAccepted) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putBoolean(context.getString(R.string.eula_pref_key_new), eulaAccepted).commit();
        writeLock.unlock();
    }

    /**
     * No matching getter exists here; reading this key through getLong with the same resolved
     * string returns 0 rather than -1 when absent.
     */
    public void setLastPushSyncDate(long lastPushSyncDate) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putLong(context.getString(R.string.last_push_sync_date_pref_key), lastPushSyncDate).commit();
        writeLock.unlock();
    }


    public long getLastIntegrationCommandSyncDate() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            // Returns -1 when no value has been stored, which callers can treat as never synced.
            return prefs.getLong(context.getString(R.string.last_integration_command_sync_date_pref_key), -1);
        } finally {
            readLock.unlock();
        }
    }

    public void setLastIntegrationCommandSyncDate(long lastSyncDate) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putLong(context.getString(R.string.last_integration_command_sync_date_pref_key), lastSyncDate).commit();
        writeLock.unlock();
    }

    public long getLastEmojiIconSyncDate() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            return prefs.getLong(context.getString(R.string.last_emoji_icon_sync_date_pref_key), -1);
        } finally {
            readLock.unlock();
        }
    }

    public void setLastEmojiIconSyncDate(long lastSyncDate) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putLong(context.getString(R.string.last_emoji_icon_sync_date_pref_key), lastSyncDate).commit();
        writeLock.unlock();
    }

    public String getLastLoggedInUserId() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            return prefs.getString(context.getString(R.string.last_logged_in_user_id_pref_key), "");
        } finally {
            readLock.unlock();
        }
    }

    public void setLastLoggedInUserId(String userId) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putString(context.getString(R.string.last_logged_in_user_id_pref_key), userId).commit();
        writeLock.unlock();
    }

    public boolean isNotificationEnabled() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            // Defaults to true, so notifications count as enabled until someone explicitly stores
            // false.
            return prefs.getBoolean(context.getString(R.string.notification_pref_key), true);
        } finally {
            readLock.unlock();
        }
    }

    public void setNotificationEnabled(boolean isNotificationEnabled) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putBoolean(context.getString(R.string.notification_pref_key), isNotificationEnabled).commit();
        writeLock.unlock();
    }

    public String getAuthUserDesignation() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            return prefs.getString(context.getString(R.string.auth_user_designation_pref_key), "");
        } finally {
            readLock.unlock();
        }

    }


    public void setAuthUserDesignation(String designation) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putString(context.getString(R.string.auth_user_designation_pref_key), designation).commit();
        writeLock.unlock();
    }


    public void setLastSyncRecentChatDate(long lastSyncDate) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putLong(context.getString(R.string.last_sync_recent_chat_pref_key), lastSyncDate).commit();
        writeLock.unlock();
    }

    /**
     * The value lives under a resource key, so it can only be read back through getLong with
     * context.getString of the same resource.
     */
    public void setUpgradeAppTime(long time) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putLong(context.getString(R.string.upgrade_app_pref_key), time).commit();
        writeLock.unlock();
    }

    public String getGroupUpdateSinceDate() {
        Lock readLock = lock.readLock();
        readLock.lock();

        try {
            // Stored as a string and defaulting to the text "-1", not to an empty string, so a
            // check for "" will not detect the unset case.
            return prefs.getString(context.getString(R.string.get_group_update_since_date_pref_key), "-1");
        } finally {
            readLock.unlock();
        }

    }

    /**
     * Passing null removes the key in SharedPreferences, after which the getter returns "-1"
     * again.
     */
    public void setGroupUpdateSinceDate(String since_date) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putString(context.getString(R.string.get_group_update_since_date_pref_key), since_date).commit();
        writeLock.unlock();
    }

    public void setJarvisUserId(String jarvisUserId) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putString(context.getString(R.string.jarvis_user_id_pref_key), jarvisUserId).commit();
        writeLock.unlock();
    }

    public String getJarvisUserId() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            return prefs.getString(context.getString(R.string.jarvis_user_id_pref_key), "");
        } finally {
            readLock.unlock();
        }
    }

    public void setPublicIp(String publicIp) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putString(context.getString(R.string.public_ip_pref_key), publicIp).commit();
        writeLock.unlock();
    }

    public String getPublicIp() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            // Empty string when nothing is stored; the value is kept as whatever text the caller
            // passed, with no format check here.
            return prefs.getString(context.getString(R.string.public_ip_pref_key), "");
        } finally {
            readLock.unlock();
        }
    }

    public void setDefaultPasswordStatus(boolean status) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putBoolean(context.getString(R.string.default_password_status_pref_key), status).commit();
        writeLock.unlock();
    }

    public boolean isDefaultPasswordStatus() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            // False when never written.
            return prefs.getBoolean(context.getString(R.string.default_password_status_pref_key), false);
        } finally {
            readLock.unlock();
        }
    }

    public void setOnboardingCompleted(boolean status) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putBoolean(context.getString(R.string.onboarding_pref_key), status).commit();
        writeLock.unlock();
    }

    public boolean isOnboardingCompleted() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            return prefs.getBoolean(context.getString(R.string.onboarding_pref_key), false);
        } finally {
            readLock.unlock();
        }
    }

    public void setUserFieldTagId(String userFieldTagId) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putString(context.getString(R.string.user_field_tag_id_pref_key), userFieldTagId).commit();
        writeLock.unlock();
    }

    public String getUserFieldTagId() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            return prefs.getString(context.getString(R.string.user_field_tag_id_pref_key), "");
        } finally {
            readLock.unlock();
        }
    }

    public void setSecret(String secret) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putString(context.getString(R.string.secret_pref_key), secret).commit();
        writeLock.unlock();
    }

    public String getSecret() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            // Empty string when unset; the value is stored in the preferences file as plain text,
            // exactly as passed.
            return prefs.getString(context.getString(R.string.secret_pref_key), "");
        } finally {
            readLock.unlock();
        }
    }

    public void setUpgrade(boolean isUpgrade) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        // Uses a literal key rather than a resource string, so getBoolean("isUpgrade") reads the
        // same entry.
        prefs.edit().putBoolean("isUpgrade", isUpgrade).commit();
        writeLock.unlock();
    }

    public boolean isUpgrade() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            return prefs.getBoolean("isUpgrade", false);
        } finally {
            readLock.unlock();
        }
    }

    public void setAtac(boolean isAtac) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        // The literal key is "isATAC" with that exact casing; a generic read must use the same
        // spelling.
        prefs.edit().putBoolean("isATAC", isAtac).commit();
        writeLock.unlock();
    }

    public boolean isAtac() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            return prefs.getBoolean("isATAC", false);
        } finally {
            readLock.unlock();
        }
    }
    public void setFileSync(boolean isFileSync) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        // No dedicated getter exists; getBoolean("isFileSync") returns the value, or false when
        // absent.
        prefs.edit().putBoolean("isFileSync", isFileSync).commit();
        writeLock.unlock();
    }

    public void addBackgroundLocation(LatLng latLng, boolean isCancel) {
        // The cancel path never touches latLng, so null is accepted there, while the append path
        // dereferences it.
        if (isCancel) {
            // clears all stored background locations
            Lock writeLock = lock.writeLock();
            writeLock.lock();
            // Stores the text of an empty JSON array instead of removing the key, so
            // getBackgroundLocations then parses to an empty array.
            prefs.edit().putString("backgroundLocations", "[]").commit();
            writeLock.unlock();
        } else {
            Lock writeLock = lock.writeLock();
            // The write lock stays held across the read, append and write-back, so two appends
            // through this instance cannot both read the same old list and lose one fix.
            writeLock.lock();
            // getBackgroundLocations takes no lock of its own, so it runs freely under the write
            // lock held here.
            JSONArray array = getBackgroundLocations();
            JSONObject object = new JSONObject();
            try {
                // JSONObject.put rejects NaN or infinite doubles with a JSONException, which the
                // catch below absorbs without storing anything.
                object.put("latitude", latLng.latitude);
                object.put("longitude", latLng.longitude);
                // The Date object from the current time goes in as-is and is written as a quoted
                // text form of the date when the array is serialized, not as a number.
                object.put("dateTime", Calendar.getInstance().getTime());
                array.put(object);
                // The whole array is rewritten on each append. For example, stored [{fix A}] plus
                // a fix at 1.5, 2.5 becomes [{fix
                // A},{"latitude":1.5,"longitude":2.5,"dateTime":"..."}]. The array keeps growing
                // until a cancel call resets it.
                prefs.edit().putString("backgroundLocations", array.toString()).commit();
            } catch (JSONException e) {
                // On failure no commit has happened, so the previously stored list is left
                // unchanged.
                e.printStackTrace();
            } finally {
                writeLock.unlock();
            }
        }
    }


    /**
     * Returns a freshly parsed array on each call; changes to it are not saved unless written
     * back.
     */
    public JSONArray getBackgroundLocations() {
        // Fallback returned only when the stored text is not a valid JSON array.
        JSONArray array = new JSONArray();
        try {
            // Reads without taking the lock; a missing key parses "[]" to an empty array.
            return new JSONArray(prefs.getString("backgroundLocations", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }


    public String getPaymentResponse() {
        // Returns null when never set, because the generic getString default is null.
        return getString("PAYMENT_RESPONSE");
    }

    public void setPaymentResponse(JSONObject object) {
        // Stores the object's JSON text; a null object throws NullPointerException before any lock
        // is taken.
        putString("PAYMENT_RESPONSE", object.toString());
    }

    /**
     * The generic put* writers and get* readers use caller-supplied keys in the same file as the
     * resource-keyed values, so a matching key overwrites one of those. Reading a key with a
     * getter of a different type than the one it was written with throws ClassCastException. For
     * example, getInt on a key written by putLong fails.
     */
    public void putInt(String key, int value) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putInt(key, value).commit();
        writeLock.unlock();
    }

    public void putLong(String key, long value) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putLong(key, value).commit();
        writeLock.unlock();
    }

    public void putString(String key, String value) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putString(key, value).commit();
        writeLock.unlock();
    }

    public void putBoolean(String key, boolean value) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        prefs.edit().putBoolean(key, value).commit();
        writeLock.unlock();
    }

    public int getInt(String key) {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            // 0 when the key is absent, the same as a stored zero.
            return prefs.getInt(key, 0);
        } finally {
            readLock.unlock();
        }
    }

    public long getLong(String key) {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            // 0 when absent, so this differs from the -1 default used by the resource-keyed sync
            // date getters.
            return prefs.getLong(key, 0);
        } finally {
            readLock.unlock();
        }
    }

    public String getString(String key) {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            // Unlike the resource-keyed string getters, the default here is null, so callers must
            // null-check.
            return prefs.getString(key, null);
        } finally {
            readLock.unlock();
        }
    }

    public boolean getBoolean(String key) {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            // False when absent.
            return prefs.getBoolean(key, false);
        } finally {
            readLock.unlock();
        }
    }

    public String getRecordId(){
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            // Empty string when nothing is stored under the record id key.
            return prefs.getString(context.getString(R.string.record_id_pref_key), "");
        } finally {
            readLock.unlock();
        }
    }

    public int getLastSelectedTab() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            // 0 when nothing has been stored.
            return prefs.getInt(context.getString(R.string.last_selected_tab_pref_key), 0);
        } finally {
            readLock.unlock();
        }
    }
    public void setHasAlreadyVisitedIntegrations(boolean hasAlreadyVisitedIntegrations) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        // Literal key with no dedicated getter here; getBoolean("hasAlreadyVisitedIntegrations")
        // reads it back, defaulting to false.
        prefs.edit().putBoolean("hasAlreadyVisitedIntegrations", hasAlreadyVisitedIntegrations).commit();
        writeLock.unlock();
    }

}
