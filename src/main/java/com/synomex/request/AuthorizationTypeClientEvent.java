/*
 * Asks the server which authentication method applies to an email and hands the parsed result to
 * the listener. fire sends a "getAuthenticationMethod" event with the lowercased email, the device
 * id and a sendVerification flag, and registers this object as the response callback. The server
 * reply comes back through onSuccess or onError, which pass it to deliverSuccess or deliverError.
 * Both delivery paths post to the looper's thread when a looper is set and otherwise call the
 * listener directly. The nested AuthorizationMethod holds the fields read from the
 * "authenticationMethod" object.
 */
package com.synomex.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.synomex.model.ApiError;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class AuthorizationTypeClientEvent extends ClientEvent implements ChatManager.ResponseCallback {
    private String email;
    private Context context;

    @Override
    public void onSuccess(Object obj) {
        // The cast expects a JSONObject; any other type throws ClassCastException here, before
        // deliverSuccess's try block can turn it into an error.
        deliverSuccess((JSONObject) obj);
    }
    public void deliverSuccess(JSONObject data) {
        try {
            // getJSONObject throws when the key is missing or is not an object; the catch below
            // turns that into an error delivery instead of a result.
            JSONObject jsonObject = data.getJSONObject("authenticationMethod");
            // The constructor throws IllegalArgumentException for an empty email, and parse throws
            // on missing fields; both also end in deliverError.
            final AuthorizationMethod authMethod = new AuthorizationMethod(email);
            authMethod.parse(jsonObject);

            if (looper != null) {
                // authMethod is final so the Runnable can capture it, and the listener gets
                // AuthorizationTypeClientEvent.this because plain this inside the Runnable is the
                // Runnable.
                new Handler(looper).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(null, authMethod, AuthorizationTypeClientEvent.this);
                    }
                });
            } else {
                listener.onResponse(null, authMethod, this);
            }

        } catch (Exception e) {
            // Builds an ApiError with code -1 and the exception message, then converts it to JSON
            // so the error follows the same parse-and-deliver path as a server error.
            deliverError(new ApiError(-1,e.getMessage()).toJson());
            KinsisLogger.logDebug("AuthorizationTypeClientEvent : onSuccess :: Exception = "+e.getMessage());
        }
    }


    @Override
    public void onError(Object obj) {
        deliverError((JSONObject) obj);
    }

    /**
     * With a looper set, the error is posted to the looper's thread. Otherwise it is delivered on the
     * current thread. A null errorObject skips only the log line and still reaches ApiError.parse.
     */
    public void deliverError(JSONObject errorObject) {
        if (errorObject != null)
            KinsisLogger.logInfo("AuthorizationTypeClientEvent:: onError :: " + errorObject.toString());
        final ApiError error = ApiError.parse(errorObject);
        if (looper != null) {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    listener.onResponse(error, null, AuthorizationTypeClientEvent.this);
                }
            });
        } else {
            listener.onResponse(error, null, this);
        }
    }

    public AuthorizationTypeClientEvent(Context context,String email) {
        this.context = context;
        this.email = email;
    }

    @Override
    public void fire() {

        // With no listener there is nowhere to report the outcome, so the event is only logged and
        // nothing is sent.
        if (listener == null) {
            ApiError error = new ApiError(-1,"Web socket should not be null");
            LogUtils.error(AuthorizationTypeClientEvent.class.getSimpleName() + " = "+error.toString());
            return;
        }

        try {
            JSONObject data = new JSONObject();
            // A null email makes toLowerCase throw NullPointerException, which the catch below
            // delivers as an error with code -1.
            data.put("email", email.toLowerCase());
            data.put("deviceID", AppUtils.getDeviceId(context));
            data.put("sendVerification",1);

            // Passing this as the callback routes the server reply to onSuccess or onError above.
            sendEvent("getAuthenticationMethod", data, this);

        } catch (Exception e) {
            LogUtils.logThrowable(AuthorizationTypeClientEvent.class.getSimpleName(), e);
            deliverError(new ApiError(-1,e.getMessage()).toJson());
            KinsisLogger.logEmit("AuthorizationTypeClientEvent :: fire : Exception = " + e.getMessage());
        }
    }

    public static class AuthorizationMethod {
        private String email;
        private String invitationId;
        private String type;
        private Date   verificationSentDate;
        private boolean expired;

        /**
         * Rejects a null or empty email before any field is set, so every instance carries an
         * email.
         */
        public AuthorizationMethod(String email) throws Exception {
            super();

            if (AppUtils.isEmpty(email))
                throw new IllegalArgumentException("Email Id should not be null");

            this.email = email;
        }

        public void parse(JSONObject data) throws Exception {

            if (data == null)
                throw new IllegalArgumentException("Invalid JSON object");

            invitationId = data.getString("invitationID");
            type = data.getString("type");
            // Only the value 1 counts as expired; for example 0 gives false, and 2 also gives
            // false.
            expired = data.getInt("isExpired") == 1;
            // getString throws when the key is absent, so the key is required even though an empty
            // value is accepted below.
            final String date = data.getString("verificationSentDate");
            // An empty date leaves verificationSentDate null. The 'Z' is matched as a literal, so
            // the text is read in UTC.
            if (!AppUtils.isEmpty(date)) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                verificationSentDate = format.parse(date);
            }
        }
    }
}
