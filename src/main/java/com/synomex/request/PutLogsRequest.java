/*
 * Uploads log data to the putLogs endpoint. The data is either a JSON object supplied by the
 * caller or, when none is given, the entries stored by KinsisLogger. fire checks the network and
 * the listener, builds the payload on the calling thread, then posts the actual send to
 * ChatManager's log queue. parseResponse afterwards trims the sent entries from the log file.
 */
package com.synomex.request;

import android.content.Context;

import com.alphabiov3.R;
import com.synomex.model.ApiError;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.KinsisLogger;
import com.synomex.utils.LogUtils;

import java.io.File;

import org.json.JSONObject;

public class PutLogsRequest extends RestClientRequest {
    private JSONObject logData;
    /**
     * Number of stored entries placed in the payload. buildParams sets it and parseResponse reads
     * it, and it stays 0 when the caller supplied the data.
     */
    private int sentCount;

    public PutLogsRequest(Context context, JSONObject data) {
        super(context);
        logData = data;
    }

    @Override
    protected JSONObject buildParams() {
        try {
            JSONObject json = new JSONObject();
            json.put("ed", logData == null? KinsisLogger.readLogEntries(): logData);
            // The count is taken from the array that was actually sent, so if 12 entries went out,
            // parseResponse removes exactly 12 lines.
            sentCount = logData == null ? json.getJSONArray("ed").length() : 0;
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.buildParams();
    }

    @Override
    protected void parseResponse(JSONObject data) {
        try {
            File file = AppUtils.getLogFile();
            // When stored entries were sent, they are removed after any parsed response, whatever
            // that response contains; entries logged since they were read stay for the next upload.
            boolean fileDeleted = file != null && logData == null ? SaveClickAnalysisEvent.removeSentLines(file, sentCount) : false;
            LogUtils.info(logTag + " : file deleted :: " + fileDeleted + " :: " + data.toString());
        } catch (Exception e) {
            KinsisLogger.logDebug("KinsisPutLogClientEvent :: parseResponse : Exception =" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected String getEndpoint() {
        return "putLogs";
    }

    @Override
    public void fire() {
        ApiError error = null;
        // Each failed precondition is reported through onError, and nothing is sent.
        if (!AppUtils.isNetworkAvailable(context)) {
            error = new ApiError(2001,
                    context.getResources().getString(R.string.network_connection_unavailable));
            onError(error.toJson());
            return;
        }

        if (getListener() == null) {
            error = new ApiError(-1, "Web socket should not be null");
            LogUtils.debug(getClass().getSimpleName() + " = " + error.toString());
            onError(error.toJson());
            return;
        }

        try {
            // The payload, and with it sentCount, is fixed before the send is queued; the queued
            // runnable only performs the network call.
            final JSONObject payload = buildParams();
            ChatManager.kinsisLogQueue.post(new Runnable() {

                @Override
                public void run() {
                    PutLogsRequest.this.fireAsyncTask(getEndpoint(), payload, PutLogsRequest.this);
                }
            });

        } catch (Exception e) {
            LogUtils.logThrowable(ResetDefaultPasswordClientEvent.class.getSimpleName(), e);
            onError(new ApiError( 520, e.getMessage()).toJson());
            KinsisLogger.logDebug("KinsisPutLogClientEvent :: fire : Exception = " + e.getMessage());
        }
    }
}
