/*
 * Stores one notification-settings row per user and organization, held in a Profile, and keeps
 * NotificationHelper's in-memory settings in step with it. saveFromJson merges server JSON for the
 * authenticated user into the stored Profile, or a new one, and then pushes it to
 * NotificationHelper and calls Profile.sync. insert and update write the wrapped profile through
 * toContentValues and refresh NotificationHelper only when the write took effect. Boolean settings
 * are stored as "true"/"false" text and read back with Boolean.parseBoolean, while the user and
 * group lists for each channel are stored as JSON array text.
 */
package com.synomex.integration;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.synomex.database.DatabaseContract;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.NotificationHelper;
import com.synomex.model.Profile;
import com.synomex.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationFactory extends BaseDao {

    /**
     * The row's _id lives in lastSyncedAt: fromCursor fills it from _id, and update uses it in its
     * where clause.
     */
    Profile profile;

    public NotificationFactory(Context context, Profile value) {
        super(context);
        this.profile = value;
    }

    /**
     * Returns the first row that matches both ids, or null. The NullPointerException thrown for an
     * empty id is caught and printed inside the method, so callers see only null, as they also do
     * for no match or a query error.
     */
    public static Profile findByUserAndOrg(Context context, String userId, String orgId) {
        Cursor cursor = null;
        try {
            if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(orgId))
                throw new NullPointerException("user id is null or empty");
            ContentResolver cr = context.getContentResolver();
            Uri uri = DatabaseContract.NotificationSettingsTable.notificationSettingsUri;
            cursor = cr.query(uri, null, "userID =? AND orgID =? ", new String[]{userId, orgId}, null);
            return readFirst(cursor);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Column-to-setter pairs as they stand: _id into lastSyncedAt, userID into title, orgID into
     * summary, snooze into count. The boolean columns are parsed from text, so only "true" (in any
     * case) gives true; null or any other text gives false.
     */
    public static Profile fromCursor(Cursor cursor) {

        Profile settings = new Profile();
        settings.setLastSyncedAt(cursor.getLong(cursor.getColumnIndex("_id")));
        settings.setTitle(cursor.getString(cursor.getColumnIndex("userID")));
        settings.setSummary(cursor.getString(cursor.getColumnIndex("orgID")));
        settings.setCount(cursor.getInt(cursor.getColumnIndex("snooze")));
        settings.setEnabled(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("notifications"))));
        settings.setFlagged(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("desktopSetting"))));
        settings.setEmailsJson(cursor.getString(cursor.getColumnIndex("desktopSettingsUsers")));
        settings.setPhonesJson(cursor.getString(cursor.getColumnIndex("desktopSettingsGroups")));
        settings.setVisible(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("pushSetting"))));
        settings.setAddressesJson(cursor.getString(cursor.getColumnIndex("pushSettingsUsers")));
        settings.setLinksJson(cursor.getString(cursor.getColumnIndex("pushSettingsGroups")));
        settings.setLocked(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("emailSetting"))));
        settings.setNotesJson(cursor.getString(cursor.getColumnIndex("emailSettingsUsers")));
        settings.setTagsJson(cursor.getString(cursor.getColumnIndex("emailSettingsGroups")));
        settings.setPinned(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("emailDigest"))));
        settings.setPriority(cursor.getInt(cursor.getColumnIndex("digestInterval")));
        settings.setArchived(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("emailReply"))));
        settings.setLevel(cursor.getInt(cursor.getColumnIndex("replyTime")));
        return settings;
    }

    /**
     * Does nothing when the value is null or there is no user with both a user id and an org id.
     * Any exception, including a ClassCastException when a key holds the wrong JSON type, is
     * printed, and the method returns without saving.
     */
    public static void saveFromJson(Context context, JSONObject value) {
        try {
            AuthenticatedUser user = AuthenticatedUser.getInstance();
            if (value == null || user == null || TextUtils.isEmpty(user.getUserId()) || TextUtils.isEmpty(user.getOrgId())) {
                return;
            }
            Profile settings = findByUserAndOrg(context, user.getUserId(), user.getOrgId());
            if (settings == null) {
                settings = new Profile();
            }
            // JSON keys differ from columns: desktop goes to desktopSetting, push to pushSetting,
            // email to emailSetting, each stored as text.
            boolean enabled = AppUtils.getJsonBoolean(value, "notifications");
            int snooze = AppUtils.getJsonInt(value, "snooze");
            boolean desktop = AppUtils.getJsonBoolean(value, "desktop");
            JSONObject desktopSettings = (JSONObject) AppUtils.getJsonValue(value, "desktopSettings");
            JSONArray desktopSingle = (JSONArray) AppUtils.getJsonValue(desktopSettings, "single");
            JSONArray desktopGroups = (JSONArray) AppUtils.getJsonValue(desktopSettings, "groups");
            boolean push = AppUtils.getJsonBoolean(value, "push");
            JSONObject pushSettings = (JSONObject) AppUtils.getJsonValue(value, "pushSettings");
            JSONArray pushSingle = (JSONArray) AppUtils.getJsonValue(pushSettings, "single");
            JSONArray pushGroups = (JSONArray) AppUtils.getJsonValue(pushSettings, "groups");
            boolean email = AppUtils.getJsonBoolean(value, "email");
            JSONObject emailSettings = (JSONObject) AppUtils.getJsonValue(value, "emailSettings");
            JSONArray emailSingle = (JSONArray) AppUtils.getJsonValue(emailSettings, "single");
            JSONArray emailGroups = (JSONArray) AppUtils.getJsonValue(emailSettings, "groups");
            boolean emailDigest = AppUtils.getJsonBoolean(value, "emailDigest");
            int digestInterval = AppUtils.getJsonInt(value, "digestInterval");
            boolean reply = AppUtils.getJsonBoolean(value, "emailReply");
            int replyTime = AppUtils.getJsonInt(value, "replyTime");

            // The ids come from AuthenticatedUser and not from the JSON, so the settings are
            // always filed under the current session's user and organization.
            settings.setTitle(user.getUserId());
            settings.setSummary(user.getOrgId());
            settings.setEnabled(enabled);
            settings.setCount(snooze);
            settings.setFlagged(desktop);
            // A missing list is stored as "[]" rather than null. For example, pushSettings holding
            // only a "single" array gives pushSettingsGroups the text "[]".
            settings.setEmailsJson(desktopSingle == null ? new JSONArray().toString() : desktopSingle.toString());
            settings.setPhonesJson(desktopGroups == null ? new JSONArray().toString() : desktopGroups.toString());
            settings.setVisible(push);
            settings.setAddressesJson(pushSingle == null ? new JSONArray().toString() : pushSingle.toString());
            settings.setLinksJson(pushGroups == null ? new JSONArray().toString() : pushGroups.toString());
            settings.setLocked(email);
            settings.setNotesJson(emailSingle == null ? new JSONArray().toString() : emailSingle.toString());
            settings.setTagsJson(emailGroups == null ? new JSONArray().toString() : emailGroups.toString());
            settings.setPinned(emailDigest);
            settings.setPriority(digestInterval);
            settings.setArchived(reply);
            settings.setLevel(replyTime);

            // NotificationHelper is updated before sync, so the in-memory settings change even
            // when sync throws and the exception is swallowed.
            NotificationHelper.getInstance(context).setNotificationSettings(settings);
            settings.sync(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the first row only and returns null for a null cursor, no rows or a read error. The
     * cursor is always closed.
     */
    private static Profile readFirst(Cursor cursor) {
        Profile settings = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                settings = fromCursor(cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return settings;
    }


    public Profile getProfile() {
        return profile;
    }

    /**
     * NotificationHelper is refreshed only after the provider returns a URI. The parsed row id is
     * cast to int, and -1 means there is no profile or the insert failed.
     */
    public int insert() throws Exception {
        if (profile == null) return -1;
        ContentResolver cr = getContext().getContentResolver();
        Uri uri = DatabaseContract.NotificationSettingsTable.notificationSettingsUri;
        uri = cr.insert(uri, toContentValues());
        if (uri != null) {
            NotificationHelper.getInstance(getContext()).setNotificationSettings(getProfile());
            return (int) ContentUris.parseId(uri);
        }
        return -1;
    }

    /**
     * The row is matched by lastSyncedAt as its _id. NotificationHelper is refreshed only when at
     * least one row changed.
     */
    public void update() throws Exception {
        if (profile == null) return;
        ContentResolver cr = getContext().getContentResolver();
        Uri uri = DatabaseContract.NotificationSettingsTable.notificationSettingsUri;
        String where = "_id =?";
        String target = String.valueOf(profile.getLastSyncedAt());
        int count = cr.update(uri, toContentValues(), where, new String[]{target});
        if (count > 0) NotificationHelper.getInstance(getContext()).setNotificationSettings(getProfile());
    }

    /**
     * Booleans are written with String.valueOf so that fromCursor's parseBoolean reads them back.
     * _id is left out, so inserts get a new id and updates keep theirs.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("userID", profile.getTitle());
        values.put("orgID", profile.getSummary());
        values.put("snooze", profile.getCount());
        values.put("notifications", String.valueOf(profile.isEnabled()));
        values.put("desktopSetting", String.valueOf(profile.isFlagged()));
        values.put("desktopSettingsUsers", profile.getEmailsJson());
        values.put("desktopSettingsGroups", profile.getPhonesJson());
        values.put("pushSetting", String.valueOf(profile.isVisible()));
        values.put("pushSettingsUsers", profile.getAddressesJson());
        values.put("pushSettingsGroups", profile.getLinksJson());
        values.put("emailSetting", String.valueOf(profile.isLocked()));
        values.put("emailSettingsUsers", profile.getNotesJson());
        values.put("emailSettingsGroups", profile.getTagsJson());
        values.put("emailDigest", String.valueOf(profile.isPinned()));
        values.put("digestInterval", profile.getPriority());
        values.put("emailReply", String.valueOf(profile.isArchived()));
        values.put("replyTime", profile.getLevel());
        return values;
    }
}
