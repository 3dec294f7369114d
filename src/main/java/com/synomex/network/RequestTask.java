/*
 * Sends one HTTP request on a background thread and hands the outcome to the request's listener on
 * the main thread. executeInBackground stores the request in a field, sends it through
 * sendRequest, and turns each kind of exception into one of two shared error messages on the
 * Response. deliverResult later reads the same request field and calls onSuccess when no error was
 * set, or onFailure otherwise. HTTP error statuses are not errors here: their body is read and
 * delivered as a normal response.
 */
package com.synomex.network;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Scanner;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import com.synomex.utils.KinsisLogger;

public class RequestTask extends AsyncTask<Request, Integer, Response> {
    private static final String TAG = "f";
    private String errorMessage;
    private Request request;
    /**
     * Public and non-final, so changing either message affects every task that reports that
     * failure afterwards.
     */
    public static String serverErrorMessage = "An error occured on server.";
    public static String connectionErrorMessage = "Unable to connect server. Please try again.";

    /**
     * The connection argument is replaced by a fresh one from AppUtils.openConnection, so callers
     * pass null.
     */
    private String sendRequest(HttpURLConnection con, Request request) throws MalformedURLException, IOException, Exception {
        KinsisLogger.logEmit("Request URL =" + request.getUrl());
        Scanner in = null;
        String inputLine, result = "";
        con = AppUtils.openConnection(new URL(request.getUrl()));

        // Headers go on first, so a Content-Type entry in the header table is overwritten by the
        // request's content type below.
        applyHeaders(request, con);
        con.setRequestMethod(request.getMethod());
        con.setRequestProperty("Content-Type", request.getContentType());

        // Both limits are 60 000 ms: 60 seconds to connect and 60 seconds between reads.
        con.setConnectTimeout(60 * 1000);
        con.setReadTimeout(60 * 1000);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            con.setRequestProperty("Connection", "close");
            System.setProperty("http.keepAlive", "false");
        }

        try {
            if (!AppUtils.isEmpty(request.getBody())) {
                con.setDoOutput(true);
                // The declared length counts encoded bytes, not characters; getBytes and
                // PrintWriter both use the platform default charset, so they agree, e.g. "é"
                // counts as 2 bytes under UTF-8.
                con.setFixedLengthStreamingMode(request.getBody().getBytes().length);
                PrintWriter pw = new PrintWriter(con.getOutputStream());
                pw.print(request.getBody());
                pw.close();
            }
            // Codes of 400 and above are read from the error stream, so a 404 or 500 body comes
            // back as the result instead of an exception.
            if (con.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
                in = new Scanner(con.getErrorStream());
            else
                in = new Scanner(con.getInputStream());
            // nextLine drops line terminators, so a body of three lines is joined into one string
            // with no separators.
            while (in.hasNextLine()) {
                inputLine = in.nextLine();
                result += inputLine;
            }

            in.close();
        } catch (IOException e) {
            if (con != null) {
                try {
                    con.getResponseCode();
                } catch (Exception ex) {
                }
            }
            throw e;
        } finally {
            if (in != null)
                in.close();
            con.disconnect();
        }
        return result;
    }

    private void logRequest() {
        if (request != null) {
            LogUtils.info("Request URL = " + request.getUrl());
            LogUtils.info("Request Body = " + request.getBody());
        }
    }

    private void applyHeaders(Request request, HttpURLConnection con) {
        Hashtable<String, String> headers = request.getHeaders();
        if (headers != null) {
            if (headers.isEmpty())
                return;
            for (String key : headers.keySet())
                con.setRequestProperty(key, headers.get(key));
        }
    }

    protected Response executeInBackground(Request... params) {
        System.currentTimeMillis();
        // Only the first request is used.
        request = params[0];
        Response response = new Response();
        response.setDataHandler(request.getDataHandler());

        String responseBody;
        try {
            if (request == null)
                return null;

            response.setResponseCode(request.responseCode);
            logRequest();
            responseBody = sendRequest(null, request);
            response.setResponseBody(responseBody);
        } catch (ClientProtocolException e) {
            if (e != null)
                LogUtils.logThrowable(TAG, e);
            errorMessage = serverErrorMessage;
            response.setError(errorMessage);
            return response;
        } catch (SocketTimeoutException e) {
            if (e != null)
                LogUtils.logThrowable(TAG, e);
            errorMessage = connectionErrorMessage;
            response.setError(errorMessage);
            return response;
        } catch (ConnectTimeoutException e) {
            if (e != null)
                LogUtils.logThrowable(TAG, e);
            errorMessage = connectionErrorMessage;
            response.setError(errorMessage);
            return response;
        } catch (NoHttpResponseException e) {
            if (e != null)
                LogUtils.logThrowable(TAG, e);
            errorMessage = connectionErrorMessage;
            response.setError(errorMessage);
            return response;
        } catch (UnknownHostException e) {
            if (e != null)
                LogUtils.logThrowable(TAG, e);
            errorMessage = connectionErrorMessage;
            response.setError(errorMessage);
            return response;
        } catch (HttpHostConnectException e) {
            if (e != null)
                LogUtils.logThrowable(TAG, e);
            errorMessage = connectionErrorMessage;
            response.setError(errorMessage);
            return response;
        } catch (IOException e) {
            if (e != null)
                LogUtils.logThrowable(TAG, e);
            errorMessage = connectionErrorMessage;
            response.setError(errorMessage);
            return response;
        } catch (Exception e) {
            if (e != null)
                LogUtils.logThrowable(TAG, e);
            errorMessage = serverErrorMessage;
            response.setError(errorMessage);
            return response;
        }
        response.setResponseBody(responseBody);
        LogUtils.debug("RequestTask:doInBackground response - " + responseBody);

        return response;
    }

    protected void deliverResult(Response response) {
        // Success needs the task not cancelled and a null or empty error; the request's
        // responseCode is copied again before onSuccess.
        if (!isCancelled() && TextUtils.isEmpty(response.getError())) {
            response.setResponseCode(request.responseCode);
            request.getListener().onSuccess(response);
        } else {
            LogUtils.error("RequestTask:onPostExecute - " + response.getError());
            request.getListener().onFailure(response);
        }
    }

    @Override
    protected Response doInBackground(Request... params) {
        return executeInBackground(params);
    }

    @Override
    protected void onPostExecute(Response response) {
        deliverResult(response);
    }
}
