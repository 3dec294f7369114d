/*
 * Keeps the current user's notification Profile in a static field shared by all callers, loading
 * it for the signed-in user and organization or building and syncing a default when none is found.
 * A single instance, created on the first getInstance call, holds the Context given then. Until
 * refreshSettings or setNotificationSettings runs, getNotificationSettings returns null.
 */
package com.synomex.model;

import android.content.Context;

import com.synomex.integration.NotificationFactory;
import com.synomex.utils.LogUtils;

import org.json.JSONArray;

public class NotificationHelper {
    /**
     * Static and public, so a value written through any instance or from outside the class is seen
     * by every reader.
     */
    public static Profile notificationSettings = null;
    private static NotificationHelper instance = null;
    private final static String TAG = "x";
    private Context context = null;

    private NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Later calls ignore their context argument and reuse the instance built with the first one.
     */
    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            LogUtils.info(TAG + " : notificationManager object created");
            instance = new NotificationHelper(context);
        }

        return instance;
    }

    /**
     * Builds a default Profile with the user id as title and the org id as summary, sets every
     * JSON list field to the empty array string "[]" and the rest to fixed flags and numbers, then
     * passes it to sync with the stored context.
     */
    private void buildSettings(String userId, String orgId) {
        JSONArray defArray = new JSONArray();

        notificationSettings = new Profile();
        notificationSettings.setTitle(userId);
        notificationSettings.setSummary(orgId);
        notificationSettings.setCount(1);
        notificationSettings.setEnabled(true);
        notificationSettings.setFlagged(false);
        notificationSettings.setEmailsJson(defArray.toString());
        notificationSettings.setPhonesJson(defArray.toString());
        notificationSettings.setVisible(false);
        notificationSettings.setAddressesJson(defArray.toString());
        notificationSettings.setLinksJson(defArray.toString());
        notificationSettings.setLocked(true);
        notificationSettings.setNotesJson(defArray.toString());
        notificationSettings.setTagsJson(defArray.toString());
        notificationSettings.setPinned(true);
        notificationSettings.setPriority(1);
        notificationSettings.setArchived(true);
        notificationSettings.setLevel(5);
        notificationSettings.sync(context);
    }

    /**
     * Does nothing unless a user with both a user id and an org id is present. Otherwise it
     * replaces the shared settings with the stored profile and falls back to buildSettings only
     * when the lookup returns null.
     */
    public void refreshSettings() {
        AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
        if (authenticatedUser == null) {
            return;
        }

        if (authenticatedUser.getUserId() == null) {
            return;
        }

        if (authenticatedUser.getOrgId() == null) {
            return;
        }

        notificationSettings = NotificationFactory.findByUserAndOrg(context, authenticatedUser.getUserId(), authenticatedUser.getOrgId());
        if (notificationSettings == null) {
            buildSettings(authenticatedUser.getUserId(), authenticatedUser.getOrgId());
        }
    }

    public void setNotificationSettings(Profile notificationSettings) {
        NotificationHelper.notificationSettings = notificationSettings;
    }

    public Profile getNotificationSettings() {

        return notificationSettings;
    }


}
