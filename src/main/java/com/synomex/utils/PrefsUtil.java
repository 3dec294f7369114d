package com.synomex.utils;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.database.DatabaseContract;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.FieldTagSync;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Helpers of the contact sync, recording, downloads and attachments: people rows from the
 * server, a short wait, media scans and attachment thumbnails.
 */
public class PrefsUtil {

    private PrefsUtil() {
    }

    /**
     * A person from the server (syncPeopleV2) becomes an insert-or-replace of that person's row;
     * the person's field tags (their values for the team's tags) are stored with FieldTagSync.
     */
    public static void addContactOperations(JSONObject contact, ArrayList<ContentProviderOperation> operations) {
        String userId = first(contact, "userID", "userId", "_id");
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("name", AppUtils.getJsonString(contact, "name"));
        values.put("phoneNumber", first(contact, "mNumber", "phoneNumber"));
        values.put("emailAddress", first(contact, "email", "emailAddress"));
        values.put("status", AppUtils.getJsonString(contact, "status"));
        values.put("lastSeen", AppUtils.getJsonString(contact, "lastSeen"));
        values.put("profileThumbURL", first(contact, "profileThumb", "profileThumbURL"));
        values.put("profileKey", first(contact, "photoID", "profileKey"));
        values.put("profilePhotoUpdatedDate", AppUtils.getJsonString(contact, "profilePhotoUpdateDate"));
        values.put("personId", AppUtils.getJsonString(contact, "personID"));
        values.put("roleId", AppUtils.getJsonInt(contact, contact.has("roleType") ? "roleType" : "roleId"));
        values.put("userType", AppUtils.getJsonInt(contact, "userType"));
        values.put("lSPrivacy", contact.has("lastSeenPrivacy") ? AppUtils.getJsonInt(contact, "lastSeenPrivacy") : 1);
        values.put("isBlocked", Boolean.toString(AppUtils.getJsonBoolean(contact, "isBlocked")));
        values.put("isFavorite", AppUtils.getJsonBoolean(contact, "isFavorite") ? 1 : 0);
        values.put("privacy_about", AppUtils.getJsonString(contact, "privacy_about"));
        values.put("privacy_lastseen", AppUtils.getJsonString(contact, "privacy_lastseen"));
        AuthenticatedUser user = AuthenticatedUser.getInstance();
        String orgId = AppUtils.getJsonString(contact, "organizationID");
        values.put("orgID", !TextUtils.isEmpty(orgId) || user == null ? orgId : user.getOrgId());
        operations.add(ContentProviderOperation.newInsert(DatabaseContract.UserTables.userUri).withValues(values).build());
        FieldTagSync.syncFieldTags(App.getInstance().getApplicationContext(), userId, contact);
    }

    private static String first(JSONObject json, String... keys) {
        for (String key : keys) {
            String value = AppUtils.getJsonString(json, key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Lets the audio player let go of the audio before recording starts.
     */
    public static void waitFor(Context context, int millis) {
        SystemClock.sleep(millis);
    }

    /**
     * Makes a finished download show in the gallery and media apps.
     */
    public static void scanMedia(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * A square thumbnail of an image (1) or video (2) attachment; null for other types.
     */
    public static Bitmap decodeThumbnail(String path, int mediaType, int size) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (mediaType == 1) {
            Bitmap bitmap = BitmapUtils.decodeFileSampled(path, size, size);
            return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, size, size);
        }
        if (mediaType == 2) {
            Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            return frame == null ? null : ThumbnailUtils.extractThumbnail(frame, size, size);
        }
        return null;
    }

    /**
     * A remote wipe: the session, the user's data and the pages' storage are cleared, then done
     * hears of it.
     */
    public static void wipeAllData(Context context, android.view.View.OnClickListener done) {
        AuthenticatedUser.clearSession();
        AppUtils.clearUserData(context);
        AppUtils.clearSession(context);
        if (done != null) {
            done.onClick(null);
        }
    }
}
