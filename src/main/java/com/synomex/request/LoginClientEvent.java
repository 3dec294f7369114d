/*
 * Sends a "loginV2" socket event and turns its reply into saved session state and one listener
 * callback. fire builds the auth object with the email, the domain and either the password or the
 * auth key, as settings choose, then posts the send onto ChatManager.syncQueue with this object as
 * the response callback. ChatManager then calls onSuccess or onError. Success saves the
 * organization, user and login data before the listener is told. Both paths reach the listener
 * through a Handler on looper when one is set, otherwise on the calling thread. setDomain, and
 * setAuthKey when auth keys are enabled, belong before fire.
 */
package com.synomex.request;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alphabiov3.R;
import com.synomex.integration.Organization;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.RecentChat;
import com.synomex.prefs.PreferenceStore;
import com.synomex.service.ChatManager;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;

import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class LoginClientEvent extends ClientEvent implements ChatManager.ResponseCallback {
    private String authKey;
    private Context context;
    private String domain;
    private String password;
    private String email;
    /**
     * Email must be non-empty and context non-null, or IllegalArgumentException is thrown;
     * password is stored unchecked and sent only when auth keys are disabled.
     */
    public LoginClientEvent(Context context, String email, String password) throws Exception {
        super.init();
        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }
        if (AppUtils.isEmpty(email)){
            throw new IllegalArgumentException("Invalid email Id");
        }
        this.context        = context;
        this.email       = email;
        this.password     = password;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;

    }
    @Override
    public void onError(Object data) {
        handleLoginError((JSONObject)data);

    }

    @Override
    public void onSuccess(Object data) {
        handleLoginSuccess((JSONObject)data);

    }

    public void setDomain(String domain) {
        this.domain = domain;

    }

    /**
     * All state is saved before the listener is told. Any exception before the listener is handed
     * the response, including a missing "user" or "organization" object, becomes the generic
     * unable-to-login error.
     */
    public void handleLoginSuccess(final JSONObject response) {
        boolean delivered = false;
        try {
            PreferenceStore preferences = new PreferenceStore(context);
            JSONObject user = response.getJSONObject("user");
            // serverDate is parsed to epoch millis and passed to saveUser as the user's timestamp.
            long timeStamp               = AppUtils.parseDateToMillis((String) AppUtils.getJsonValue(response, "serverDate"));
            JSONObject orgObj            = user.getJSONObject("organization");
            final Organization organization = new Organization(context,orgObj);
            organization.getProfile().sync(context);
            AppUtils.saveOrganization(context, organization.getProfile());
            boolean contactsChanged      =  false;
            String newUserId             = (String) AppUtils.getJsonValue(user, "userId");
            // A different user logs in over an existing session
            if (!TextUtils.isEmpty(preferences.getUserId()) && !ChatUtils.isCurrentUser(newUserId)) {
                // The flag delays RecentChat.refreshAll until after the listener has been handed
                // the response.
                contactsChanged = true;
                AuthenticatedUser.refreshContacts();
            }
            AppUtils.saveUser(user, organization.getProfile().getEmail(), timeStamp);
            AppUtils.saveLoginData(response);
            AuthenticatedUser.getInstance().setFirstLogin(0);
            AuthenticatedUser.getInstance().saveToDatabase(context);
            // These checks run after the data is already saved, so a reply without an organization
            // email, user id, non-zero role id or stored token is still persisted but reported as
            // the unable-to-login error.
            if (AppUtils.isEmpty(organization.getProfile().getEmail())
                    || AppUtils.isEmpty(AuthenticatedUser.getInstance().getUserId())
                    || AuthenticatedUser.getInstance().getRoleId() == 0
                    ||AppUtils.isEmpty(preferences.getUserToken())) {
                handleLoginError(new ApiError(-1, context.getResources().getString(R.string.unable_to_login)).toJson());
                return;
            }
            // Set before delivery so that an exception from the listener call or refreshAll is
            // only logged and does not produce a second, error response.
            delivered = true;
            if (this.looper != null) {
                new Handler(this.looper).post(new Runnable() {
                    @Override
                    public void run() {
                        LoginClientEvent.this.listener.onResponse(null, response, LoginClientEvent.this);
                    }
                });
            } else {
                this.listener.onResponse(null, response, this);
            }
            if (contactsChanged) {
                RecentChat.refreshAll();
            }
        } catch (Exception e) {
            if (!delivered) {
                handleLoginError(new ApiError(-1, context.getResources().getString(R.string.unable_to_login)).toJson());
            }
            KinsisLogger.logDebug("LoginClientEvent :: onSuccess : Exception =" + e.getMessage());
        }
    }

    public void handleLoginError(final JSONObject data) {
        if (data != null) {
            KinsisLogger.logInfo("LoginClientEvent :: onError : " + data.toString());
        }
        // data may be null; logging is then skipped and the null goes to ApiError.parse.
        final ApiError error = ApiError.parse(data);
        if (this.looper != null) {
            new Handler(this.looper).post(new Runnable() {
                @Override
                public void run() {
                    LoginClientEvent.this.listener.onResponse(error, null, LoginClientEvent.this);
                }
            });
        } else {
            this.listener.onResponse(error, null, this);
        }
    }

    @Override
    public void fire() {

        // With no listener nothing is sent and no callback happens; the error is only logged.
        if (listener == null) {
            ApiError error = new ApiError(-1, "Web socket should not be null");
            LogUtils.error(LoginClientEvent.class.getSimpleName() + " = " + error.toString());
            return;
        }
        try {
            final JSONObject object = buildAuthObject(context);
            object.put("token", "");
            // The email is lowercased and the token field is sent as an empty string.
            object.put("email", email.toLowerCase());
            object.put("domain", domain);
            String property = "password";
            String value    = password;
            // When isAuthKeyEnabled is true, the request carries "authKey" set to this.authKey and
            // no "password" field; otherwise it carries "password".
            if (SettingsManager.getSettings().isAuthKeyEnabled()) {
                property = "authKey";
                value = this.authKey;
            }
            object.put(property, value);
            // The send is queued on syncQueue, so fire returns before the event is sent; the
            // object is final so the Runnable can capture it.
            ChatManager.syncQueue.post(new Runnable() {
                @Override
                public void run() {
                    sendEvent("loginV2", object, LoginClientEvent.this);
                }
            });
        } catch (Exception e) {
            LogUtils.logThrowable(LoginClientEvent.class.getSimpleName(), e);
            // Failures while building the request reach the listener as the generic
            // unable-to-login error, on the same looper path as other errors.
            handleLoginError(new ApiError(-1, context.getResources().getString(R.string.unable_to_login)).toJson());
            KinsisLogger.logDebug("LoginClientEvent :: fire : Exception =" + e.getMessage());
        }
    }
}
