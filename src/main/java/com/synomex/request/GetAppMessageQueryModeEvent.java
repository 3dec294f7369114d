/*
 * Loads app messages for one query mode. After the network check, which reports an unavailable
 * network through onError, the fetch runs inside a task posted to ChatManager.taskQueue. A
 * successful body goes to AppUtils.handleResponse with this event, while an unsuccessful status or
 * an IOException produces a generic err_occurred_msg ApiError.
 */
package com.synomex.request;

import android.content.Context;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.model.ApiError;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import okhttp3.Response;

import java.io.IOException;
import com.synomex.utils.KinsisLogger;

/**
 * Sends its request on ChatManager.taskQueue instead of through the base fire, passing queryMode
 * to fetchUrl.
 */
public class GetAppMessageQueryModeEvent extends RestClientRequest {

    String queryMode;

    public GetAppMessageQueryModeEvent(Context context, String queryMode) {
        super(context);
        this.queryMode = queryMode;
    }


    @Override
    public void fire() {
        if (!AppUtils.isNetworkAvailable(context)) {
            try {
                ApiError error = new ApiError(-1, getContext().getString(R.string.network_connection_unavailable));
                LogUtils.error(getClass().getSimpleName() + " = " + error.toString());
                onError(error.toJson());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        ChatManager.taskQueue.post(new Runnable() {
            @Override
            public void run() {
                // The failure branch calls onError before reading the error body; if that read
                // throws, this flag stops the IOException handler from reporting a second error.
                boolean reported = false;
                try {
                    Response response = fetchUrl(queryMode);
                    if (response.isSuccessful()) {
                        // An IOException while reading a successful body reaches the handler with
                        // reported still false, so exactly one error is sent.
                        AppUtils.handleResponse(response.body().string(), GetAppMessageQueryModeEvent.this);
                    } else {
                        ApiError error = new ApiError(-1, App.getInstance().getApplicationContext().getResources().getString(R.string.err_occurred_msg));
                        onError(error.toJson());
                        reported = true;
                        KinsisLogger.logInfo("GetAppMessageQueryModeClientEvent :: fire : Failed response = " + response.body().string());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    KinsisLogger.logDebug("GetAppMessageQueryModeClientEvent :: fire : IOException = " + e.getMessage());
                    if (!reported) {
                        try {
                            ApiError error = new ApiError(-1, App.getInstance().getApplicationContext().getResources().getString(R.string.err_occurred_msg));
                            onError(error.toJson());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // Exceptions other than IOException are only logged; no error reaches onError
                    // in that case.
                    e.printStackTrace();
                    KinsisLogger.logDebug("GetAppMessageQueryModeClientEvent :: fire : Exception = " + e.getMessage());
                }

            }
        });
    }
}
