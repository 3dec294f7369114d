package com.synomex.utils;

import android.os.Build;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.network.FileUploadTask;
import com.synomex.network.Request;
import com.synomex.prefs.PreferenceStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * This utility class provides an abstraction layer for sending multipart HTTP
 * POST requests to a web server.
 */
public class MultipartUtility {
    private final String boundary;
    private OutputStream outputStream;
    private PrintWriter writer;
    private String charset;
    private HttpURLConnection connection;

    /**
     * This constructor initializes a new HTTP POST request with content type
     * is set to multipart/form-data
     *
     * @param request       the request describing the upload target
     * @param charset       charset used for the multipart headers
     * @param socketTimeout connect and read timeout in milliseconds
     * @throws IOException if the connection cannot be opened
     */
    public MultipartUtility(Request request, String charset, int socketTimeout) throws IOException {
        this.charset = charset;
        // creates a unique boundary based on time stamp
        boundary = "===" + System.currentTimeMillis() + "===";
        URL url = new URL(request.getUrl());
        connection = AppUtils.openConnection(url);
        PreferenceStore preferenceStore = new PreferenceStore(App.getInstance().getApplicationContext());
        // Every header must be set before getOutputStream connects below, because request
        // properties cannot be changed once the connection is open.
        connection.setRequestProperty("token".toLowerCase(), preferenceStore.getUserToken());
        connection.setRequestProperty("organizationID".toLowerCase(), AuthenticatedUser.getInstance().getOrgId());
        // Retried sends name the cached message and its media; first sends name the recipient
        // instead.
        if (request.isRetryEnabled()) {
            addMessageHeaders(request, connection);
        } else {
            addRecipientHeader(request, connection);
        }
        connection.setConnectTimeout(socketTimeout);
        connection.setReadTimeout(socketTimeout);
        // Streams the body in 1024-byte chunks, so a large file does not have to be buffered to
        // compute a Content-Length. This must be set before connecting.
        connection.setChunkedStreamingMode(1024);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // HONEYCOMB_MR2 is API 13. The http.keepAlive property applies to the whole process, so it
        // also turns off connection reuse for later HttpURLConnection use elsewhere in the app.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            connection.setRequestProperty("Connection", "close");
            System.setProperty("http.keepAlive", "false");
        }
        // This opens the connection, so no request setup may come after it.
        outputStream = connection.getOutputStream();
        // Auto-flush only fires on println, printf and format, so the append calls in this class
        // flush explicitly.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    /**
     * Requires the request to carry a cached message that has an attachment.
     */
    private void addMessageHeaders(final Request request, HttpURLConnection connection) {
        ChatMessage chatMessage = request.getCache();
        this.connection.setRequestProperty("messageID".toLowerCase(), chatMessage.getMessageId());
        this.connection.setRequestProperty("mediaID".toLowerCase(), chatMessage.getAttachment().getMediaId());
    }

    /**
     * A storage id takes precedence over a user id. With neither, no recipient header is sent.
     */
    private void addRecipientHeader(final Request request, HttpURLConnection connection) {
        String key = null;
        String value = null;
        if (request.getStorageId() != null) {
            key = "groupId".toLowerCase();
            value = request.getStorageId();
        } else if (request.getUserId() != null) {
            key = "userId".toLowerCase();
            value = request.getUserId();
        } else {
            return;
        }
        connection.setRequestProperty(key, value);
    }

    /**
     * Completes the request and receives response from the server.
     *
     * @return the response body in case the server returned
     * status OK, otherwise an exception is thrown.
     * @throws Exception if the server did not answer with status OK or reading failed
     */
    public String finish() throws Exception {
        // Ends the last part, then writes the closing delimiter, which carries two trailing
        // dashes.
        writer.append("\r\n").flush();
        writer.append("--" + boundary + "--").append("\r\n");
        // Closing the writer also closes the request body stream.
        writer.close();

        StringBuilder response = new StringBuilder();
        try {
            // checks server's status code first
            int status = connection.getResponseCode();
            // Only 200 counts as success; any other code, including other 2xx codes, throws.
            if (status == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                try {
                    String line = null;
                    // readLine drops line breaks, so a multi-line body comes back joined into one line.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                } finally {
                    reader.close();
                }
            } else {
                throw new IOException("Server returned non-OK status: " + status);
            }
        } finally {
            connection.disconnect();
        }
        return response.toString();
    }

    /**
     * Adds a upload file section to the request
     *
     * @param attachmentName name attribute in <input type="file" name="..." />
     * @param file           a File to be uploaded
     * @param task           the upload task; writing stops once it is cancelled
     * @throws IOException if the file cannot be read or written
     */
    public void addFilePart(String attachmentName, File file, FileUploadTask task) throws IOException {
        String fileName = file.getName();
        // Each part starts with a delimiter line, and the blank line after its headers separates
        // them from the file bytes.
        writer.append("--" + boundary).append("\r\n");
        // With an empty name, no Content-Disposition line is written at all.
        if (!TextUtils.isEmpty(attachmentName))
            writer.append("Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" + fileName + "\"")
                    .append("\r\n");
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        writer.append("Content-Type: " + (contentType != null ? contentType : "application/octet-stream")).append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // Headers go through the buffered writer but file bytes go straight to outputStream. This
        // flush keeps the headers ahead of the data.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(file);
        byte[] buffer = new byte[1024];
        int bytesRead = -1;
        LogUtils.info("MultipartUtility : addFilePart : Total Bytes-" + file.length());

        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // On cancel, the chunk already read is dropped, and the part is still closed with a
                // line break below.
                if (task.isCancelled())
                    break;
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }
        // This line break must come before the next delimiter.
        writer.append("\r\n");
        writer.flush();
    }
}
