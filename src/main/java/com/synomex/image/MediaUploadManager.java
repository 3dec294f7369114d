/*
 * Keeps at most one upload controller per attachment media id in a static map, so every caller
 * asking about the same message gets the same object and the same running task. startUpload
 * records a retry and a timestamp on the attachment, saves it, and runs the task on the
 * thread-pool executor where the platform has one. The task calls back into this object as an
 * UploadListener, which passes progress and completion on to the weak listeners and to the single
 * strong listener. A completion without error removes the map entry, and every completion clears
 * the task so that a later startUpload can run again.
 */
package com.synomex.image;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.synomex.config.Constants;
import com.synomex.model.ApiError;
import com.synomex.model.ChatMessage;
import com.synomex.network.MediaRequest;
import com.synomex.scroll.UploadListener;
import com.synomex.utils.ChatUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

//one manager per media id; starts the upload task and forwards its callbacks
public class MediaUploadManager implements UploadListener {
    /**
     * Keyed by media id. Entries stay after a failed or cancelled upload and are removed only when
     * an upload completes without error.
     */
    private static HashMap<String, MediaUploadManager> instances = new HashMap<>();
    private ChatMessage message;
    private UploadListener listener;
    /**
     * Each weak listener is skipped once its referent has been collected.
     */
    private ArrayList<WeakReference<UploadListener>> weakListeners = new ArrayList<>();
    private MediaDownloadTask uploadTask;

    private MediaUploadManager(ChatMessage message) {
        this.message = message;
    }

    /**
     * Returns null when validation fails, because the exception is caught here. When an entry
     * exists, the stored manager and its original message are returned, and the message passed in
     * is not used.
     */
    public static MediaUploadManager getOrCreate(ChatMessage message) {
        MediaUploadManager instance = null;
        try {
            validate(message);

            instance = find(message);
            if (instance == null) {
                instance = new MediaUploadManager(message);
                instances.put(message.getAttachment().getMediaId(), instance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * Does no validation, so the message and its attachment must be non-null.
     */
    public static MediaUploadManager find(ChatMessage message) {
        return instances.get(message.getAttachment().getMediaId());
    }

    private static void validate(ChatMessage message) {
        if (message == null) {
            throw new NullPointerException("Couldn't null message object");
        } else if (message.getAttachment() == null) {
            throw new NullPointerException("Couldn't null media message object");
        } else if (TextUtils.isEmpty(message.getAttachment().getMediaId())) {
            throw new IllegalArgumentException("Message media Id can't be null or empty");
        }
    }

    /**
     * Does nothing while a task is held. Each start adds one to the retry count and saves the
     * attachment before the upload begins.
     */
    public void startUpload() {
        if (uploadTask == null) {
            MediaRequest request = new MediaRequest();
            request.setUrl(Constants.ApiEndpoints.uploadFilesUrl
                    + File.separator
                    + Constants.ApiEndpoints.downloadPath);
            request.setPriority(message.getMessageType());
            request.setCache(message);
            message.getAttachment().setRetryCount(message.getAttachment().getRetryCount() + 1);
            // Because the date is set here, startUploadIfPending no longer sees this attachment as
            // pending once a start has happened.
            message.getAttachment().setUploadedDate(ChatUtils.now());
            message.getAttachment().save(com.synomex.App.getInstance().getApplicationContext());
            uploadTask = new MediaDownloadTask(this);
            // From Honeycomb on, a plain execute runs tasks one at a time, so the thread pool is
            // used to let uploads proceed side by side.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            } else {
                uploadTask.execute(request);
            }
        }
    }

    private void removeInstance(ChatMessage message) {
        instances.remove(message.getAttachment().getMediaId());
    }

    /**
     * A zero upload date marks an attachment that has never been started or uploaded.
     */
    public void startUploadIfPending() {
        if (message.getAttachment().getUploadedDate() == 0) {
            startUpload();
        }
    }

    @Override
    public void onProgress(int progress) {
        for (WeakReference<UploadListener> listener : weakListeners) {
            if (listener.get() != null) {
                listener.get().onProgress(progress);
            }
        }

        if (this.listener != null) {
            this.listener.onProgress(progress);
        }
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete(ChatMessage message, ApiError error) {
        for (WeakReference<UploadListener> listener : weakListeners) {
            if (listener.get() != null) {
                listener.get().onComplete(message, error);
            }
        }

        if (this.listener != null) {
            this.listener.onComplete(message, error);
        }

        if (error == null && message != null) {
            removeInstance(message);
        }

        // Cleared on both success and error, so isUploading turns false and startUpload may run
        // again.
        uploadTask = null;
    }

    /**
     * Interrupts the task and forgets it but keeps the map entry, so getOrCreate still returns
     * this manager afterwards.
     */
    public void cancel() {
        if (uploadTask != null && !uploadTask.isCancelled()) {
            uploadTask.cancel(true);
            uploadTask = null;
        }
    }

    public boolean isUploading() {
        return uploadTask != null && !uploadTask.isCancelled();
    }
}
