/*
 * A user or organization profile kept in memory and written through Organization. loadCurrent
 * looks up the profile for the authenticated user's org id, stores it in the shared static
 * currentProfile, and falls back to an empty profile when none is found. state marks whether the
 * profile is stored: -1 from the no-argument constructor means unsaved, and sync replaces it with
 * insert's result. Equality and hashing depend only on email.
 */
package com.synomex.model.integration;

import android.content.Context;
import android.graphics.Bitmap;

import com.synomex.integration.Organization;
import com.synomex.model.AuthenticatedUser;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import java.util.Date;

import org.json.JSONObject;

public class UserProfile {
    private String userId;
    private String role;
    private String email;
    private String firstName;
    private String displayName;
    private String locale;
    private String avatarUrl;
    private int state;
    private Bitmap avatar;
    private Date lastSeen;
    private boolean loggedIn;
    /**
     * The server JSON of the organization this profile stands for, when it came with a sync.
     */
    private JSONObject data;
    /**
     * Package-private and static, so shared process-wide; every loadCurrent call overwrites it,
     * with no synchronization.
     */
    static UserProfile currentProfile;

    /**
     * state -1 makes sync insert rather than update.
     */
    public UserProfile() {
        this.state = -1;
    }

    /**
     * The argument becomes state as given; any value other than -1 makes sync update.
     */
    public UserProfile(int loadedFromDatabase) {
        this.state = loadedFromDatabase;
    }

    /**
     * Never returns null. When no stored profile matches the org id, the fallback is a fresh
     * profile with state -1 and every field null.
     */
    public static UserProfile loadCurrent(Context context) {
        String orgId = AuthenticatedUser.getInstance().getOrgId();

        currentProfile = new Organization(context).findByOrgId(orgId);

        if (currentProfile == null)
            currentProfile = new UserProfile();

        return currentProfile;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getEmail() {
        return email;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Profiles without an email are never written. Otherwise the profile is inserted when unsaved
     * and updated in all other cases. The Organization is built outside the try, so errors from its
     * constructor are not caught.
     */
    public void sync(Context context) {
        Organization org = new Organization(context, this);

        try {
            if (AppUtils.isEmpty(getEmail())) {
                return;
            } else if (state == -1) {
                state = org.insert();
            } else if (isLoggedIn()) {
                org.update();
            } else {
                org.update();
            }
        } catch (Exception e) {
            LogUtils.logThrowable(UserProfile.class.getSimpleName(), e);
        }
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public boolean equals(Object obj) {
        // A profile with a null email equals only itself, and the exact class must match, so a
        // subclass instance never equals a UserProfile. Comparison is case-sensitive: "a@x" equals
        // "a@x", but "A@x" does not.
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (obj.getClass() != getClass()) {
            return false;
        } else if (this.email == null) {
            return false;
        }

        final UserProfile other = (UserProfile) obj;

        if (other.email == null) {
            return false;
        }

        return this.email.equals(other.email);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: profiles with equal emails hash alike, and a null email hashes
        // to 0.
        return email == null ? 0 : email.hashCode();
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setSessionKey(String sessionKey) {
        // Writes the userId field, which getUserId returns; no setter here is named after userId
        // itself.
        this.userId = sessionKey;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String getUserId() {
        return userId;
    }

    public String getRole() {
        return role;
    }

    @Override
    public String toString() {
        // Returns displayName, which may be null.
        return displayName;
    }
}
