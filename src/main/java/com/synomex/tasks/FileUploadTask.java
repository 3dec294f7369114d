package com.synomex.tasks;

import android.os.AsyncTask;

import com.synomex.config.Constants;
import com.synomex.handlers.upload.UploadCallback;
import com.synomex.model.Contact2;
import com.synomex.network.Response;
import com.synomex.network.UploadRequest;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Sends a local file to a contact through the files host ({filesUrl}/upload, headers token, key
 * and userid), one task per contact: create hands back the contact's task while it runs. The
 * callback gets the host's reply, or null when the upload did not complete.
 */
public class FileUploadTask extends AsyncTask<Void, Void, Response> {

    private static final HashMap<String, FileUploadTask> tasks = new HashMap<>();

    private final String userId;
    private String filePath;
    private String authToken;
    private UploadCallback callback;
    private UploadRequest request;
    private boolean running;

    private FileUploadTask(String userId) {
        this.userId = userId;
    }

    public static synchronized FileUploadTask create(Contact2 contact) {
        FileUploadTask task = tasks.get(contact.userId);
        if (task == null) {
            task = new FileUploadTask(contact.userId);
            tasks.put(contact.userId, task);
        }
        return task;
    }

    public boolean isRunning() {
        return running;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setCallback(UploadCallback callback) {
        this.callback = callback;
    }

    public void start() {
        running = true;
        request = new UploadRequest(filePath);
        request.setUrl(Constants.ApiEndpoints.uploadFilesUrl + "/upload");
        request.setUserId(userId);
        request.setMediaId(UUID.randomUUID().toString());
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Response doInBackground(Void... params) {
        try {
            File file = new File(filePath);
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                    .build();
            Request httpRequest = new Request.Builder().url(request.getUrl())
                    .header("token", authToken == null ? "" : authToken)
                    .header("key", request.getMediaId())
                    .header("userid", userId)
                    .post(body).build();
            okhttp3.Response reply = new OkHttpClient().newCall(httpRequest).execute();
            Response response = new Response();
            response.setResponseCode(reply.code());
            response.setResponseBody(reply.body().string());
            // The host answers {statusCode:0, mediaID} when it has the file.
            return reply.isSuccessful() && new JSONObject(response.getResponseBody()).optInt("statusCode", -1) == 0 ? response : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Response response) {
        synchronized (FileUploadTask.class) {
            tasks.remove(userId);
        }
        running = false;
        if (callback != null) {
            callback.onUploadComplete(request, response);
        }
    }
}
