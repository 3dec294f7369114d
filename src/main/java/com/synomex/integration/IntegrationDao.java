/*
 * Reads and writes integration rows through the content provider, mapping each column onto a field
 * of a NotificationRecord: for example, subtitle holds integrationId, title holds authUserId and
 * retries holds appVersion. An instance holds one record, which is either supplied, empty, or
 * built by merging a server JSON object into the row already stored for that integration id.
 * insert, update and delete then act on that record, and insert and update also save the record's
 * message templates under its integration id. Query methods build new lists through readList,
 * while the static helpers write the token columns directly without an instance.
 */
package com.synomex.integration;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.database.DatabaseContract;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.MessageTemplate;
import com.synomex.model.integration.NotificationRecord;
import com.synomex.prefs.PreferenceStore;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class IntegrationDao extends BaseDao {

    /**
     * Shared filter for getByIdForUser: it matches one integration id for one signed-in user.
     * getCustomIntegrations declares a local selection of the same name and does not use this
     * field.
     */
    private String selection ="integrationId =? AND authUserId =?";

    /**
     * The record that toContentValues, insert, update, delete and updateFilters act on. It is null
     * only when the two-argument constructor is given null, and in that case those public methods
     * return early.
     */
    private NotificationRecord integration;

    public IntegrationDao(Context context) {
        super(context);
        integration = new NotificationRecord();
    }

    public IntegrationDao(Context context, NotificationRecord integration) {
        super(context);
        this.integration = integration;
    }

    /**
     * Builds or merges the record from server JSON without saving it, so the caller still has to
     * call insert or update. Throws when json is null or lacks integrationID.
     */
    public IntegrationDao(Context context, JSONObject json) throws Exception {
        super(context);
        applyJson(json);
    }

    // A missing or empty cursor yields null; a read error keeps the rows read so far.
    private List<NotificationRecord> readList(Cursor cursor) {
        List<NotificationRecord> integrations = new ArrayList<>();
        try {
            if (cursor != null) {
                // Advancing once both tests for an empty cursor and positions the cursor on the
                // first row for the do-while.
                if (!cursor.moveToNext()) {
                    return null;
                }
                do {
                    integrations.add(cursorToIntegration(cursor));
                } while (cursor.moveToNext());
                return integrations;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return integrations;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when the cursor is null.
        return null;
    }

    /**
     * Writes new credentials to every row with this integration id, across all users, because the
     * filter has no authUserId. The expiry is stored as the decimal text of the long.
     */
    public static void updateTokens(String id, String secret, String token, long expires) {
        ContentValues values = new ContentValues();
        values.put("secretKey", secret);
        values.put("tokenKey", token);
        values.put("expiredTime", Long.toString(expires));
        ContentResolver cr = App.getInstance().getApplicationContext().getContentResolver();
        cr.update(
                DatabaseContract.IntegrationTable.integrationUri,
                values,
                "integrationId =? ",
                new String[]{
                        id
                });
    }

    private void applyJson(JSONObject json) throws Exception {
        if (json == null) {
            throw new IllegalArgumentException("Invalid JSON object");
        }
        // getString throws when integrationID is absent, so a record is never built without an id.
        String id = json.getString("integrationID");
        String name = (String) AppUtils.getJsonValue(json, "name");
        String url = "";
        if (json.has("apiURL")) {
            url = json.getString("apiURL");
        }
        String index = (String) AppUtils.getJsonValue(json, "index");
        boolean isOauth = AppUtils.getJsonBoolean(json, "isOauth");
        String label = (String) AppUtils.getJsonValue(json, "label");
        String mobileIcon = (String) AppUtils.getJsonValue(json, "mobileIcon");
        int sort = AppUtils.getJsonInt(json, "sort");
        int version = AppUtils.getJsonInt(json, "ver");
        int visible = 0;
        if (json.has("hideMobileHeader")) {
            visible = AppUtils.getJsonInt(json, "hideMobileHeader");
        }
        // Merges into the stored row for this id, whatever its user, so the row's _id, user and
        // tokens are kept. A lookup that throws is logged and treated as no row.
        try {
            integration = getByIntegrationId(id);
        } catch (Exception e) {
            e.printStackTrace();
            KinsisLogger.logDebug("IntegrationDAO :: updateIntegration :: " + e.getMessage());
        }
        if (integration == null) {
            integration = new NotificationRecord();
        }
        // Most fields below are overwritten only when the JSON carries a non-empty string or a
        // positive number, so a partial payload leaves stored values intact. subtitle and visible
        // are always set.
        if (!TextUtils.isEmpty(name)) {
            integration.setImageUrl(name);
        }
        integration.setSubtitle(id);
        // flags the record when the received version differs from the stored one
        integration.setDeleted( version != integration.getRetries());
        // version
        if (version > 0) {
            // The changed flag was computed above against the old version. Example: stored 3 and
            // received 4 sets the flag and stores 4. Received 0 still sets the flag but keeps 3,
            // because only positive versions replace the stored one.
            integration.setRetries(version);
        }
        // apiURL
        if (!TextUtils.isEmpty(url)) {
            integration.setSubject(url);
        }
        // index
        if (!TextUtils.isEmpty(index)) {
            integration.setSender(index);
        }
        // isOauth
        if (json.has("isOauth")) {
            integration.setRead(isOauth);
        }
        // label
        if (!TextUtils.isEmpty(label)) {
            integration.setCategory(label);
        }
        // mobile icon
        if (!TextUtils.isEmpty(mobileIcon)) {
            integration.setLink(mobileIcon);
        }
        // sort
        if (sort > 0) {
            integration.setCount(sort);
        }
        // visible stays 0 when hideMobileHeader is absent, so a missing key resets any stored
        // value.
        integration.setVisible(visible);
    }

    /**
     * Copies the current row. ContentValues getters handle most columns, while the flags, version,
     * expiry, lFC and hideMobileHeader are read straight from the cursor. A 1 in isCustomApp or
     * isAppVerChanged means true, and isOAuth, which toContentValues writes as the text true or
     * false, is parsed back by getAsBoolean.
     */
    private NotificationRecord cursorToIntegration(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        NotificationRecord notification = new NotificationRecord();
        notification.setId(values.getAsInteger("_id"));
        notification.setTitle(values.getAsString("authUserId"));
        notification.setSubtitle(values.getAsString("integrationId"));
        notification.setImageUrl(values.getAsString("integrationName"));
        notification.setTimestamp(values.getAsLong("creationDate"));
        notification.setStatus(values.getAsInteger("displayOrder"));
        notification.setSubject(values.getAsString("configUrl"));
        notification.setSender(values.getAsString("indexOfIntegration"));
        notification.setRead(values.getAsBoolean("isOAuth"));
        notification.setCategory(values.getAsString("label"));
        notification.setLink(values.getAsString("mobileIcon"));
        notification.setCount(values.getAsInteger("sort"));
        notification.setStarred(cursor.getInt(cursor.getColumnIndex("isCustomApp")) == 1);
        notification.setDeleted(cursor.getInt(cursor.getColumnIndex("isAppVerChanged")) == 1);
        notification.setRetries(cursor.getInt(cursor.getColumnIndex("appVersion")));
        notification.setTag(values.getAsString("secretKey"));
        notification.setNote(values.getAsString("tokenKey"));
        notification.setLastModified(cursor.getLong(cursor.getColumnIndex("expiredTime")));
        notification.setPriority(cursor.getInt(cursor.getColumnIndex("lFC")));
        notification.setVisible(cursor.getInt(cursor.getColumnIndex("hideMobileHeader")));
        return notification;
    }

    /**
     * Returns a one-element array that pairs the settings' logo URL value under intID with the
     * stored appVersion preference. If any step fails, the array is returned empty.
     */
    public static JSONArray buildVersionJson(boolean includePreviewVersions) {
        JSONArray jva = new JSONArray();
        try {
            JSONObject o = new JSONObject();
            o.put("intID", SettingsManager.getSettings().getLogoUrl());
            o.put("ver", new PreferenceStore(App.getInstance().getApplicationContext()).getInt("appVersion"));
            jva.put(o);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jva;
    }

    /**
     * Blanks the credentials of every integration row, since no selection is passed. expiredTime
     * becomes the text 0.
     */
    public static void clearTokens() {
        ContentValues values = new ContentValues();
        values.put("secretKey", "");
        values.put("tokenKey", "");
        values.put("expiredTime", Long.toString(0));
        ContentResolver cr = App.getInstance().getApplicationContext().getContentResolver();
        cr.update(
                DatabaseContract.IntegrationTable.integrationUri,
                values,
                null,
                null);
    }

    /**
     * Stamps each message template with this record's integration id and saves it, so the
     * templates follow the row. A null list means there is nothing to save.
     */
    private void updateFilters() {
        if (integration.getRecipients() == null) {
            return;
        }
        for (MessageTemplate m : integration.getRecipients()) {
            m.setIntegrationId(integration.getSubtitle());
            m.save(getContext());
        }
    }

    public NotificationRecord getIntegration() {
        return integration;
    }

    /**
     * Returns null when id is null, when no user is signed in or when the user has no id.
     * Otherwise it returns the first matching row, or null if none matches or the query throws.
     */
    public NotificationRecord getByIdForUser(String id) {
        if (id == null) {
            return null;
        }
        NotificationRecord connection = null;
        Cursor c = null;
        try {
            if (AuthenticatedUser.getInstance() == null)
                return null;

            if (AuthenticatedUser.getInstance().getUserId() == null)
                return null;

            c = query(
                    DatabaseContract.IntegrationTable.integrationUri,
                    null,
                    selection,
                    new String[]{id, AuthenticatedUser.getInstance().getUserId()},
                    null);

            if (c != null && c.moveToFirst()) {
                connection = cursorToIntegration(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return connection;
    }

    public List<NotificationRecord> getUserIntegrations(String userId, boolean isCustomFirst) {
        if (userId == null) {
            return null;
        }
        // ASC sorts rows with isCustomApp 0 before rows with 1, and DESC does the reverse; ties
        // are ordered by sort ascending. Example: with isCustomFirst true, a custom row with sort
        // 1 and a non-custom row with sort 2 come back with the non-custom row first.
        String order = "isCustomApp" + (isCustomFirst ? " ASC " : " DESC ");
        order += ", " + "sort" + " ASC ";
        Cursor c = query(
                DatabaseContract.IntegrationTable.integrationUri,
                null,
                "authUserId =? ",
                new String[]{
                        userId
                },
                order);
        return readList(c);
    }

    /**
     * Returns custom apps by name, ignoring case. With includeUpdated, only custom apps whose
     * version-changed flag is also set are returned. An empty result comes back as null, as with
     * every readList caller.
     */
    public List<NotificationRecord> getCustomIntegrations(boolean includeUpdated) {
        String selection = "isCustomApp =?";
        String[] args = new String[] { String.valueOf(1) };
        if (includeUpdated) {
            selection += (" AND " + "isAppVerChanged" + " =?");
            args = new String[] { String.valueOf(1), String.valueOf(1) };
        }

        Cursor c = query(
                DatabaseContract.IntegrationTable.integrationUri,
                null,
                selection,
                args,
                "LOWER(integrationName) asc");
        return readList(c);
    }

    /**
     * Produces every column except _id, so the same values serve insert and an update keyed by
     * _id. Booleans become 1 or 0, except isOAuth, which is written as text, and expiredTime is
     * written as the text of the long.
     */
    public ContentValues toContentValues() {
        if (integration == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("authUserId", integration.getTitle());
        values.put("integrationId", integration.getSubtitle());
        values.put("integrationName", integration.getImageUrl());
        values.put("creationDate", integration.getTimestamp());
        values.put("displayOrder", integration.getStatus());
        values.put("configUrl", integration.getSubject());
        values.put("indexOfIntegration", integration.getSender());
        values.put("isOAuth", Boolean.toString(integration.isRead()));
        values.put("label", integration.getCategory());
        values.put("mobileIcon", integration.getLink());
        values.put("sort", integration.getCount());
        values.put("isCustomApp", integration.isStarred() ? 1 : 0);
        values.put("isAppVerChanged", integration.isDeleted() ? 1 : 0);
        values.put("appVersion", integration.getRetries());
        values.put("secretKey", integration.getTag());
        values.put("tokenKey", integration.getNote());
        values.put("expiredTime", Long.toString(integration.getLastModified()));
        values.put("lFC", integration.getPriority());
        values.put("hideMobileHeader", integration.getVisible());
        return values;
    }

    /**
     * Looks up by integration id alone, without the user filter that getByIdForUser applies, and
     * returns the first match or null.
     */
    public NotificationRecord getByIntegrationId(String id) {
        if (id == null) {
            return null;
        }
        NotificationRecord connection = null;
        Cursor c = null;
        try {
            c = query(
                    DatabaseContract.IntegrationTable.integrationUri,
                    null,
                    "integrationId =?",
                    new String[]{
                            id
                    },
                    null);
            if (c != null && c.moveToFirst()) {
                connection = cursorToIntegration(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return connection;
    }

    /**
     * Uses the same ordering as getUserIntegrations. Because isCustomApp is fixed to 1 here, the
     * first sort key always ties and only sort decides the order.
     */
    public List<NotificationRecord> getCustomForUser(String userId, boolean isCustomFirst) {
        if (userId == null) {
            return null;
        }
        String order = "isCustomApp" + (isCustomFirst ? " ASC " : " DESC ");
        order += ", " + "sort" + " ASC ";
        Cursor c = query(
                DatabaseContract.IntegrationTable.integrationUri,
                null,
                "authUserId =? AND isCustomApp =?",
                new String[]{
                        userId,
                        String.valueOf(1)
                },
                order);
        return readList(c);
    }

    /**
     * Returns the new row id parsed from the returned URI, or -1 when there is no record or the
     * provider returns no URI. Templates are saved only after a successful insert.
     */
    public int insert() {
        if (integration == null) {
            return -1;
        }
        Uri uri = getContext().getContentResolver()
                .insert(DatabaseContract.IntegrationTable.integrationUri, toContentValues());
        if (uri != null) {
            updateFilters();
            return (int) ContentUris.parseId(uri);
        }
        return -1;
    }

    public List<NotificationRecord> getAllForUser(String userId) {
        if (userId == null) {
            return null;
        }
        Cursor c = query(
                DatabaseContract.IntegrationTable.integrationUri,
                null,
                "authUserId =? ",
                new String[]{
                        userId
                },
                null);
        return readList(c);
    }

    /**
     * Returns all rows for all users, ordered by name ignoring case.
     */
    public List<NotificationRecord> getAllSorted(){
        Cursor c = query(
                DatabaseContract.IntegrationTable.integrationUri,
                null,
                null,
                null,
                "LOWER(integrationName) asc");
        return readList(c);
    }

    /**
     * Rewrites the row that matches the record's _id, so the record must carry the id of a stored
     * row, for example one found by applyJson's lookup. Templates are saved whether or not a row
     * matched.
     */
    public void update() {
        if (integration == null) {
            return;
        }
        getContext().getContentResolver().update(
                DatabaseContract.IntegrationTable.integrationUri,
                toContentValues(),
                "_id =? ",
                new String[]{
                        String.valueOf(integration.getId())
                });

        updateFilters();
    }

    /**
     * Returns true when at least one row with the record's _id was removed.
     */
    public boolean delete() {
        if (integration == null) {
            return false;
        }
        int result =  getContext().getContentResolver().delete(
                DatabaseContract.IntegrationTable.integrationUri,
                "_id =? ",
                new String[]{
                        String.valueOf(integration.getId())
                });
        return result > 0;
    }
}
