/*
 * Uploads files as a multipart request on a background thread and reports the parsed outcome on
 * the main thread. uploadInBackground builds a MultipartUtility from the Request and attaches each
 * file named in the request's header table through attachFiles. It then finishes the request and
 * reads the server's reply into a Response. handleResult calls the request's listener: onSuccess
 * only when no error was recorded and the reply is JSON whose statusCode is 0, onFailure
 * otherwise. The request field is written in the background step and read in handleResult, so they
 * must run in that order.
 */
package com.synomex.network;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.MultipartUtility;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadTask extends AsyncTask<Request, Integer, Response> {
    private String tag = FileUploadTask.class.getSimpleName();
    private final String charset;
    private int timeout;
    private Request request;

    public FileUploadTask(int timeout) {
        charset = "UTF-8";
        this.timeout = timeout;
    }

    private void logRequest() {
        LogUtils.info("Request URL : " + request.getUrl());
        LogUtils.debug("Body : " + request.getBody());
    }

    protected Response uploadInBackground(Request... requests) {
        // Only the first request is used; any further arguments are ignored.
        request = requests[0];
        Response response = new Response();
        if (request == null)
            return response;

        logRequest();
        MultipartUtility multipart;
        try {
            multipart = new MultipartUtility(request, charset, timeout);
            response.setDataHandler(request.getDataHandler());

            // With no header table or an empty one, nothing is attached and the body is sent
            // without file parts; a failure in finish() on this path is handled by the outer
            // catch.
            if (!attachFiles(request, multipart)) {
                response.setResponseBody(multipart.finish());
                return response;
            }
            String error = "";
            try {
                String responseBody = multipart.finish();
                LogUtils.info("Response : " + responseBody);
                response.setResponseBody(responseBody);
            } catch (Exception e) {
                error = e.getMessage();
                response.setError(error);
                LogUtils.logThrowable(FileUploadTask.class.getSimpleName(), e);
            }
            if (AppUtils.isEmpty(error) && !AppUtils.isEmpty(response.getResponseBody())) {
                response.setError(error);
            }
        } catch (Exception e) {
            // Covers failures opening the connection, the IllegalStateException from attachFiles
            // and finish() on the no-file path; an exception without a message gets a fixed
            // fallback text, so the recorded error is never empty here.
            String exceptionMessage = e.getMessage();

            if (TextUtils.isEmpty(exceptionMessage))
                exceptionMessage = "Network is not available or weak, try again";

            LogUtils.error(tag + " - doInBackground : Exception occured " + exceptionMessage);
            response.setError(exceptionMessage);
            e.printStackTrace();
        }
        return response;
    }

    protected void handleResult(Response response) {
        super.onPostExecute(response);
        if (!TextUtils.isEmpty(response.getError()))
            LogUtils.error("FileUploader:onPostExecute - " + response.getError());
        else {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(response.getResponseBody());
                int statusCode = jsonObject.getInt("statusCode");
                // A reply such as {"statusCode":0} succeeds; {"statusCode":3}, a reply without
                // that key, or text that is not JSON falls through to onFailure.
                if (statusCode == 0) {
                    request.getListener().onSuccess(response);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        request.getListener().onFailure(response);
    }

    /**
     * Adds every header entry as a file part: the key is the form field name,
     * the value the path of the file to upload.
     */
    public boolean attachFiles(Request request, MultipartUtility multipart) {
        Hashtable<String, String> headers;
        headers = request.getHeaders();
        if (headers != null) {
            if (headers.isEmpty())
                return false;
        } else
            return false;

        for (String key : headers.keySet()) {
            String fileName = headers.get(key);
            File file = new File(fileName);
            // Missing or zero-length files are skipped with a debug log, and the method still
            // returns true even if every file was skipped.
            if (!file.exists() || file.length() <= 0) {
                LogUtils.debug(tag + ":doInBackground - file not found " + fileName);
                continue;
            }
            try {
                multipart.addFilePart(key, file, this);
            } catch (IOException e) {
                e.printStackTrace();
                // One unreadable file stops the loop and fails the upload.
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return true;
    }


    @Override
    protected Response doInBackground(Request... params) {
        return uploadInBackground(params);
    }

    @Override
    protected void onPostExecute(Response response) {
        handleResult(response);
    }
}
