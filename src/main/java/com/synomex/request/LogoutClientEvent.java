/*
 * Sends a "logout" socket event and reports the result to the listener. fire checks for a
 * listener, then logout builds the auth object with pushServiceType 2 and sends it with this
 * object as the response callback, and ChatManager answers through onSuccess or onError. Both
 * outcomes call the listener directly on the thread that delivers them; no looper hand-off is done
 * here.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.BaseActivity;
import com.synomex.messaging.PushRegistrar;
import com.synomex.model.ApiError;
import com.synomex.service.ChatManager;
import com.synomex.socket.SocketManager;
import com.synomex.utils.LogUtils;

import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class LogoutClientEvent extends ClientEvent implements ChatManager.ResponseCallback {

    private Context context;

    public LogoutClientEvent(Context context) throws Exception {
        super.init();
        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }
        this.context = context;

    }
    /**
     * The send happens on the calling thread; a failure while building the request reaches the
     * listener as an error whose message is the exception's message.
     */
    private void logout() {
        try {
            JSONObject object = buildAuthObject(context);
            object.put("pushServiceType", 2);
            this.sendEvent("logout", object, this);
        } catch (Exception e) {
            LogUtils.logThrowable(LogoutClientEvent.class.getSimpleName(), e);
            handleLogoutError(new ApiError(-1, e.getMessage()).toJson());
            KinsisLogger.logDebug("LogoutClientEvent :: logout : Exception =" + e.getMessage());
        }
    }

    @Override
    public void onError(Object data) {
        handleLogoutError((JSONObject)data);
    }

    @Override
    public void onSuccess(Object data) {
        handleLogoutSuccess((JSONObject)data);
    }

    /**
     * A socket disconnect is requested before the listener is told, and push registration runs only
     * afterwards. An exception in any step becomes an error response carrying its message.
     */
    public void handleLogoutSuccess(final JSONObject data) {
        try {
            SocketManager.getInstance().requestDisconnect();
            listener.onResponse(null, data, this);
            PushRegistrar.getInstance().register();
        } catch (Exception e) {
            handleLogoutError(new ApiError(-1, e.getMessage()).toJson());
            KinsisLogger.logDebug("LogoutClientEvent :: onSuccess : Exception =" + e.getMessage());
        }
    }

    /**
     * json may be null; the log line is then skipped and the null goes to ApiError.parse.
     */
    public void handleLogoutError(JSONObject json) {
        if (json != null) {
            KinsisLogger.logInfo("LogoutClientEvent :: onError : " + json.toString());
        }
        ApiError error = ApiError.parse(json);

        // Status 1101, logged as an invalid token, never reaches the listener; refreshToken is
        // called instead.
        if (error.getStatusCode() == 1101) {
            LogUtils.error("LogoutClientEvent.onError() :: Invalid Token : code : " + error.getStatusCode());
            this.refreshToken(context);
        } else{
            this.listener.onResponse(error, null, this);
        }
    }

    @Override
    public void fire() {
        // Without a listener the logout event is never sent; the error is only logged.
        if (listener == null) {
            ApiError error = new ApiError(-1, "Web socket should not be null");
            LogUtils.error(BaseActivity.class.getSimpleName() + " = " + error.toString());
            return;
        }
        logout();
    }
}
