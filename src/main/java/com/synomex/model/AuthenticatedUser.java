/*
 * Keeps the signed-in account as one cached object mirrored in a content-provider table. The row
 * whose isActive column holds "true" is loaded as the current user; if several match, the last one
 * read wins. At login, activate inserts the row. parseFromServer or parseFromCompactJson then fill
 * the object from JSON, and saveToDatabase or the one-column setters persist it. clearSession
 * resets preferences and integration data, clears the active flag and drops the cache. The role is
 * pushed to a FeatureGate after each parse and on every getInstance call that finds a cached user,
 * and updateRole also broadcasts role changes.
 */
package com.synomex.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.database.DatabaseContract.AuthenticateUserTable;
import com.synomex.integration.IntegrationCommandDAO;
import com.synomex.integration.IntegrationDao;
import com.synomex.model.integration.FeatureGate;
import com.synomex.model.integration.NotificationRecord;
import com.synomex.prefs.PreferenceStore;
import com.synomex.service.IntegrationLoader;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.AppUtils;

/**
 * Persisting setters share one pattern. With an empty userId they match the row by its _id
 * (rowId); otherwise they match by userID, which also updates any inactive rows of the same user.
 * Each then copies the value into this object. Setters named ...Local, and plain field setters,
 * change memory only and rely on saveToDatabase to reach the table.
 */
public class AuthenticatedUser {

    private static final String TAG = "d";
    /**
     * Cached current user. It is null until getInstance finds an active row, and deactivate resets
     * it to null so the next getInstance reads the table again.
     */
    private static AuthenticatedUser instance = null;
    /**
     * The _id of the row this object was read from or inserted as. It is the update key whenever
     * userId is still empty, as right after activate.
     */
    private long rowId;
    private String phone, countryCode;
    private String userId, profileKey, personId, name, status, lastSeen, email, webUrl, orgId, addressBookId;
    private String profilePhotoPath;
    private String profilePhotoUpdateDate, profilePhotoDownloadDate;
    private String otp, otpMethod;
    private String profileThumbUrl, updateProfileKey, updateProfileThumb, chatBgFilename;
    // permission from server
    private String permission;
    private int roleId, userType, firstLogin, lastSeenPrivacy, themeId, chatLayoutId, notificationSoundOn;
    // designation is stored in preference store
    private String designation;
    // indicate the account is in sign in or sign out state
    private boolean active, termsAccepted, enabledLogs, canSendLog;
    // date time and others
    private long authenticationDate, profileVerificationDate, lastUpdateProfileDate, lastSyncMessageDate,
            syncContactsDate, loadContactsDate, notificationCount;
    /**
     * Only setCurrentLanguage writes this. fromCursor never reads it back, so a user reloaded from
     * the table has it null.
     */
    private String currentLanguage;
    /**
     * Integration records for userId, filled by fromCursor and reloadContacts from IntegrationDao.
     * It is null until one of them succeeds.
     */
    private List<NotificationRecord> contacts;
    /**
     * Rebuilt from contacts on every getContactIds call, so it holds nothing between calls.
     */
    private List<String> contactIds;

    /**
     * Loads the active user lazily on first use. With no active row it returns null and leaves
     * instance null, so the next call queries again. Once a user is cached, each call first hands
     * its roleId to a new FeatureGate; a role changed by updateRole therefore reaches FeatureGate
     * on the following call.
     */
    public static AuthenticatedUser getInstance() {
        if (instance == null) {
            instance = loadActiveUser();
        } else {
            notifyRoleChanged(instance.getRoleId());
        }
        return instance;
    }

    /**
     * Needs an active user, because the result of getInstance is dereferenced without a check.
     */
    public static void refreshContacts() {
        getInstance().reloadContacts();
    }

    /**
     * isActive is stored as boolean text, so the query matches the string "true". fromCursor
     * closes the cursor, and it returns null when no row matches or the cursor is null.
     */
    private static AuthenticatedUser loadActiveUser(){
        final String[] args = new String[1];
        args[0] = Boolean.toString(true);

        final Cursor cursor = App.getInstance().getApplicationContext()
                .getContentResolver().query(AuthenticateUserTable.authenticateUserUri,
                        null, "isActive =?", args, null);
        return fromCursor(cursor);
    }

    /**
     * Searches only inactive rows for this user, ordered by _id ascending so the newest row is
     * returned. Returns null when
     * nothing matches or the query throws.
     */
    public static AuthenticatedUser findByUserId(final String userId){
        // The second argument is the string "false", the same text deactivate writes into
        // isActive.
        final String[] args = new String[2];
        args[0] = userId;
        args[1] = Boolean.toString(false);
        Cursor cursor = null;
        AuthenticatedUser au = null;
        try {
            // loadInBackground runs the query directly on the calling thread, so the caller waits
            // for it.
            cursor = new CursorLoader(App.getInstance().getApplicationContext(), AuthenticateUserTable.authenticateUserUri, null,
                    "userID =? AND isActive =?", args, "_id ASC").loadInBackground();
            if (cursor != null) {
                // fromCursor keeps the last row read, which under the ascending sort is the one
                // with the highest _id. It also closes the cursor itself.
                au = fromCursor(cursor);
            }
        } catch (final Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return au;
    }

    /**
     * Ends the session in a fixed order. Preference credentials are blanked first, onboarding is
     * reset and notifications re-enabled. The group update date becomes "-1", which makes
     * isSessionExpired return true. Next come the named auth keys, cached integrations,
     * integration tokens and the commands of custom integrations. deactivate runs last, so the
     * cached user is dropped only after everything else is cleared.
     */
    public static void clearSession() {
        final Context context = App.getInstance().getApplicationContext();
        final PreferenceStore preferenceStore = new PreferenceStore(context);
        preferenceStore.setUserId("");
        preferenceStore.setUserToken("");
        preferenceStore.setSecret("");
        preferenceStore.setPublicIp("");
        preferenceStore.setGroupUpdateSinceDate("-1");
        preferenceStore.setNotificationEnabled(true);
        preferenceStore.setUserFieldTagId("");
        preferenceStore.setOnboardingCompleted(false);

        clearPreferences();
        IntegrationLoader.getInstance(App.getInstance().getApplicationContext()).clearIntegrations();
        IntegrationDao.clearTokens();
        IntegrationCommandDAO.deleteByIntegrations(context,
                new IntegrationDao(App.getInstance().getApplicationContext()).getCustomIntegrations(false));
        AuthenticatedUser.deactivate(context);
    }

    /**
     * Resets keys stored under literal names rather than through PreferenceStore's typed setters;
     * expiredTime becomes 0.
     */
    private static void clearPreferences() {
        PreferenceStore store = new PreferenceStore(App.getInstance().getApplicationContext());
        store.putString("authToken", "");
        store.putString("authSecretKey", "");
        store.putLong("expiredTime", 0L);
        store.putString("roleName", "");
    }

    /**
     * The update has no selection, so every row gets isActive "false", not only the current one.
     * The flag is written as text to match the isActive =? queries. Clearing instance makes the
     * next getInstance reload, and it finds no user until activate runs.
     */
    public static void deactivate(final Context context) {
        final ContentValues cv = new ContentValues();
        cv.put("isActive", Boolean.toString(false));
        context.getContentResolver().update(AuthenticateUserTable.authenticateUserUri, cv, null, null);
        instance = null;
    }

    /**
     * Builds one user per row but keeps only the last, so the caller's sort order decides which
     * row wins. Contacts are loaded from IntegrationDao for every row, not only the returned one.
     * The cursor is always closed here, so callers must not touch it afterwards. An exception ends
     * the loop and is only printed; whatever user was built so far, possibly half filled, or null
     * is returned.
     */
    private static AuthenticatedUser fromCursor(final Cursor cursor) {
        AuthenticatedUser user = null;
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    user = new AuthenticatedUser();
                    user.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                    user.userId = cursor.getString(cursor.getColumnIndex("userID"));
                    user.personId = cursor.getString(cursor.getColumnIndex("personID"));
                    user.orgId = cursor.getString(cursor.getColumnIndex("orgID"));
                    user.phone = cursor.getString(cursor.getColumnIndex("phone"));
                    user.name = cursor.getString(cursor.getColumnIndex("name"));
                    user.countryCode = cursor.getString(cursor.getColumnIndex("countryCode"));
                    user.status = cursor.getString(cursor.getColumnIndex("status"));
                    user.email = cursor.getString(cursor.getColumnIndex("email_Id"));
                    user.profilePhotoPath = cursor.getString(cursor.getColumnIndex("profilePhotoPath"));
                    user.lastSeen = cursor.getString(cursor.getColumnIndex("lastSeen"));
                    user.profilePhotoDownloadDate = cursor.getString(cursor
                            .getColumnIndex("profilePhotoDownloadDate"));
                    user.profilePhotoUpdateDate = cursor.getString(cursor
                            .getColumnIndex("profilePhotoUpdateDate"));
                    // Boolean.parseBoolean gives true only for the text "true", ignoring case; any
                    // other text or null gives false.
                    user.active = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isActive")));
                    user.otp = cursor.getString(cursor.getColumnIndex("otp"));
                    user.otpMethod = cursor.getString(cursor.getColumnIndex("otpMethod"));
                    user.profileVerificationDate = Long.parseLong(cursor
                            .getString(cursor.getColumnIndex("profileVarificationDate")));
                    user.termsAccepted = Boolean
                            .parseBoolean(cursor.getString(cursor.getColumnIndex("isTermsAndConditionAccepted")));
                    user.webUrl = cursor.getString(cursor.getColumnIndex("webURL"));
                    // load contacts fields
                    String temp = cursor.getString(cursor.getColumnIndex("lastSyncMessageDate"));
                    // Empty or null date text is treated as "0" before parsing, so a blank column
                    // becomes 0 rather than throwing.
                    temp = TextUtils.isEmpty(temp) ? String.valueOf(0) : temp;
                    user.lastSyncMessageDate = Long.parseLong(temp);
                    temp = cursor.getString(cursor.getColumnIndex("loadContactsDate"));
                    temp = TextUtils.isEmpty(temp) ? String.valueOf(0) : temp;
                    user.loadContactsDate = Long.parseLong(temp);
                    temp = cursor.getString(cursor.getColumnIndex("syncContactsDate"));
                    // Example: a row that was never synced holds "" here, which becomes
                    // syncContactsDate 0, and isSessionExpired then returns true because 0 < 1.
                    temp = TextUtils.isEmpty(temp) ? String.valueOf(0) : temp;
                    user.syncContactsDate = Long.parseLong(temp);
                    temp = cursor.getString(cursor.getColumnIndex("authenticationDate"));
                    temp = TextUtils.isEmpty(temp) ? String.valueOf(0) : temp;
                    user.authenticationDate = Long.parseLong(temp);
                    user.permission = cursor.getString(cursor.getColumnIndex("permission"));
                    user.roleId = cursor.getInt(cursor.getColumnIndex("roleId"));
                    user.profileKey = cursor.getString(cursor.getColumnIndex("profileKey"));
                    user.updateProfileKey = cursor.getString(cursor.getColumnIndex("updateProfileKey"));
                    user.updateProfileThumb = cursor.getString(cursor.getColumnIndex("updateProfileThumb"));
                    user.lastUpdateProfileDate = cursor.getLong(cursor.getColumnIndex("lastUpdateProfileDate"));
                    user.profileThumbUrl = cursor.getString(cursor.getColumnIndex("profileThumbURL"));
                    user.themeId = cursor.getInt(cursor.getColumnIndex("themeId"));
                    user.chatLayoutId = cursor.getInt(cursor.getColumnIndex("chatLayoutId"));
                    user.notificationSoundOn = cursor.getInt(cursor.getColumnIndex("isNotificationSoundOn"));
                    user.userType = cursor.getInt(cursor.getColumnIndex("userType"));
                    user.firstLogin = cursor.getInt(cursor.getColumnIndex("isFirstLogin"));
                    // These two flags are stored as integers and only the value 1 reads as true.
                    // saveToDatabase writes them back as 1 or 0.
                    int flag = cursor.getInt(cursor.getColumnIndex("isEnabledLogs"));
                    user.enabledLogs = flag == 1;
                    flag = cursor.getInt(cursor.getColumnIndex("canSendLog"));
                    user.canSendLog = flag == 1;
                    user.lastSeenPrivacy = cursor.getInt(cursor.getColumnIndex("lSPrivacy"));
                    user.chatBgFilename = cursor.getString(cursor.getColumnIndex("chatBgFilename"));
                    user.contacts = new IntegrationDao(App.getInstance().getApplicationContext())
                            .getAllForUser(user.userId);
                }
            }
        } catch (final Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return user;
    }

    /**
     * Joins the integer codes of the "permission" array with ", ". For example, [3, 7, 9] gives
     * "3, 7, 9". A missing array gives null, and so does an empty one, because the loop never sets
     * permissionCode. getInt throws JSONException for an element that cannot be read as a number.
     */
    private String parsePermissions(JSONObject jsonObject) throws JSONException {
        JSONArray permissions = (JSONArray) AppUtils.getJsonValue(jsonObject, "permission");
        if (permissions == null) {
            return null;
        }
        String permissionCode = null;
        for (int i = 0; i < permissions.length(); i++) {
            permissionCode = TextUtils.isEmpty(permissionCode) ? "" + permissions.getInt(i)
                    : permissionCode + ", " + permissions.getInt(i);
        }
        return permissionCode;
    }

    /**
     * Starts a fresh session row. Every existing row is first flagged inactive. Then a new row
     * holding only isActive "true" is inserted, and a new object carrying just its rowId becomes
     * the cached user. Until the object is filled and saved, userId is empty, so the persisting
     * setters key their updates on this rowId. A failure is printed and leaves instance null,
     * since deactivate has already cleared it.
     */
    public static void activate() {
        try {
            final Context context = App.getInstance().getApplicationContext();
            deactivate(context);
            final ContentValues cv = new ContentValues();
            final AuthenticatedUser user = new AuthenticatedUser();
            cv.put("isActive", Boolean.toString(true));
            Uri uri = AuthenticateUserTable.authenticateUserUri;
            uri = context.getContentResolver().insert(uri, cv);
            user.rowId = ContentUris.parseId(uri);
            instance = user;
        } catch (final Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Passes the role id to setLevel on a new FeatureGate; nothing is kept in this class.
     */
    private static void notifyRoleChanged(int roleId) {
        new FeatureGate().setLevel(roleId);
    }

    // parses the short-keyed user payload
    public void parseFromCompactJson(final JSONObject jsonObject) throws JSONException {
        // Each field changes only when its key is present, so a partial payload keeps the other
        // cached values, yet the object is marked active either way. Nothing is written to the
        // table here; saveToDatabase does that.
        this.userId = jsonObject.has("c") ? (String) AppUtils.getJsonValue(jsonObject, "c") : this.userId;
        this.name = jsonObject.has("a") ? (String) AppUtils.getJsonValue(jsonObject, "a") : this.name;
        this.status = jsonObject.has("d") ? (String) AppUtils.getJsonValue(jsonObject, "d") : this.status;
        this.email = jsonObject.has("b") ? (String) AppUtils.getJsonValue(jsonObject, "b") : this.email;
        this.lastSeen = jsonObject.has("l") ? (String) AppUtils.getJsonValue(jsonObject, "l") : this.lastSeen;
        this.active = true;
        this.roleId = jsonObject.has("e") ? jsonObject.getInt("e") : this.roleId;
        this.userType = jsonObject.has("q") ? jsonObject.getInt("q") : this.userType;
        this.lastSeenPrivacy = jsonObject.has("s") ? AppUtils.getJsonInt(jsonObject, "s") : this.lastSeenPrivacy;
        // Runs after roleId is settled, so FeatureGate gets the payload's role or, if the payload
        // had none, the cached role.
        notifyRoleChanged(this.roleId);
        if (jsonObject.has("f")) {
            this.profileThumbUrl = (String) AppUtils.getJsonValue(jsonObject, "f");
        }
    }

    /**
     * String fields take whatever AppUtils.getJsonValue returns, even when the key is absent. Only
     * roleId and profileThumbUrl keep their old values when missing. userType and lastSeenPrivacy
     * fall back to 1. Only the designation leaves memory here, going to the preference store;
     * saveToDatabase must run to persist the rest.
     */
    public void parseFromServer(final JSONObject jsonObject) throws JSONException {
        final String previousProfilePhotoUpdateDate = this.profilePhotoUpdateDate;
        this.userId = (String) AppUtils.getJsonValue(jsonObject, "userID");
        // Accepts either "userID" or "userId"; the second key is read only when the first yields
        // null.
        this.userId = this.userId == null ? (String) AppUtils.getJsonValue(jsonObject, "userId") : this.userId;
        this.phone = (String) AppUtils.getJsonValue(jsonObject, "mNumber");
        this.name = (String) AppUtils.getJsonValue(jsonObject, "name");
        this.status = (String) AppUtils.getJsonValue(jsonObject, "status");
        this.webUrl = (String) AppUtils.getJsonValue(jsonObject, "userURL");
        this.email = (String) AppUtils.getJsonValue(jsonObject, "email");
        this.lastSeen = (String) AppUtils.getJsonValue(jsonObject, "lastSeen");
        this.profilePhotoUpdateDate = (String) AppUtils.getJsonValue(jsonObject, "profilePhotoUpdateDate");
        this.active = true;
        this.personId = (String) AppUtils.getJsonValue(jsonObject, "personID");
        this.roleId = (jsonObject.has("roleType") ? jsonObject.getInt("roleType") : this.roleId);
        this.userType = (jsonObject.has("userType") ? jsonObject.getInt("userType") : 1);
        // Kept as 1 or 0, the integer form saveToDatabase writes to isFirstLogin.
        this.firstLogin = AppUtils.getJsonBoolean(jsonObject, "isFirstLogin") ? 1 : 0;
        this.permission = parsePermissions(jsonObject);
        this.profileKey = (String) AppUtils.getJsonValue(jsonObject, "photoID");
        this.designation = (String) AppUtils.getJsonValue(jsonObject, "designation");
        this.lastSeenPrivacy = jsonObject.has("lastSeenPrivacy") ? AppUtils.getJsonInt(jsonObject, "lastSeenPrivacy") : 1;
        // set designation to preference
        setDesignation(designation);
        // Comes after roleId is assigned, so FeatureGate sees the server's role.
        notifyRoleChanged(this.roleId);
        // profile thumb url
        this.profileThumbUrl = jsonObject.has("profileThumb") ? (String) AppUtils.getJsonValue(jsonObject, "profileThumb") : this.profileThumbUrl;
    }

    /**
     * Writes the object's fields to the row matching rowId, so it reaches only the row this object
     * was read from or inserted as. Columns left out, such as isActive, otp, authenticationDate,
     * loadContactsDate, isTermsAndConditionAccepted, notificationCount and currentLanguage, keep
     * their stored values. A failure is logged and swallowed, so the caller cannot tell whether
     * the write happened.
     */
    public void saveToDatabase(final Context context) {
        try {
            final ContentValues cv = new ContentValues();
            cv.put("orgID", orgId);
            cv.put("addressBookID", addressBookId);
            cv.put("phone", phone);
            cv.put("userID", userId);
            cv.put("personID", personId);
            cv.put("name", name);
            cv.put("status", status);
            cv.put("email_Id", email);
            cv.put("webURL", webUrl);
            cv.put("lastSeen", lastSeen);
            cv.put("profilePhotoPath", profilePhotoPath);
            cv.put("profilePhotoUpdateDate", profilePhotoUpdateDate);
            cv.put("permission", permission);
            cv.put("roleId", roleId);
            cv.put("profileThumbURL", profileThumbUrl);
            cv.put("profileKey", profileKey);
            cv.put("updateProfileKey", updateProfileKey);
            cv.put("updateProfileThumb", updateProfileThumb);
            cv.put("lastUpdateProfileDate", lastUpdateProfileDate);
            cv.put("lastSyncMessageDate", lastSyncMessageDate);
            cv.put("syncContactsDate", syncContactsDate);
            cv.put("themeId", themeId);
            cv.put("chatLayoutId", chatLayoutId);
            cv.put("isNotificationSoundOn", notificationSoundOn);
            cv.put("userType", userType);
            cv.put("isFirstLogin", firstLogin);
            cv.put("isEnabledLogs", enabledLogs ? 1 : 0);
            cv.put("canSendLog", canSendLog ? 1 : 0);
            cv.put("lSPrivacy", lastSeenPrivacy);
            cv.put("chatBgFilename", chatBgFilename);
            final String[] args = new String[1];
            args[0] = Long.toString(rowId);
            context.getContentResolver().update(AuthenticateUserTable.authenticateUserUri, cv, "_id=?", args);
        } catch (final Exception exception) {
            LogUtils.logThrowable(TAG, exception);
        }
    }


    /**
     * Updates every row with this userID, active or not, and leaves a column untouched when its
     * argument is null. If at least one row changed and the cached user has this id, the same
     * values are copied into memory without a second write. Returns true only when some row was
     * updated; errors are logged and give false.
     */
    public static boolean updatePhotoAndDownloadDate(final Context context, final String userId,
                                                     final String filePath, final String photoDownloadDate) {
        try {
            final ContentValues cv = new ContentValues();
            final String[] args = new String[1];
            args[0] = userId;
            if (photoDownloadDate != null) {
                cv.put("profilePhotoDownloadDate", photoDownloadDate);
            }
            if (filePath != null) {
                cv.put("profilePhotoPath", filePath);
            }
            final int updatedRowCount = context.getContentResolver().update(
                    AuthenticateUserTable.authenticateUserUri, cv, "userID= ?", args);
            LogUtils.debug(TAG + ": updateAuthenticateUserPhotoAndDownloadDate :: row id : "
                    + Integer.toString(updatedRowCount));
            if (updatedRowCount > 0) {
                final AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
                if (authenticatedUser.belongsToUser(userId)) {
                    if (photoDownloadDate != null) {
                        authenticatedUser.setProfilePhotoDownloadDateLocal(photoDownloadDate);
                    }
                    if (filePath != null) {
                        authenticatedUser.setProfilePhotoPath(filePath);
                    }
                }
                return true;
            }
        } catch (final Exception exception) {
            LogUtils.logThrowable(TAG, exception);
        }
        return false;
    }

    /**
     * Each non-null argument is set in memory as it is added to the values, before the write. The
     * new values therefore stay in memory even when no row matches. Rows are chosen by the userId
     * argument, not by this object's userId. Returns true when at least one row changed.
     */
    public boolean updateProfile(Context context, String userId, String statusText, String profileName,
                                 String profileEmail) {
        try {
            final ContentValues cv = new ContentValues();
            final String[] args = new String[1];
            args[0] = userId;
            if (statusText != null) {
                cv.put("status", statusText);
                this.status = statusText;
            }
            if (profileName != null) {
                cv.put("name", profileName);
                this.name = profileName;
            }
            if (profileEmail != null) {
                cv.put("email_Id", profileEmail);
                this.email = profileEmail;
            }
            final int updatedRowCount = context.getContentResolver().update(
                    AuthenticateUserTable.authenticateUserUri, cv, "userID= ?", args);
            LogUtils.debug(TAG + ": updateUserProfileStatusInLocalDB :: row id : " + Integer.toString(updatedRowCount));
            if (updatedRowCount > 0) {
                return true;
            }
        } catch (final Exception exception) {
            LogUtils.logThrowable(TAG, exception);
        }
        return false;
    }

    /**
     * Replaces the cached instance with a freshly read one. The object this is called on is not
     * refreshed, so callers need getInstance again to see the new data.
     */
    public void reload() {
        instance = loadActiveUser();
    }

    /**
     * Compares with getUserId, which turns an unset id into "". A null argument therefore never
     * matches, while "" matches a user that has no userId yet.
     */
    public boolean belongsToUser(final String userId) {
        if (getUserId().equals(userId)) {
            return true;
        }
        return false;
    }

    /**
     * Never returns null; an unset or empty id comes back as "".
     */
    public String getUserId() {
        return TextUtils.isEmpty(userId) ? "" : userId;
    }

    public String getPhone() {
        return phone;
    }

    public void setEmail(final String email) {
        final ContentValues cv = new ContentValues();
        final String selection;
        final String[] args;
        // An empty userId, as right after activate, leaves the row's _id as the only key.
        // Otherwise userID selects the row, and the values also rewrite userID with the same id.
        if (TextUtils.isEmpty(userId)) {
            selection = "_id=?";
            args = new String[1];
            args[0] = String.valueOf(rowId);
        } else {
            cv.put("userID", userId);
            selection = "userID=?";
            args = new String[1];
            args[0] = userId;
        }
        cv.put("email_Id", email);
        App.getInstance().getApplicationContext().getContentResolver().update(AuthenticateUserTable.authenticateUserUri, cv, selection, args);
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getWebUrl() {
        return webUrl;
    }

    /**
     * Goes through the shared keyed update. The language is stored, but it is not part of what
     * fromCursor loads.
     */
    public void setCurrentLanguage(final String currentLanguage) {
        final ContentValues cv = new ContentValues();
        final String selection;
        final String[] args;
        if (TextUtils.isEmpty(userId)) {
            selection = "_id=?";
            args = new String[1];
            args[0] = String.valueOf(rowId);
        } else {
            cv.put("userID", userId);
            selection = "userID=?";
            args = new String[1];
            args[0] = userId;
        }
        cv.put("currentLanguage", currentLanguage);
        App.getInstance().getApplicationContext().getContentResolver()
                .update(AuthenticateUserTable.authenticateUserUri, cv, selection, args);
        this.currentLanguage = currentLanguage;
    }

    public String getOrgId() {
        return orgId;
    }

    /**
     * Memory only. saveToDatabase writes orgID, and backfillSettings uses it to pick rows.
     */
    public void setOrgId(final String orgId) {
        this.orgId = orgId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Goes through the shared keyed update, then mirrors the status in memory.
     */
    public void setStatus(final String status) {
        final ContentValues cv = new ContentValues();
        final String selection;
        final String[] args;
        if (TextUtils.isEmpty(userId)) {
            selection = "_id=?";
            args = new String[1];
            args[0] = String.valueOf(rowId);
        } else {
            cv.put("userID", userId);
            selection = "userID=?";
            args = new String[1];
            args[0] = userId;
        }
        cv.put("status", status);
        App.getInstance().getApplicationContext().getContentResolver()
                .update(AuthenticateUserTable.authenticateUserUri, cv, selection, args);
        this.status = status;
    }

    public String getName() {
        return name;
    }

    /**
     * Goes through the shared keyed update; updateProfile can set the name too, together with
     * status and email.
     */
    public void setName(final String name) {
        final ContentValues cv = new ContentValues();
        final String selection;
        final String[] args;
        if (TextUtils.isEmpty(userId)) {
            selection = "_id=?";
            args = new String[1];
            args[0] = String.valueOf(rowId);
        } else {
            cv.put("userID", userId);
            selection = "userID=?";
            args = new String[1];
            args[0] = userId;
        }
        cv.put("name", name);
        App.getInstance().getApplicationContext().getContentResolver()
                .update(AuthenticateUserTable.authenticateUserUri, cv, selection, args);
        this.name = name;
    }

    public String getProfilePhotoUpdateDate() {
        return profilePhotoUpdateDate;
    }

    /**
     * Persists the date; setProfilePhotoUpdateDateLocal changes only the field.
     */
    public void setProfilePhotoUpdateDate(final String profilePhotoUpdateDate) {
        final ContentValues cv = new ContentValues();
        final String selection;
        final String[] args;
        if (TextUtils.isEmpty(userId)) {
            selection = "_id=?";
            args = new String[1];
            args[0] = String.valueOf(rowId);
        } else {
            cv.put("userID", userId);
            selection = "userID=?";
            args = new String[1];
            args[0] = userId;
        }
        cv.put("profilePhotoUpdateDate", profilePhotoUpdateDate);
        App.getInstance().getApplicationContext().getContentResolver()
                .update(AuthenticateUserTable.authenticateUserUri, cv, selection, args);
        this.profilePhotoUpdateDate = profilePhotoUpdateDate;
    }

    public String getProfilePhotoDownloadDate() {
        return profilePhotoDownloadDate;
    }

    /**
     * Memory only; updatePhotoAndDownloadDate calls this after it has already written the path.
     */
    public void setProfilePhotoPath(final String profilePhotoPath) {
        this.profilePhotoPath = profilePhotoPath;
    }

    /**
     * True when contacts were never synced (syncContactsDate below 1, which is what an empty
     * column loads as) or when the group update date is the "-1" that clearSession writes. For
     * example, syncContactsDate 0 gives true; a positive value together with any other group date
     * gives false.
     */
    public boolean isSessionExpired() {
        final PreferenceStore store = new PreferenceStore(App.getInstance().getApplicationContext());
        if (getSyncContactsDate() < 1 || store.getGroupUpdateSinceDate().equalsIgnoreCase("-1")) {
            return true;
        }
        return false;
    }

    public String getProfilePhotoPath() {
        return profilePhotoPath;
    }

    /**
     * Read from the preference store on each call, not from this object; clearSession blanks it.
     */
    public String getAuthToken(final Context context) {
        return new PreferenceStore(context).getUserToken();
    }

    public void setLastUpdateProfileDate(final long lastUpdateProfileDate) {
        this.lastUpdateProfileDate = lastUpdateProfileDate;
    }

    public void setUpdateProfileKey(final String updateProfileKey) {
        this.updateProfileKey = updateProfileKey;
    }

    public void setUpdateProfileThumb(final String updateProfileThumb) {
        this.updateProfileThumb = updateProfileThumb;
    }

    /**
     * Records the current time with the given profile key and thumbnail. It adopts the key as
     * profileKey only when none is set yet, then writes the whole object through saveToDatabase.
     */
    public void saveAuthToken(final String updateProfileKey, final String updateProfileThumb) {
        this.setLastUpdateProfileDate(System.currentTimeMillis());
        this.setUpdateProfileKey(updateProfileKey);
        this.setUpdateProfileThumb(updateProfileThumb);
        if (TextUtils.isEmpty(getProfileKey())) {
            this.setProfileKey(updateProfileKey);
        }
        this.saveToDatabase(App.getInstance().getApplicationContext());
    }

    // return photo unique identifier key
    public String getProfileKey() {
        return profileKey;
    }

    public int getRoleId() {
        return roleId;
    }

    /**
     * Memory only; saveToDatabase carries it to isFirstLogin.
     */
    public void setFirstLogin(final int firstLogin) {
        this.firstLogin = firstLogin;
    }

    // load designation from preference store then return it
    public String loadDesignation() {
        // Overwrites the field with the stored value, so a value set here only in memory would be
        // lost; setDesignation writes both.
        designation = new PreferenceStore(App.getInstance().getApplicationContext()).getAuthUserDesignation();
        return designation;
    }

    // set current user designation to preference store
    public void setDesignation(String designation) {
        this.designation = designation;
        // store value to preference store, in order to load later
        new PreferenceStore(App.getInstance().getApplicationContext()).setAuthUserDesignation(designation);
    }

    /**
     * Returns each contact's subtitle once, in first-seen order, skipping any listed in
     * IntegrationLoader.emptyIds. For example, subtitles "a", "b", "a" with none in emptyIds give
     * ["a", "b"]. A new list is built each call, and it is empty when no contacts are loaded.
     */
    public List<String> getContactIds(){
        contactIds = new ArrayList<>();
        if(contacts != null) {
            for (NotificationRecord notificationRecord : contacts) {
                if(!IntegrationLoader.emptyIds.contains(notificationRecord.getSubtitle()) && !contactIds.contains(notificationRecord.getSubtitle()))
                    contactIds.add(notificationRecord.getSubtitle());
            }
        }
        return contactIds;
    }

    /**
     * On failure the previous list stays in place and the error is only printed.
     */
    public void reloadContacts(){
        try {
            contacts = new IntegrationDao(App.getInstance().getApplicationContext())
                    .getAllForUser(userId);
        } catch(final Exception exception){
            exception.printStackTrace();
        }
    }

    public long getAuthenticationDate() {
        return authenticationDate;
    }

    public long getProfileVerificationDate() {
        return profileVerificationDate;
    }

    /**
     * Stored under profileVarificationDate, the column fromCursor parses it back from.
     */
    public void setProfileVerificationDate(final long profileVerificationDate) {
        final ContentValues cv = new ContentValues();
        final String selection;
        final String[] args;
        if (TextUtils.isEmpty(userId)) {
            selection = "_id=?";
            args = new String[1];
            args[0] = String.valueOf(rowId);
        } else {
            cv.put("userID", userId);
            selection = "userID=?";
            args = new String[1];
            args[0] = userId;
        }
        cv.put("profileVarificationDate", profileVerificationDate);
        App.getInstance().getApplicationContext().getContentResolver()
                .update(AuthenticateUserTable.authenticateUserUri, cv, selection, args);
        this.profileVerificationDate = profileVerificationDate;
    }

    public boolean isTermsAccepted() {
        return termsAccepted;
    }

    /**
     * Stored as "true"/"false" text, the form fromCursor reads back with Boolean.parseBoolean.
     */
    public void setTermsAccepted(final boolean isTermsAccepted) {
        final ContentValues cv = new ContentValues();
        final String selection;
        final String[] args;
        if (TextUtils.isEmpty(userId)) {
            selection = "_id=?";
            args = new String[1];
            args[0] = String.valueOf(rowId);
        } else {
            cv.put("userID", userId);
            selection = "userID=?";
            args = new String[1];
            args[0] = userId;
        }
        cv.put("isTermsAndConditionAccepted", Boolean.toString(isTermsAccepted));
        App.getInstance().getApplicationContext().getContentResolver()
                .update(AuthenticateUserTable.authenticateUserUri, cv, selection, args);
        this.termsAccepted = isTermsAccepted;
    }

    /**
     * Goes through the shared keyed update; fromCursor reads an empty value of this column back as
     * 0.
     */
    public void setAuthenticationDate(final long authenticationDate) {
        final ContentValues cv = new ContentValues();
        final String selection;
        final String[] args;
        if (TextUtils.isEmpty(userId)) {
            selection = "_id=?";
            args = new String[1];
            args[0] = String.valueOf(rowId);
        } else {
            cv.put("userID", userId);
            selection = "userID=?";
            args = new String[1];
            args[0] = userId;
        }
        cv.put("authenticationDate", authenticationDate);
        App.getInstance().getApplicationContext().getContentResolver()
                .update(AuthenticateUserTable.authenticateUserUri, cv, selection, args);
        this.authenticationDate = authenticationDate;
    }

    public long getNotificationCount() {
        return notificationCount;
    }

    /**
     * Persisted, but fromCursor does not read notificationCount, so a reloaded user starts at 0.
     */
    public void setNotificationCount(final long notificationCount) {
        final ContentValues cv = new ContentValues();
        final String selection;
        final String[] args;
        if (TextUtils.isEmpty(userId)) {
            selection = "_id=?";
            args = new String[1];
            args[0] = String.valueOf(rowId);
        } else {
            cv.put("userID", userId);
            selection = "userID=?";
            args = new String[1];
            args[0] = userId;
        }
        cv.put("notificationCount", notificationCount);
        App.getInstance().getApplicationContext().getContentResolver()
                .update(AuthenticateUserTable.authenticateUserUri, cv, selection, args);
        this.notificationCount = notificationCount;
    }

    public long getLastSyncMessageDate() {
        return lastSyncMessageDate;
    }

    public long getSyncContactsDate() {
        return syncContactsDate;
    }

    public long getLoadContactsDate() {
        return loadContactsDate;
    }

    /**
     * Writes one value to both syncContactsDate and lastSyncMessageDate, in the table and in
     * memory. After any positive value, the sync check in isSessionExpired no longer reports
     * expiry.
     */
    public void markSynced(final long lastMessageId) {
        final ContentValues cv = new ContentValues();
        final String selection;
        final String[] args;
        if (TextUtils.isEmpty(userId)) {
            selection = "_id=?";
            args = new String[1];
            args[0] = String.valueOf(rowId);
        } else {
            cv.put("userID", userId);
            selection = "userID=?";
            args = new String[1];
            args[0] = userId;
        }
        cv.put("syncContactsDate", lastMessageId);
        cv.put("lastSyncMessageDate", lastMessageId);
        App.getInstance().getApplicationContext().getContentResolver()
                .update(AuthenticateUserTable.authenticateUserUri, cv, selection, args);
        this.syncContactsDate = lastMessageId;
        this.lastSyncMessageDate = lastMessageId;
    }

    /**
     * Goes through the shared keyed update; saveToDatabase leaves this column out, so this setter
     * is the only place in this class that writes it.
     */
    public void setLoadContactsDate(final long loadContactDate) {
        final ContentValues cv = new ContentValues();
        final String selection;
        final String[] args;
        if (TextUtils.isEmpty(userId)) {
            selection = "_id=?";
            args = new String[1];
            args[0] = String.valueOf(rowId);
        } else {
            cv.put("userID", userId);
            selection = "userID=?";
            args = new String[1];
            args[0] = userId;
        }
        cv.put("loadContactsDate", loadContactDate);
        App.getInstance().getApplicationContext().getContentResolver()
                .update(AuthenticateUserTable.authenticateUserUri, cv, selection, args);
        this.loadContactsDate = loadContactDate;
    }

    /**
     * Persists the sync date; setSyncContactsDateLocal changes only the field.
     */
    public void setSyncContactsDate(final long syncContactDate) {
        final ContentValues cv = new ContentValues();
        final String selection;
        final String[] args;
        if (TextUtils.isEmpty(userId)) {
            selection = "_id=?";
            args = new String[1];
            args[0] = String.valueOf(rowId);
        } else {
            cv.put("userID", userId);
            selection = "userID=?";
            args = new String[1];
            args[0] = userId;
        }
        cv.put("syncContactsDate", syncContactDate);
        App.getInstance().getApplicationContext().getContentResolver()
                .update(AuthenticateUserTable.authenticateUserUri, cv, selection, args);
        this.syncContactsDate = syncContactDate;
    }

    /**
     * Memory only; the table keeps its old value until a persisting setter or saveToDatabase
     * writes syncContactsDate.
     */
    public void setSyncContactsDateLocal(final long syncContactDate) {
        this.syncContactsDate = syncContactDate;
    }

    public void setProfileThumbUrl(final String profileThumbUrl) {
        this.profileThumbUrl = profileThumbUrl;
    }

    public String getProfileThumbUrl() {
        return profileThumbUrl;
    }

    public void setProfileKey(final String profileKey) {
        this.profileKey = profileKey;
    }

    /**
     * Memory only; updatePhotoAndDownloadDate calls it after writing the column.
     */
    public void setProfilePhotoDownloadDateLocal(final String photoDownloadDate) {
        this.profilePhotoDownloadDate = photoDownloadDate;
    }

    /**
     * Memory only, unlike setProfilePhotoUpdateDate, which also writes the table.
     */
    public void setProfilePhotoUpdateDateLocal(final String photoUpdateDate) {
        this.profilePhotoUpdateDate = photoUpdateDate;
    }

    /**
     * Persists the date; markSynced sets it together with syncContactsDate.
     */
    public void setLastSyncMessageDate(final long lastMessageDate) {
        final ContentValues cv = new ContentValues();
        final String selection;
        final String[] args;
        if (TextUtils.isEmpty(userId)) {
            selection = "_id=?";
            args = new String[1];
            args[0] = String.valueOf(rowId);
        } else {
            cv.put("userID", userId);
            selection = "userID=?";
            args = new String[1];
            args[0] = userId;
        }
        cv.put("lastSyncMessageDate", lastMessageDate);
        App.getInstance().getApplicationContext().getContentResolver()
                .update(AuthenticateUserTable.authenticateUserUri, cv, selection, args);
        this.lastSyncMessageDate = lastMessageDate;
    }

    /**
     * Memory only; saveToDatabase and backfillSettings can later carry it to the table.
     */
    public void setLastSyncMessageDateLocal(long lastMessageDate) {
        this.lastSyncMessageDate = lastMessageDate;
    }

    public int getThemeId() {
        return themeId;
    }

    /**
     * Memory only; saveToDatabase and backfillSettings carry themeId to the table.
     */
    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public int getChatLayoutId() {
        return chatLayoutId;
    }

    public void setChatLayoutId(int chatLayoutId) {
        this.chatLayoutId = chatLayoutId;
    }

    /**
     * Any nonzero stored value counts as on.
     */
    public boolean isNotificationSoundOn() {
        return notificationSoundOn != 0;
    }

    public void setNotificationSoundOn(int notificationSoundOn) {
        this.notificationSoundOn = notificationSoundOn;
    }

    public boolean isEnabledLogs() {
        return enabledLogs;
    }

    public void setEnabledLogs(boolean enabledLogs) {
        this.enabledLogs = enabledLogs;
    }

    public boolean isCanSendLog() {
        return canSendLog;
    }

    public void setCanSendLog(boolean canSendLog) {
        this.canSendLog = canSendLog;
    }

    /**
     * Compares the raw role id; isRole50 and isRole20 below test their own ids the same way.
     */
    public boolean isCustomer() {
        return roleId == 100;
    }

    public boolean isRole50() {
        return roleId == 50;
    }

    public boolean isRole20() {
        return roleId == 20;
    }

    /** Keeps my last-seen privacy (1 shown, 2 hidden) here and in my stored row. */
    public void setLastSeenPrivacy(Context context, int lastSeenPrivacy) {
        // Unlike the shared setters, the row is always chosen by userID and never by rowId, and
        // memory changes before the write.
        this.lastSeenPrivacy = lastSeenPrivacy;
        final ContentValues cv = new ContentValues();
        cv.put("lSPrivacy", lastSeenPrivacy);
        context.getContentResolver().update(AuthenticateUserTable.authenticateUserUri, cv, "userID= ?", new String[]{userId});
    }

    public boolean isLastSeenVisible() {
        // Only 1 counts as visible; parseFromServer defaults the value to 1 when the payload omits
        // it.
        return lastSeenPrivacy == 1;
    }

    /**
     * Update role id to database
     * Notify receivers to reload component
     *
     * @param userId    user id need to update
     * @param role_type role id
     */
    public void updateRole(final Context context, final String userId, final int role_type) {
        try {
            if (TextUtils.isEmpty(userId)) {
                return;
            }
            // Updates meant for another user are ignored, so the cached role always stays that of
            // the signed-in account.
            if (!belongsToUser(userId)) {
                return;
            }
            final ContentValues cv = new ContentValues();
            cv.put("roleId", role_type);
            // This local holds the number of updated rows and hides the rowId field inside this
            // method.
            int rowId = context.getContentResolver().update(
                    AuthenticateUserTable.authenticateUserUri,
                    cv, "userID =?", new String[]{userId});
            // notify receiver to process new role if update success
            if (rowId > 0) {
                // Memory changes only after the table has, and then the broadcast tells receivers
                // to reload. FeatureGate is not called here; it gets the new role on the next
                // getInstance call.
                roleId = role_type;
                context.sendBroadcast(new Intent("${applicationId}.USER_ROLE_CHANGE_RECEIVER"));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public String getChatBgFilename() {
        return chatBgFilename;
    }

    /**
     * Goes through the shared keyed update; backfillSettings also copies this value after a row
     * replace.
     */
    public void setChatBgFilename(String chatBgFilename) {
        final ContentValues cv = new ContentValues();
        final String selection;
        final String[] args;
        if (TextUtils.isEmpty(userId)) {
            selection = "_id=?";
            args = new String[1];
            args[0] = String.valueOf(rowId);
        } else {
            cv.put("userID", userId);
            selection = "userID=?";
            args = new String[1];
            args[0] = userId;
        }
        cv.put("chatBgFilename", chatBgFilename);
        final Context context = App.getInstance().getApplicationContext();
        context.getContentResolver().update(AuthenticateUserTable.authenticateUserUri, cv,
                selection, args);
        this.chatBgFilename = chatBgFilename;
    }

    // re-applies the current user's local settings after the AuthenticateUser row is replaced
    public void backfillSettings(final String query, final SQLiteDatabase database) {
        // Acts only when the executed statement starts with the INSERT OR REPLACE prefix for
        // AuthenticateUser; any other statement, or null, is ignored. The values come from the
        // static instance, not this object, and go to rows matching its userID and orgID. Four
        // integer settings are written into the SQL text and the rest are bind arguments.
        // profileThumbURL is taken from a fresh query of the active row. Errors are only printed.
        try {
            if (query != null) {
                // instance will contain the info we want to backfill with
                if (query.startsWith("INSERT OR REPLACE INTO AuthenticateUser")) {
                    database.execSQL("UPDATE AuthenticateUser SET "
                            + " themeId = " + instance.themeId
                            + ", chatLayoutId = " + instance.chatLayoutId
                            + ", isNotificationSoundOn = " + instance.notificationSoundOn
                            + ", isFirstLogin = " + instance.firstLogin
                            + ", isEnabledLogs = ?"
                            + ", canSendLog = ?"
                            + ", syncContactsDate = ?"
                            + ", lastSyncMessageDate = ?"
                            + ", chatBgFilename = ?"
                            + ", profileThumbURL = ?"
                            + " WHERE userID = ? AND orgID = ?",
                            new Object[]{
                                    instance.enabledLogs ? 1 : 0,
                                    instance.canSendLog ? 1 : 0,
                                    String.valueOf(instance.getSyncContactsDate()),
                                    String.valueOf(instance.lastSyncMessageDate),
                                    String.valueOf(instance.chatBgFilename),
                                    String.valueOf(loadActiveUser().getProfileThumbUrl()),
                                    String.valueOf(instance.userId),
                                    String.valueOf(instance.orgId)
                            });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
