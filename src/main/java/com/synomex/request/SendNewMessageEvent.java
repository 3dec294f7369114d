/*
 * Sends a new chat message over the socket as "sendNewChatMessageV2", with ChatManager's message
 * JSON as the payload. fire requires a listener and passes this object as the callback, so the
 * server's answer comes back through onSuccess or onFailure. Success calls the handleResponse
 * hook, which is empty here, and then tells the listener with null error. Failures, and exceptions
 * in fire or handleSuccess, reach handleError. There, status 1101 triggers refreshToken, and any
 * other status gives the listener the parsed error and the original JSON.
 */
package com.synomex.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.synomex.model.ApiError;
import com.synomex.model.ChatMessage;
import com.synomex.service.ChatManager;
import com.synomex.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class SendNewMessageEvent extends ClientEvent implements ChatManager.ResponseCallback {

    private Context context;
    private ChatMessage message;

    public SendNewMessageEvent(Context context, ChatMessage message) {
        super.init();
        this.context = context;
        this.message = message;
    }

    /**
     * A JSONException is not caught here but in fire, where it becomes a -1 ApiError.
     */
    protected JSONObject buildParams() throws JSONException {
        ChatManager chatManager = ChatManager.getInstance(context);
        return chatManager.toMessageJson(message);
    }

    @Override
    public void onFailure(Object data) {
        this.handleError((JSONObject) data);

    }

    /**
     * Empty hook, run before the listener in handleSuccess.
     */
    protected void handleResponse(JSONObject data) {

    }

    @Override
    public void onSuccess(Object data) {
        // The cast sits outside handleSuccess's try, so a response that isn't a JSONObject throws
        // here.
        handleSuccess((JSONObject) data);
    }

    public void handleSuccess(final JSONObject data) {

        try {
            // If handleResponse throws, the listener is not given the data; handleError reports a
            // -1 error instead.
            handleResponse(data);

            //listener to be triggered on self
            if (looper != null) {
                new Handler(looper).post(new Runnable() {

                    @Override
                    public void run() {
                        getListener().onResponse(null, data, SendNewMessageEvent.this);
                    }
                });

            } else {
                // On this direct path, an exception thrown by the listener is caught and passed to
                // handleError, which calls the listener again with an error.
                getListener().onResponse(null, data, this);
            }
        } catch (Exception e) {
            this.handleError(new ApiError(-1, e.getMessage()).toJson());
            KinsisLogger.logDebug("SendNewMessageClientEvent :: onSuccess : Exception = " + e.getMessage());
        }
    }

    protected String getEventName() {
        return "sendNewChatMessageV2";
    }

    /**
     * send event and get response
     */
    @Override
    public void fire() {


        // Without a listener nothing is sent and nothing is reported; the error is only logged.
        if (getListener() == null) {
            ApiError error = new ApiError(-1, "Web socket should not be null");
            LogUtils.error(getClass().getSimpleName() + " = " + error.toString());
            return;
        }

        try {
            JSONObject emitData = buildParams();
            sendEvent(getEventName(), emitData, this);

        } catch (Exception e) {
            LogUtils.logThrowable(SendNewMessageEvent.class.getSimpleName(), e);
            this.handleError(new ApiError(-1, e.getMessage()).toJson());
            KinsisLogger.logDebug("SendNewMessageClientEvent :: fire : Exception = " + e.getMessage());
        }
    }

    public void handleError(final JSONObject object) {

        if (object != null) {
            KinsisLogger.logInfo("SendNewMessageClientEvent :: onError : " + object.toString());
        }

        // The listener gets the original error JSON as its data, along with the parsed error.
        final ApiError error = ApiError.parse(object);
        // Status 1101 calls refreshToken, and the listener is not notified.
        if (error.getStatusCode() == 1101) {
            refreshToken(context);
        } else {
            if (looper != null) {
                // Errors are posted to the main looper, while handleSuccess posts to the looper
                // that was set.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        getListener().onResponse(error, object, SendNewMessageEvent.this);
                    }
                });
            } else {
                getListener().onResponse(error, object, this);
            }
        }

    }
}
