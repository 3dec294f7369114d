/*
 * Sends the user's notification settings over the socket as "updateNotifications". fire needs a
 * listener, builds the params on the calling thread, and then posts sendEvent onto
 * ChatManager.syncQueue, so the send runs on that queue. buildSettingsJson starts from the auth
 * object and nests a notificationSettings object built from the Profile getters. buildParams falls
 * back to the superclass params if that throws.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.model.ApiError;
import com.synomex.model.Profile;
import com.synomex.service.ChatManager;
import com.synomex.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class UpdateNotificationSettingsRequest extends SocketEventRequest
{
    /**
     * buildSettingsJson uses this context for the auth object.
     */
    Context localContext;

    private Profile notificationSettings;

    public UpdateNotificationSettingsRequest(Context context, Profile notificationSettings) {
        super(context);
        this.notificationSettings = notificationSettings;
        this.localContext = context;
    }

    @Override
    protected JSONObject buildParams() {
        try {
            return buildSettingsJson();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when buildSettingsJson throws, whether a JSONException or another exception such
        // as a null Profile.
        return super.buildParams();
    }

    @Override
    protected String getEventName() {
        return "updateNotifications";
    }

    @Override
    public void fire() {
        // With no listener the error is only logged, and nothing is posted or sent.
        if (getListener() == null) {
            ApiError error = new ApiError(-1, "Web socket should not be null");
            LogUtils.error(getClass().getSimpleName() + " = " + error.toString());
            return;
        }
        try {
            // Params are built before posting, so the queued runnable only sends the object
            // already built.
            final JSONObject params = buildParams();
            ChatManager.syncQueue.post(new Runnable() {
                @Override
                public void run() {
                    sendEvent(getEventName(), params, UpdateNotificationSettingsRequest.this);
                }
            });
        } catch (Exception e) {
            LogUtils.logThrowable(UpdateNotificationSettingsRequest.class.getSimpleName(), e);
            // A failure while building or posting is reported through onError as code -1.
            onError(new ApiError(-1, e.getMessage()).toJson());
            KinsisLogger.logDebug("UpdateNotificationSettingsClientEvent :: fire : Exception = " + e.getMessage());
        }

    }

    protected JSONObject buildSettingsJson() throws JSONException {
        JSONObject jsonData = buildAuthObject(localContext);

        jsonData.put("action", "updateNotifications");
        JSONObject notificationsSetting = new JSONObject();
        // Each channel (desktop, push, email) has an on/off flag and a settings object whose
        // "single" and "groups" keys take two Profile arrays.
        notificationsSetting.put("notifications", notificationSettings.isEnabled());
        notificationsSetting.put("snooze", notificationSettings.getCount());

        notificationsSetting.put("desktop", notificationSettings.isFlagged());
        JSONObject desktopSettings = new JSONObject();
        JSONArray emailsArray = notificationSettings.getEmailsArray();
        JSONArray phoneArray = notificationSettings.getPhonesArray();
        desktopSettings.put("single", emailsArray);
        desktopSettings.put("groups", phoneArray);
        notificationsSetting.put("desktopSettings", desktopSettings);

        notificationsSetting.put("push", notificationSettings.isVisible());
        JSONObject pushSettings = new JSONObject();
        JSONArray addressesArray = notificationSettings.getAddressesArray();
        JSONArray linksArray = notificationSettings.getLinksArray();
        pushSettings.put("single", addressesArray);
        pushSettings.put("groups", linksArray);
        notificationsSetting.put("pushSettings", pushSettings);

        notificationsSetting.put("email", notificationSettings.isLocked());
        JSONObject emailSettings = new JSONObject();
        JSONArray notesArray = notificationSettings.getNotesArray();
        JSONArray tagsArray = notificationSettings.getTagsArray();
        emailSettings.put("single", notesArray);
        emailSettings.put("groups", tagsArray);
        notificationsSetting.put("emailSettings", emailSettings);

        // The digest and reply flags are each paired with a numeric value taken from getPriority
        // and getLevel.
        notificationsSetting.put("emailDigest", notificationSettings.isPinned());
        notificationsSetting.put("digestInterval", notificationSettings.getPriority());
        notificationsSetting.put("emailReply", notificationSettings.isArchived());
        notificationsSetting.put("replyTime", notificationSettings.getLevel());


        jsonData.put("notificationSettings", notificationsSetting);

        return jsonData;
    }

}
