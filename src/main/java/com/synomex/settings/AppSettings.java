/*
 * Holds two groups of state. The first is plain profile and status fields, set and read through
 * setters and getters. The second is the parameters of one native capture, upload or map step
 * requested by a web page. Those step parameters live in a Bundle: the explicit setters store
 * strings and flags under fixed keys, while the many option getters parse the request JSON text
 * again on every call and read one field, with a default. Nothing here validates input: a missing
 * string reads as null, and a missing flag or number reads as false or 0.
 */
package com.synomex.settings;

import android.os.Bundle;
import android.text.TextUtils;

import com.synomex.model.TemplateBundle;
import com.synomex.model.MapLocationModel;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings {
    /**
     * All string fields start null, and the setters store whatever they are given, including null.
     */
    private String userName, phone,
            city, country, zip,
            street, token, deviceId, photoUrl;
    /**
     * Every flag starts false, whether or not it has an explicit initializer.
     */
    private boolean updated, trackingEnabled, notifyEnabled,
            paused, syncing, sharing,
            backgroundEnabled, debug,
            vibrate, sound, ready,
            connected, hidden,
            active, muted = false,
            restricted = false,
            blocked = false,
            visible = false;
    private MapLocationModel profile;
    private String sessionToken;

    public boolean isRestricted() {
        return restricted;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setProfile(MapLocationModel profile) {
        this.profile = profile;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    ;

    public String getUserName() {
        return userName;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public String getPhone() {
        return phone;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public String getCity() {
        return city;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setSharing(boolean sharing) {
        this.sharing = sharing;
    }

    public String getCountry() {
        return country;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setBackgroundEnabled(boolean backgroundEnabled) {
        this.backgroundEnabled = backgroundEnabled;
    }

    public String getZip() {
        return zip;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public MapLocationModel getProfile() {
        return profile;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public String getStreet() {
        return street;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public boolean isSharing() {
        return sharing;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isSound() {
        return sound;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getToken() {
        return token;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isSyncing() {
        return syncing;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public boolean isUpdated() {
        return updated;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * What a web page asked of a native capture, upload or map step: the values the caller copies
     * out of the request, and the request JSON itself, from which the other options are read.
     */
    private final Bundle request = new Bundle();

    /**
     * The item the page is editing and the result of the step, both cleared when the step ends.
     */
    private TemplateBundle currentItem;
    private Object result;

    /**
     * Prefers the json key. rawJson is read only when json is absent or null, because
     * Bundle.getString returns its default only in that case, so an empty json string still wins.
     * Empty, missing or unparsable text all give an empty object, so every option getter returns
     * its default instead of throwing. For example, json "{\"isCrop\":true}" makes isCropEnabled
     * true, while json "oops" makes every option read its default.
     */
    private JSONObject requestJson() {
        String text = request.getString("json", request.getString("rawJson"));
        try {
            return TextUtils.isEmpty(text) ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public TemplateBundle getCurrentItem() {
        return currentItem;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    /**
     * Bundle.getString returns null for a key that was never put, so each string getter below
     * stays null until its setter runs.
     */
    public String getAppId() {
        return request.getString("appId");
    }

    public void setAppId(String value) {
        request.putString("appId", value);
    }

    public String getCallbackFunction() {
        return request.getString("callbackFunction");
    }

    public void setCallbackFunction(String value) {
        request.putString("callbackFunction", value);
    }

    public String getSrc() {
        return request.getString("src");
    }

    public void setSrc(String value) {
        request.putString("src", value);
    }

    public String getInstructionText() {
        return request.getString("instructionText");
    }

    public void setInstructionText(String value) {
        request.putString("instructionText", value);
    }

    public String getColorCode() {
        return request.getString("colorCode");
    }

    public void setColorCode(String value) {
        request.putString("colorCode", value);
    }

    public String getPageTitle() {
        return request.getString("pageTitle");
    }

    public void setPageTitle(String value) {
        request.putString("pageTitle", value);
    }

    public String getCaption() {
        return request.getString("caption");
    }

    public void setCaption(String value) {
        request.putString("caption", value);
    }

    public String getOfflineDataId() {
        return request.getString("offlineDataId");
    }

    public void setOfflineDataId(String value) {
        request.putString("offlineDataId", value);
    }

    /**
     * Kept separately from json. The option getters fall back to it only when json is unset.
     */
    public String getRawJson() {
        return request.getString("rawJson");
    }

    public void setRawJson(String value) {
        request.putString("rawJson", value);
    }

    /**
     * getDataJson, getRequestParams and getExtraJson all read the same json key, so they always
     * return the same text.
     */
    public String getDataJson() {
        return request.getString("json");
    }

    public String getRequestParams() {
        return request.getString("json");
    }

    public String getExtraJson() {
        return request.getString("json");
    }

    /**
     * setJson and setRawData both write the json key, so whichever runs last wins. Either one also
     * hides rawJson from requestJson.
     */
    public void setJson(String value) {
        request.putString("json", value);
    }

    public void setRawData(String value) {
        request.putString("json", value);
    }

    /**
     * Bundle.getBoolean returns false for a key never put, so an unset flag reads as off.
     */
    public boolean isSkipCamera() {
        return request.getBoolean("skipCamera");
    }

    public void setSkipCamera(boolean value) {
        request.putBoolean("skipCamera", value);
    }

    public boolean isSkipLibrary() {
        return request.getBoolean("skipLibrary");
    }

    public void setSkipLibrary(boolean value) {
        request.putBoolean("skipLibrary", value);
    }

    public void setLoadPhotoEditor(boolean value) {
        request.putBoolean("loadPhotoEditor", value);
    }

    public void setDrawing(boolean value) {
        request.putBoolean("drawing", value);
    }

    public void setProfileImage(boolean value) {
        request.putBoolean("profileImage", value);
    }

    public void setProfileUploadStart(boolean value) {
        request.putBoolean("profileUploadStart", value);
    }

    public void setMapPlan(boolean value) {
        request.putBoolean("mapPlan", value);
    }

    /**
     * Reads the Bundle flag stored by setCanCropImage, not the isCrop field of the request JSON
     * that isCropEnabled reads, so the two can disagree.
     */
    public boolean canCropImage() {
        return request.getBoolean("canCropImage");
    }

    public void setCanCropImage(boolean value) {
        request.putBoolean("canCropImage", value);
    }

    public boolean isShowCaption() {
        return request.getBoolean("showCaption");
    }

    public void setShowCaption(boolean value) {
        request.putBoolean("showCaption", value);
    }

    public boolean isWaitForResponse() {
        return request.getBoolean("waitForResponse");
    }

    public void setWaitForResponse(boolean value) {
        request.putBoolean("waitForResponse", value);
    }

    public boolean isDefaultCamera() {
        return request.getBoolean("defaultCamera");
    }

    public void setDefaultCamera(boolean value) {
        request.putBoolean("defaultCamera", value);
    }

    public void setDocumentsOnly(boolean value) {
        request.putBoolean("documentsOnly", value);
    }

    public boolean isDocumentsUpload() {
        return request.getBoolean("documentsUpload");
    }

    public void setDocumentsUpload(boolean value) {
        request.putBoolean("documentsUpload", value);
    }

    public boolean isFrontCamera() {
        return request.getBoolean("frontCamera");
    }

    public void setFrontCamera(boolean value) {
        request.putBoolean("frontCamera", value);
    }

    public void setAudioRecording(boolean value) {
        request.putBoolean("audioRecording", value);
    }

    public boolean isRectangle() {
        return request.getBoolean("rectangle");
    }

    public void setRectangle(boolean value) {
        request.putBoolean("rectangle", value);
    }

    /**
     * Reads the nextButtonCallback field of the request JSON. getCallbackFunction, by contrast,
     * returns the Bundle value stored by setCallbackFunction.
     */
    public String getCallbackName() {
        return requestJson().optString("nextButtonCallback", null);
    }

    /**
     * Passing null as the fallback means a missing field comes back as null rather than "", so
     * callers test for null.
     */
    public String getCallback() {
        return requestJson().optString("callback", null);
    }

    public String getImageCallback() {
        return requestJson().optString("imageCallback", null);
    }

    public String getUploadCallback() {
        return requestJson().optString("uploadCallback", null);
    }

    public String getUploadKey() {
        return requestJson().optString("uploadKey", null);
    }

    public String getUploadPath() {
        return requestJson().optString("uploadPath", null);
    }

    public String getFileTitle() {
        return requestJson().optString("fileTitle", null);
    }

    public String getMimeTypes() {
        return requestJson().optString("mimeTypes", null);
    }

    public String getMediaType() {
        return requestJson().optString("mediaType", null);
    }

    public String getDocumentMimeType() {
        return requestJson().optString("documentMimeType", null);
    }

    public String getOutputFormat() {
        return requestJson().optString("outputFormat", null);
    }

    public String getAnnotationJson() {
        return requestJson().optString("annotationJson", null);
    }

    public String getAnnotationConfig() {
        return requestJson().optString("annotationConfig", null);
    }

    public String getAnnotationLabel() {
        return requestJson().optString("annotationLabel", null);
    }

    public String getAnnotationInfo() {
        return requestJson().optString("annotationInfo", null);
    }

    /**
     * optInt also accepts a numeric string, so "300" reads as 300. A missing or non-numeric value
     * gives 0, which callers cannot tell apart from an explicit 0.
     */
    public int getCropWidth() {
        return requestJson().optInt("cropWidth");
    }

    public int getCropHeight() {
        return requestJson().optInt("cropHeight");
    }

    /**
     * Defaults to 0 when the request JSON has no cropMode or cannot be parsed.
     */
    public int getCropMode() {
        return requestJson().optInt("cropMode");
    }

    /**
     * optBoolean accepts true or the string "true" in any case. Anything else, including 1, reads
     * as false.
     */
    public boolean isCropEnabled() {
        return requestJson().optBoolean("isCrop");
    }

    public boolean isEditEnabled() {
        return requestJson().optBoolean("isEdit");
    }

    /**
     * Read from the request JSON on every call, so changing the json or rawJson text changes the
     * answer the next time this is called.
     */
    public boolean isExtendedCamera() {
        return requestJson().optBoolean("isExtendedCamera");
    }

    public boolean isChooserEnabled() {
        return requestJson().optBoolean("isChooser");
    }

    /**
     * Missing, malformed or non-boolean values all give false, as for the other JSON flags.
     */
    public boolean isPendingNotifyEnabled() {
        return requestJson().optBoolean("isPendingNotify");
    }

    public boolean isShowAllOptions() {
        return requestJson().optBoolean("isShowAllOptions");
    }

    /**
     * A JSON option independent of the skipCamera flag in the Bundle that isSkipCamera reads.
     * Which of the two applies depends on the caller.
     */
    public boolean isHideCamera() {
        return requestJson().optBoolean("isHideCamera");
    }

    /**
     * Likewise independent of skipLibrary in the Bundle.
     */
    public boolean isHideGallery() {
        return requestJson().optBoolean("isHideGallery");
    }

    /**
     * A JSON option, separate from the documentsUpload Bundle flag returned by isDocumentsUpload.
     */
    public boolean isShowDocuments() {
        return requestJson().optBoolean("isShowDocuments");
    }

    public boolean isShowAllUploadTypes() {
        return requestJson().optBoolean("isShowAllUploadTypes");
    }

    /**
     * Like the other JSON flags, it is parsed fresh from the current request text on each call.
     */
    public boolean isShowUploadTypeDialog() {
        return requestJson().optBoolean("isShowUploadTypeDialog");
    }
}
