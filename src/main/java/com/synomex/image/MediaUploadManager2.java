/*
 * Coordinates the upload of one chat attachment per media id. obtain validates the message and
 * returns the manager cached for its media id, or registers a new one. startOrQueue then either
 * runs a MediaFileUploader with a request chosen by the message's file bucket type or, once the
 * file is uploaded, hands the message to ChatManager. The uploader reports back through onProgress
 * and onComplete, which update and save the attachment, drop the cache entry on success and
 * forward each event to the listeners.
 */
package com.synomex.image;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.config.Constants.ApiEndpoints;
import com.synomex.model.ApiError;
import com.synomex.model.ChatMessage;
import com.synomex.network.Request;
import com.synomex.prefs.PreferenceStore;
import com.synomex.scroll.UploadListener;
import com.synomex.service.ChatManager;
import com.synomex.utils.ChatUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton like a Media upload manager
 *
 */
public class MediaUploadManager2 implements UploadListener {

    /**
     * Static cache keyed by media id. An entry is removed only after a successful upload, so a
     * failed or cancelled upload keeps its manager for the next obtain.
     */
    private static HashMap<String, MediaUploadManager2> managers = new HashMap<>();

    private static HashMap<String, WeakReference<MediaFileUploader>> tasksByMediaId = new HashMap<>();
    private ArrayList<WeakReference<UploadListener>> listeners = new ArrayList<>();

    private MediaFileUploader uploadTask;
    private ChatMessage message;
    private UploadListener listener;

    private MediaUploadManager2(ChatMessage message) {
        this.message = message;
    }

    /**
     * A second call with the same media id returns the first manager, which keeps the message it
     * was created with. Any validation failure or other exception is printed and null is returned,
     * so callers must check for null.
     */
    public static MediaUploadManager2 obtain(ChatMessage message) {
        MediaUploadManager2 obtainedManager = null;
        try {

            validate(message);

            obtainedManager = findCached(message);

            if (obtainedManager == null) {
                obtainedManager = new MediaUploadManager2(message);
                managers.put(message.getAttachment().getMediaId(), obtainedManager);
            } 

        } catch (Exception e) {
            e.printStackTrace();
        }
        return obtainedManager;
    }

    private static void validate(ChatMessage message) {
        if (message == null) {
            throw new NullPointerException("Couldn't null message object");
        }

        if (message.getAttachment() == null) {
            throw new NullPointerException("Couldn't null media message object");
        }

        if (TextUtils.isEmpty(message.getAttachment().getMediaId())) {
            throw new IllegalArgumentException("Message media Id can't be null or empty");
        }
    }

    private static MediaUploadManager2 findCached(ChatMessage message) {
        return managers.get(message.getAttachment().getMediaId());
    }

    private void removeCached(ChatMessage message) {
        managers.remove(message.getAttachment().getMediaId());
    }

    /**
     * The null check stops a second task from starting while one is running. The thread pool
     * executor lets several uploads run at once instead of sharing the single serial executor.
     */
    private void startUploadTask() {
        if(uploadTask == null) {
            message.updateAttachmentCounter();
            Request request = createRequest();
            uploadTask = new MediaFileUploader(300000, this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            } else {
                uploadTask.execute(request);
            }
        }
    }

    private void queueToChat(ChatMessage message) {

        ChatManager.getInstance(App.getInstance().getApplicationContext()).queueMessage(message);
    }

    /**
     * Starts from the Google Drive request, then replaces the URL and swaps the integrationtype
     * header. The old value is removed first so only dropbox remains; buildOneDriveRequest does
     * the same for onedrive.
     */
    private Request buildDropboxRequest() {

        Request request = buildGoogleDriveRequest();
        request.setUrl(ApiEndpoints.uploadFilesUrl + File.separator + ApiEndpoints.dropboxUploadPath);
        request.getHeaders().remove("integrationType".toLowerCase());
        request.addHeader("integrationType".toLowerCase(), "dropbox");

        return request;
    }

    private Request buildOneDriveRequest() {
        Request request = buildGoogleDriveRequest();
        request.setUrl(ApiEndpoints.uploadFilesUrl + File.separator + ApiEndpoints.oneDriveUploadPath);
        request.getHeaders().remove("integrationType".toLowerCase());
        request.addHeader("integrationType".toLowerCase(), "onedrive");

        return request;
    }

    private Request buildGoogleDriveRequest() {

        Request request = buildBaseRequest();
        request.setUrl(ApiEndpoints.uploadFilesUrl + File.separator + ApiEndpoints.googleUploadPath);
        request.addHeader("filename", message.getAttachment().getFileName());
        request.addHeader("contentsize", String.valueOf(message.getAttachment().getFileSize()));
        request.addHeader("contenttype", "application/octet-stream");
        request.addHeader("userid", message.getSenderId());
        request.addHeader("orgid", message.getOrgId());
        request.addHeader("integrationtype", "googledrive");

        return request;
    }

    /**
     * Every request variant starts here. Retry is on, the message is attached through setCache,
     * and the stored user token and the media id are sent as the token and key headers.
     */
    private Request buildBaseRequest() {

        PreferenceStore store = new PreferenceStore(App.getInstance().getApplicationContext());

        Request request = new Request();
        request.setUrl(ApiEndpoints.uploadFilesUrl + File.separator + ApiEndpoints.uploadPath);
        request.setRetryEnabled(true);
        request.setCache(message);
        request.addHeader("token".toLowerCase(), store.getUserToken());
        request.addHeader("key".toLowerCase(), message.getAttachment().getMediaId());
        request.addHeader("filename", message.getAttachment().getFileName());

        return request;
    }

    /**
     * An uploadedDate of 0 means the file is not yet uploaded, so the upload starts. An uploaded
     * file whose syncDate is 0 is queued to chat, and when both dates are set nothing happens.
     */
    public void startOrQueue() {
        if(message.getAttachment().getUploadedDate() == 0) {
            startUploadTask();
        } else if(message.getSyncDate() == 0) {
            queueToChat(message);
        }
    }

    /**
     * Listeners whose referents have been collected are skipped but left in the list. The single
     * listener set through setListener is called last.
     */
    @Override
    public void onProgress(int progress) {
        for (WeakReference<UploadListener> weakListener : listeners) {
            if (weakListener.get() != null) {
                weakListener.get().onProgress(progress);
            }
        }

        if (listener != null) {
            listener.onProgress(progress);
        } 
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    /**
     * On error the uploaded date returns to 0 and the error status code is stored, which marks the
     * attachment as not uploaded again. On success the status becomes 0, the date becomes now, and
     * the message is queued. Clearing uploadTask at the end lets a new task start.
     */
    @Override
    public void onComplete(ChatMessage message, ApiError error) {

        if (error != null) {
            message.getAttachment().setUploadedDate(0);
            message.getAttachment().setUploadStatus(error.getStatusCode());
            message.getAttachment().save(App.getInstance().getApplicationContext());
        } else if(message != null) {
            message.getAttachment().setUploadStatus(0);
            message.getAttachment().setUploadedDate(ChatUtils.now());
            message.getAttachment().save(App.getInstance().getApplicationContext());
            removeCached(message);
            queueToChat(message);
        }
        
        for (WeakReference<UploadListener> weakListener : listeners) {
            if (weakListener.get() != null) {
                weakListener.get().onComplete(message, error);
            } 
        }

        if (listener != null) {
            listener.onComplete(message, error);
        }

        uploadTask = null;
    }

    /**
     * Clears uploadTask so a later startOrQueue can begin a fresh task. The cache entry is kept.
     */
    public void cancelUpload() {
        if (uploadTask != null && !uploadTask.isCancelled()) {
            uploadTask.cancel(true);
            uploadTask = null;
        }
    }

    /**
     * Bucket types 1, 2 and 3 select Google Drive, OneDrive and Dropbox. Any other value uses the
     * plain upload path.
     */
    public Request createRequest() {

        switch (message.getFileBucketType()) {

            // Google Drive
            case 1:
                return buildGoogleDriveRequest();

            // OneDrive
            case 2:
                return buildOneDriveRequest();

            // Dropbox
            case 3:
                return buildDropboxRequest();

            default:
                return buildBaseRequest();
        }
    }
    
    public boolean isUploading() {
        return uploadTask != null && !uploadTask.isCancelled();
    }

}
