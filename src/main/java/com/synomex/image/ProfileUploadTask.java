/*
 * An AsyncTask that POSTs one file to the request's URL as a chunked octet-stream body and reports
 * the outcome to a weakly held listener. doInBackground runs the upload and publishes percent
 * progress as the body passes through ProgressOutputStream. onPostExecute then either parses the
 * JSON reply or builds an ApiError, and in both cases calls onSessionUpdate with the same request.
 * The request field is set on the background thread and read on the main thread afterwards.
 */
package com.synomex.image;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.synomex.fragments.BaseFragment;
import com.synomex.model.ApiError;
import com.synomex.network.FileUploadTask;
import com.synomex.network.Request;
import com.synomex.network.Response;
import com.synomex.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class ProfileUploadTask extends FileUploadTask {

    /**
     * Weak so the task does not keep its receiver alive; if the receiver has been collected, the
     * result is dropped without notice.
     */
    private WeakReference<BaseFragment.OnSelectionListener> listener;
    private int timeout;
    /**
     * Filled by uploadInBackground and handed back in every onSessionUpdate call; the receiver
     * reads its storage id or user id to tell group uploads from user uploads.
     */
    public  Request request;
    private String tag = ProfileUploadTask.class.getSimpleName();

    public ProfileUploadTask(int timeout, BaseFragment.OnSelectionListener listener) {
        super(timeout);

        this.timeout         = timeout;
        this.listener        = new WeakReference<BaseFragment.OnSelectionListener>(listener);
    }

    /**
     * Calculates the percent value for the current bytes
     * written on the outputstream.
     */
    private int percent(long overallBytes, long totalBytes) {
        // Widening to float avoids integer division; for example 3500 of 7000 bytes gives 0.5,
        // which rounds to 50.
        float tot = overallBytes;
        float per = tot/totalBytes;
        return Math.round(per * 100);
    }

    private void logRequest() {

        LogUtils.info("Request URL : " + request.getUrl());
        LogUtils.debug("Body : " + request.getBody());
    }

    private void handleResponse(Response response) {

        try {

            ApiError error = null;
            // A statusCode other than 0 turns the whole reply into an ApiError. Invalid JSON or a
            // missing statusCode throws JSONException, which becomes an ApiError carrying the
            // response's progress value and the parser message.
            JSONObject result = new JSONObject(response.getResponseBody());

            if (result.getInt("statusCode") != 0)
                error = ApiError.parse(result);

            if (listener.get() != null)
                listener.get().onSessionUpdate(request, error);

        } catch (JSONException e) {
            e.printStackTrace();
            if (listener.get() != null)
                listener.get().onSessionUpdate(request, new ApiError(response.getProgress(), e.getMessage()));
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected Response uploadInBackground(Request... params) {

        // Only the first request is used.
        request = params[0];

        Response webresponse = new Response();

        // A null request returns an empty Response; handleResult then sees no body and reports an
        // error with a null request.
        if (request == null)
            return webresponse;

        webresponse.setCache(request.getCache());

        logRequest();

        // Status reported for any failure that is not a non-200 HTTP reply.
        int errorStatus = 400;
        HttpClient client = null;

        try {

            KinsisLogger.logEmit(
                    tag  + " :: doInBackground : Request URL : " + request.getUrl()
            );

            client = MediaFileUploader.DefaultTrustSocketFactory.createHttpClient();

            URL url = new URL(request.getUrl());
            // Validates the URL components; throws on a malformed URL
            new URI(url.getProtocol(), url.getHost(),
                    url.getPath(), url.getQuery(), null);

            Hashtable<String, String> headers = request.getHeaders();

            HttpPost httppost = new HttpPost(request.getUrl());

            addHeaders(httppost, headers);

            // The title holds the file path; without one the POST is sent with no body.
            if (null != request.getTitle()) {

                final String filepath = request.getTitle();

                // writeTo wraps the outgoing stream so that bytes are counted as the entity
                // streams the file; getContentLength only delegates.
                FileEntity entity = new FileEntity(new File(filepath), "application/octet-stream") {

                    public long getContentLength() {
                        return super.getContentLength();
                    }

                    public void writeTo(OutputStream outstream) throws IOException {
                        super.writeTo(new ProgressOutputStream(outstream, getContentLength()));
                    }
                };
                entity.setChunked(true);
                entity.setContentType("application/octet-stream");
                httppost.setEntity(entity);
            }

            HttpResponse response = client.execute(httppost);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            // Only 200 counts as success; the whole reply body is buffered in memory and decoded
            // with the platform default charset.
            if (statusCode == HttpStatus.SC_OK){

                LogUtils.debug(tag + "Status Ok : 200");
                ByteArrayOutputStream ostream = new ByteArrayOutputStream();

                response.getEntity().writeTo(ostream);

                webresponse.setResponseBody(ostream.toString());
                ostream.flush();
                ostream.close();
            }

            else {

                LogUtils.debug(tag + "Problem : ");
                // Closes the error body to release the connection before throwing into the catch
                // below.
                response.getEntity().getContent().close();
                webresponse.setError(statusLine.getReasonPhrase());
                webresponse.setProgress(statusCode);
                errorStatus = statusCode;
                throw new IOException(statusLine.getReasonPhrase());
            }

        } catch (Exception e) {

            webresponse.setError(e.getMessage());
            // Every failure ends here, including the non-200 IOException above. Progress becomes
            // the HTTP status for a non-200 reply, otherwise 400, and error becomes the exception message.
            webresponse.setProgress(errorStatus);
            LogUtils.error(tag + "Exception : " + e.getMessage());
        }

        // Runs after both the success path and any caught exception, so the client is always shut
        // down.
        if (client != null)
            client.getConnectionManager().shutdown();

        return webresponse;
    }

    @Override
    protected void handleResult(Response r) {

        // The success path needs a task that is not cancelled, a non-empty body and no error text;
        // anything else becomes an ApiError built from progress and error.
        if (!isCancelled() && !TextUtils.isEmpty(r.getResponseBody()) && TextUtils.isEmpty(r.getError()))
            handleResponse(r);

        else {

            LogUtils.error("ProfileUploaderAsyncTask:onPostExecute - " + r.getError());
            KinsisLogger.logEmit(tag + " :: onPostExecute : Profile Uploader failed error : " + r.getError());

            ApiError error = new ApiError(r.getProgress(), r.getError());
            
            if (listener.get() != null)
                listener.get().onSessionUpdate(request, error);
        }
    }

    /**
     * Copies each header with its key and value trimmed. A null table adds nothing, and the fixed
     * extra header is added only when a table exists.
     */
    protected void addHeaders(HttpPost httppost, Hashtable<String, String> headers) {

        if (null != headers) {
            Enumeration<String> keys = headers.keys();

            String key = null;

            while (keys.hasMoreElements()) {
                key = keys.nextElement();
                httppost.addHeader(key.trim(), headers.get(key).trim());
            }
            httppost.addHeader("gzip", "Accept-Encoding");
        }
    }

    /**
     * Runs on the main thread with the percent computed by ProgressOutputStream and logs it after
     * the superclass update.
     */
    protected void reportProgress(Integer... values) {

        super.onProgressUpdate(values);
        LogUtils.debug("ProfileUploaderAsyncTask:onProgressUpdate - " + values[0]);
    }

    /**
     * Counts bytes and publishes progress only in the offset-and-length write; single-byte and
     * whole-array writes pass straight through uncounted. Each chunk publishes the running share,
     * for example 4096 of 10000 bytes gives 41.
     */
    class ProgressOutputStream extends FilterOutputStream {

        int bytesWritten = 0;
        long totalBytes = 0;

        public ProgressOutputStream(OutputStream out, long totalBytes) {
            super(out);
            this.totalBytes = totalBytes;
        }

        public void write(int b) throws IOException {
            out.write(b);

            System.out.println("Written 1 byte");
        }

        public void write(byte[] b) throws IOException {
            out.write(b);
            System.out.println("Written " + b.length + " bytes");
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            System.out.println("Written " + length + " bytes");
            bytesWritten += length;
            publishProgress(new Integer[]{percent(bytesWritten, totalBytes)});
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected Response doInBackground(Request... params) {

        return uploadInBackground(params);
    }

    @Override
    protected void onPostExecute(Response r) {

        // Runs on the main thread once the background pass returns, so the listener's
        // onSessionUpdate is also called on the main thread.
        handleResult(r);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        reportProgress(values);
    }
}
