/*
 * Sends a chat message's attached file as the chunked body of an HTTP POST on a worker thread,
 * reports percent progress while the body is written, and turns the reply into a completion
 * callback. uploadInBackground builds a client from DefaultTrustSocketFactory, adds the request
 * headers, streams the file through ProgressOutputStream, and fills a Response with either the 200
 * body or an error text and code. handleResult runs on the main thread. A body with no error goes
 * to handleResponse, which reads statusCode from the JSON and stores the returned media id and the
 * upload time on the attachment. Anything else becomes an ApiError plus a logged event carrying
 * file metadata. The listener is held weakly, so callbacks are skipped once it has been collected,
 * and cancellation shuts the client down through abortRequest.
 */
package com.synomex.image;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.model.ApiError;
import com.synomex.model.ChatMessage;
import com.synomex.model.Group;
import com.synomex.model.UserContact;
import com.synomex.network.FileUploadTask;
import com.synomex.network.Request;
import com.synomex.network.Response;
import com.synomex.scroll.UploadListener;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

//uploads a message's media file over HTTP and reports progress and result
public class MediaFileUploader extends FileUploadTask {
    /**
     * Set on the worker thread by uploadInBackground and read again on the main thread by
     * buildMetadataJson after a failure.
     */
    public Request request;
    private String tag = MediaFileUploader.class.getSimpleName();
    /**
     * The client and the POST are shared between the worker thread and abortRequest, which runs
     * from onCancelled on the main thread.
     */
    private HttpClient httpClient = null;
    private HttpResponse httpResponse = null;
    private HttpPost httpPost = null;
    private int taskId;
    /**
     * Held weakly so that a running upload does not keep the listener, and whatever it references,
     * alive.
     */
    private WeakReference<UploadListener> listenerRef;


    public MediaFileUploader(int id, UploadListener listener) {
        super(id);
        this.taskId = id;
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Float arithmetic keeps the fraction before scaling. For example, 8192 of 32768 bytes gives
     * 0.25 × 100 = 25, where integer division would give 0.
     */
    private int percent(long bytesWritten, long totalBytes) {
        float progress = (float) bytesWritten / (float) totalBytes * 100;
        return Math.round(progress);
    }

    private void logRequest() {
        LogUtils.info("Request URL : " + request.getUrl());
        LogUtils.debug("Body : " + request.getBody());
    }

    /**
     * Only statusCode 0 counts as success, and then error stays null. Any other value is turned
     * into an ApiError by ApiError.parse, and the same listener call reports either outcome.
     */
    private void handleResponse(Response response) {
        ApiError error = null;
        try {
            JSONObject jsonObject = new JSONObject(response.getResponseBody());
            if (jsonObject.getInt("statusCode") == 0) {
                ChatMessage message = response.getCache();
                switch (message.getFileBucketType()) {
                    // Bucket types 1 to 3 take the server's mediaID; an empty or missing id leaves
                    // the attachment's existing id in place.
                    case 1:
                    case 2:
                    case 3:
                        String mediaId = AppUtils.getJsonString(jsonObject, "mediaID");
                        if (!TextUtils.isEmpty(mediaId)) {
                            message.getAttachment().setMediaId(mediaId);
                        }
                        break;
                    default:
                        break;
                }
                // Every successful reply stamps the upload date, whatever the bucket type.
                message.getAttachment().setUploadedDate(ChatUtils.now());
            } else {
                error = ApiError.parse(jsonObject);
            }

            if (listenerRef.get() != null) {
                listenerRef.get().onComplete(response.getCache(), error);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            UploadListener listener = listenerRef.get();
            if (listener != null) {
                listener.onComplete(response.getCache(), new ApiError(400, e.getMessage()));
            }
        }
    }

    /**
     * Builds the log payload with keys fn (file name), fs (file length), tn (target name) and tId
     * (target id). targetType 1 resolves a contact and anything else a group. Any exception makes
     * the payload null.
     */
    private String buildMetadataJson() {
        try {
            if (request == null) {
                return null;
            }

            ChatMessage message = request.getCache();
            String path = message.getAttachment().getLocalPath();
            File file = new File(path);
            String targetId = message.targetType == 1 ? message.getTargetId() : message.getGroupId();
            String targetName = message.targetType == 1 ?
                    UserContact.getName(App.getInstance().getApplicationContext(), message.getTargetId()) :
                    Group.getGroupName(App.getInstance().getApplicationContext(), message.getGroupId());

            JSONObject json = new JSONObject();
            json.put("fn", file.getName());
            json.put("fs", file.length());
            json.put("tn", targetName);
            json.put("tId", targetId);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    @SuppressLint("NewApi")
    protected Response uploadInBackground(Request... requests) {
        // Only the first request is used; it is kept in the field for the later failure log.
        this.request = requests[0];
        Response response = new Response();
        // A null request returns a Response with nothing set, which handleResult then treats as a
        // failure.
        if (request == null) {
            return response;
        }
        // The message travels in the Response so that every callback can hand it back to the
        // listener.
        response.setCache(request.getCache());

        logRequest();

        try {
            // Each upload gets a new client, which is shut down before returning.
            httpClient = DefaultTrustSocketFactory.createHttpClient();
            URL url = new URL(request.getUrl());
            // validates the URL parts; throws URISyntaxException on malformed input
            new URI(url.getProtocol(), url.getHost(), url.getPath(), url.getQuery(), null);
            LogUtils.debug(tag + ":file upload url : " + request.getUrl());
            KinsisLogger.logEmit(tag + " :: doInBackground : Request URL : " + request.getUrl());
            Hashtable<String, String> headers = request.getHeaders();

            httpPost = new HttpPost(request.getUrl());

            addHeaders(httpPost, headers);

            FileEntity entity = null;
            // Without a local path no entity is set, and the POST goes out with an empty body.
            if (request.getCache().getAttachment().getLocalPath() != null) {
                final String filePath = request.getCache().getAttachment().getLocalPath();

                entity = new FileEntity(new File(filePath),
                        "application/octet-stream") {
                    @Override
                    public long getContentLength() {
                        return super.getContentLength();
                    }

                    @Override
                    public void writeTo(OutputStream outStream) throws IOException {
                        // Wraps the connection stream so that each chunk written is counted
                        // against the file length.
                        super.writeTo(new ProgressOutputStream(outStream, this.getContentLength()));
                    }
                };
                // Sends the body with chunked transfer encoding.
                entity.setChunked(true);
                entity.setContentType("application/octet-stream");
                httpPost.setEntity(entity);
            }

            // Blocks until the whole body is sent and the status line has arrived.
            httpResponse = httpClient.execute(httpPost);
            // Cancellation is only checked here, after execute has returned. The content is closed
            // and the connection manager shut down, and the Response carries the error text with
            // 460 as its code.
            if (isCancelled()) {
                httpResponse.getEntity().getContent().close();
                response.setError("Task cancelled");
                response.setProgress(460);
                httpClient.getConnectionManager().closeExpiredConnections();
                httpClient.getConnectionManager().closeIdleConnections(1, TimeUnit.SECONDS);
                httpClient.getConnectionManager().shutdown();
                return response;
            }
            final StatusLine statusLine = httpResponse.getStatusLine();
            // Only status 200 reads the body; every other status, including other 2xx codes, goes
            // down the failure branch.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                LogUtils.debug(tag + "Status Ok : 200");
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The whole reply is buffered in memory and turned into a String with the
                // platform's default charset.
                httpResponse.getEntity().writeTo(byteArrayOutputStream);
                response.setResponseBody(byteArrayOutputStream.toString());

                byteArrayOutputStream.flush();
                byteArrayOutputStream.close();
            } else {
                LogUtils.debug(tag + "Problem : ");
                // Closing the content stream releases the connection before the client is shut
                // down.
                httpResponse.getEntity().getContent().close();
                response.setError(statusLine.getReasonPhrase());
                response.setProgress(statusLine.getStatusCode());
                throw new IOException(statusLine.getReasonPhrase());
            }
        } catch (Exception e) {
            // Any exception thrown above, from URL parsing, the network or the status branch, ends
            // here with code 400 and its message.
            response.setError(e.getMessage());
            response.setProgress(400);
            LogUtils.error(tag + "Exception : " + e.getMessage());
        }
        // Read into a local so that abortRequest setting the field to null on the main thread
        // cannot turn the null check and the call into a crash.
        HttpClient client = httpClient;
        if (client != null) {
            client.getConnectionManager().shutdown();
        }
        return response;
    }

    /**
     * Aborting the POST makes a pending execute on the worker thread throw, which lands in
     * uploadInBackground's catch. Shutting down the manager then closes its connections.
     */
    public void abortRequest() {
        if (httpPost != null) {
            httpPost.abort();
            httpPost = null;
        }

        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
        }

    }

    @Override
    protected void handleResult(Response response) {
        // Success needs all three conditions: the task was not cancelled, there is a body, and no
        // error text was set.
        if (!isCancelled() && !TextUtils.isEmpty(response.getResponseBody()) && TextUtils.isEmpty(response.getError())) {
            handleResponse(response);
        } else {
            LogUtils.error("MediaFileUploader:onPostExecute - " + response.getError());
            String metadata = buildMetadataJson();
            KinsisLogger.logEvent(23, tag + " :: onPostExecute : Media uploader failed error : " + response.getError(), metadata);
            // The code comes from Response.progress, which uploadInBackground fills with a failure
            // code.
            ApiError apiError = new ApiError(response.getProgress(), response.getError());
            if (listenerRef.get() != null) {
                listenerRef.get().onComplete(response.getCache(), apiError);
            }
        }
    }

    /**
     * Counts and publishes progress only from the three-argument write; the single-array write
     * forwards bytes without counting them. After cancellation, each write flushes and closes the
     * wrapped stream and drops its bytes.
     */
    class ProgressOutputStream extends FilterOutputStream {
        int bytesWritten = 0;
        long totalBytes = 0;

        public ProgressOutputStream(OutputStream out, long totalBytes) {
            super(out);
            this.totalBytes = totalBytes;
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            if (isCancelled()) {
                out.flush();
                out.close();
                return;
            }
            out.write(buffer);
            System.out.println("Written " + buffer.length + " bytes");
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            if (isCancelled()) {
                out.flush();
                out.close();
                return;
            }
            out.write(buffer, offset, length);
            System.out.println("Written " + length + " bytes");
            bytesWritten += length;
            // Publishes once per chunk, so a file sent in 8 KB chunks reports about every 8192
            // bytes.
            publishProgress(new Integer[]{percent(bytesWritten, totalBytes)});
        }
    }

    /**
     * An SSLSocketFactory whose sockets come from its own TLS context rather than from the
     * superclass. That context uses the platform's default trust managers.
     */
    public static class DefaultTrustSocketFactory extends SSLSocketFactory {
        /**
         * The field initialiser runs before the constructor body; a missing TLS provider throws
         * the NoSuchAlgorithmException that the constructor declares.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public DefaultTrustSocketFactory(KeyStore trustStore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(trustStore);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory use the system's default trust anchors.
            tmf.init((KeyStore) null);

            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        /**
         * Builds an HTTP/1.1 client with a 120 s connect timeout and a 180 s read timeout, plain
         * http on port 80 and this factory for https on port 443, over a thread-safe connection
         * manager. If any step throws, it returns a DefaultHttpClient with library defaults
         * instead.
         */
        public static HttpClient createHttpClient() {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // A KeyStore must be loaded before use; loading with null creates an empty one.
                trustStore.load(null, null);

                SSLSocketFactory sf = new DefaultTrustSocketFactory(trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                BasicHttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, "UTF-8");

                HttpConnectionParams.setConnectionTimeout(params, 120000);
                HttpConnectionParams.setSoTimeout(params, 180000);

                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sf, 443));

                ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

                return new DefaultHttpClient(ccm, params);
            } catch (Exception e) {
                return new DefaultHttpClient();
            }
        }

        /**
         * Both createSocket overrides take sockets from sslContext, so the superclass's trust
         * store is not used for connections.
         */
        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }
    }

    /**
     * Trims every key and value before adding it. Hashtable holds no null values, so get never
     * returns null here. A null table adds no headers at all.
     */
    protected void addHeaders(HttpPost httpPost, Hashtable<String, String> headers) {
        if (headers != null) {
            final Enumeration<String> enumaration = headers.keys();
            while (enumaration.hasMoreElements()) {
                final String headerKey = enumaration.nextElement();
                final String headerName = headerKey.trim();
                final String headerValue = headers.get(headerKey).trim();
                httpPost.addHeader(headerName, headerValue);
            }
            httpPost.addHeader("gzip", "Accept-Encoding");
        }
    }

    /**
     * A null first value is skipped; otherwise the percent goes to the listener if it is still
     * alive.
     */
    protected void reportProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        LogUtils.debug("MediaFileUploader:onProgressUpdate - " + progress[0]);
        if (listenerRef != null && progress[0] != null) {
            UploadListener listener = listenerRef.get();
            if (listener != null) {
                listener.onProgress(progress[0]);
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected Response doInBackground(Request... params) {
        return this.uploadInBackground(params);
    }

    /**
     * Runs on the main thread after cancel; it aborts the POST first so that the blocked worker
     * returns promptly.
     */
    @Override
    protected void onCancelled() {
        abortRequest();
        super.onCancelled();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        reportProgress(progress);
    }

    @Override
    protected void onPostExecute(Response result) {
        handleResult(result);
    }
}
