/*
 * Base for one step of the invitation flow sent as a socket event. fire builds the subclass's
 * parameters and queues sendEvent on ChatManager.taskQueue with this object as the callback, so
 * the reply returns through onResponse or onError. A reply first runs handleResponse, which writes
 * into the shared InviteSession, and only then is the listener told, so the next request reads the
 * updated session.
 */
package com.synomex.signup.presenter;

import android.os.Handler;
import android.os.Looper;

import com.synomex.model.ApiError;
import com.synomex.request.ClientEvent;
import com.synomex.service.ChatManager;
import com.synomex.utils.LogUtils;

import org.json.JSONObject;

public class SocketRequest extends ClientEvent implements ChatManager.ResponseCallback {
    /**
     * Retry count kept by RequestQueue; requestType is the queue's step code, set when the request
     * is created.
     */
    protected int attempts;
    protected InviteSession session;
    int requestType;

    public SocketRequest(InviteSession session) {
        this.session = session;
        super.init();
    }

    protected JSONObject buildParams() {
        return new JSONObject();
    }

    @Override
    public void onError(Object error) {
        dispatchError((JSONObject)error);
    }

    protected void handleResponse(JSONObject response) {
        // update session and/or return
    }

    protected String getAction() {
        return "";
    }

    @Override
    public void onResponse(final Object response) {
        dispatchResponse((JSONObject)response);
    }

    public void dispatchResponse(final JSONObject response) {
        try {
            handleResponse(response);
            // If handleResponse throws, as the sync step does when the organization is missing,
            // the catch wraps the message in an ApiError with code -1 and the listener sees a
            // failure instead.
            if (looper != null) {
                Handler handler = new Handler(looper);
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        getListener().onComplete(null, session, SocketRequest.this);
                    }
                });
            } else {
                getListener().onComplete(null, session, SocketRequest.this);
            }
        } catch (Exception error) {
            ApiError apiError = new ApiError(-1, error.getMessage());
            dispatchError(apiError.toJson());
        }
    }

    @Override
    public void fire() {
        // Without a listener the request is neither sent nor reported.
        if (getListener() == null) {
            ApiError er = new ApiError(-1, "Web socket should not be null");
            LogUtils.error(getClass().getSimpleName() + " = " + er.toString());
            return;
        }

        try {
            // Parameters are built here on the calling thread, reading the session as it is at
            // fire time; only the send itself runs on the task queue.
            final JSONObject paramsArg = buildParams();
            ChatManager.taskQueue.post(new Runnable() {

                @Override
                public void run() {
                    SocketRequest.this.sendEvent(getAction(), paramsArg, SocketRequest.this);
                }
            });
        } catch (Exception e) {
            LogUtils.logThrowable(SocketRequest.class.getSimpleName(), e);
            ApiError err = new ApiError(-1, e.getMessage());
            dispatchError(err.toJson());
        }
    }

    public void dispatchError(final JSONObject error) {
        final ApiError apiError = ApiError.parse(error);
        // When a looper is set, the error is posted to the main thread's looper; otherwise the
        // listener is called on the current thread.
        if (looper != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    getListener().onComplete(apiError, null, SocketRequest.this);
                }
            });
        } else {
            getListener().onComplete(apiError, null, this);
        }
    }


    public interface Listener {
        void onRequestComplete(SocketRequest request);
        void onRequestFailed(String error, int requestType);
        void onQueueEmpty();
    }
}
