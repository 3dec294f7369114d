package com.synomex.settings;

import com.synomex.model.MapLocationModel;

/**
 * Mutable holder for user, device and toggle state, with no validation: each setter stores exactly
 * what it is given, and each getter returns it unchanged.
 */
public class AppSettings {
    /**
     * These Strings stay null until their setters run, so callers must handle null rather than
     * expect an empty string.
     */
    private String userName, phone,
            city, country, zip,
            street, token, deviceId, photoUrl;
    /**
     * Every flag starts false: the unassigned ones take Java's default, and the last four say so
     * explicitly, so a fresh instance has all toggles off.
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
    /**
     * Null until setProfile is called.
     */
    private MapLocationModel profile;
    /**
     * Kept apart from token; the two are stored and returned separately, and neither setter
     * touches the other.
     */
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
}
