package com.synomex.image;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.config.Constants;
import com.synomex.fragments.BaseFragment;
import com.synomex.model.ApiError;
import com.synomex.model.ItemRecord;
import com.synomex.network.Request;
import com.synomex.prefs.PreferenceStore;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;

import java.io.File;
import java.util.HashMap;

/**
 * Uploads one file of a web app's offline data (an AppMediaDetails record) to the files host, or
 * to the page's own upload address when one is given, then stores the media id, upload date and
 * status on the record. One uploader per file name; a ProfileUploadTask carries the bytes.
 */
public class FileUploader implements BaseFragment.OnSelectionListener {

    /** AppMediaDetails uploadStatus: 1 uploaded (ItemRecord.isActive), 0 not uploaded. */
    private static final int STATUS_UPLOADED = 1;
    private static final int STATUS_NOT_UPLOADED = 0;

    private static HashMap<String, FileUploader> uploaders = new HashMap<>();

    private ItemRecord item;
    private String filePath;
    private String uploadUrl;
    private String appId;
    private String authToken;
    private FileUploadListener listener;
    private ProfileUploadTask uploadTask;

    /**
     * Told once when the upload ends; the request carries the record as its task.
     */
    public interface FileUploadListener {

        void onSuccess(Request request);

        void onFailure(Request request);
    }

    private FileUploader(ItemRecord item) {
        this.item = item;
    }

    /**
     * The uploader already kept for the record's file name, or a new one; the latest record object
     * is the one updated.
     */
    public static FileUploader create(ItemRecord item) {
        FileUploader uploader = uploaders.get(item.getSubtitle());
        if (uploader == null) {
            uploader = new FileUploader(item);
            uploaders.put(item.getSubtitle(), uploader);
        }
        uploader.item = item;
        return uploader;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setListener(FileUploadListener listener) {
        this.listener = listener;
    }

    public boolean isUploading() {
        return uploadTask != null && !uploadTask.isCancelled();
    }

    /**
     * Posts the file with the user's token and a new media id as its key. Does nothing while an
     * upload of this file runs.
     */
    public void start() {
        if (isUploading()) {
            return;
        }
        Request request = new Request();
        request.setUrl(TextUtils.isEmpty(uploadUrl)
                ? Constants.ApiEndpoints.uploadFilesUrl + File.separator + Constants.ApiEndpoints.uploadPath
                : uploadUrl);
        request.setTask(item);
        request.setTitle(filePath);
        request.setFileName(item.getSubtitle());
        request.setMediaId(AppUtils.generateId());
        request.addHeader("token", new PreferenceStore(App.getInstance().getApplicationContext()).getUserToken());
        request.addHeader("key", request.getMediaId());
        if (!TextUtils.isEmpty(appId))
            request.addHeader("appid", appId);
        if (!TextUtils.isEmpty(authToken))
            request.addHeader("authtoken", authToken);

        uploadTask = new ProfileUploadTask(300000, this);
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Stops a running upload; the uploader is forgotten so a later create starts afresh.
     */
    public void cancel() {
        if (uploadTask != null) {
            uploadTask.cancel(true);
            uploadTask = null;
        }
        uploaders.remove(item.getSubtitle());
    }

    @Override
    public void onSessionUpdate(Request request, ApiError error) {
        uploadTask = null;
        if (error == null) {
            item.setLink(request.getMediaId());
            item.setImageUrl(String.valueOf(ChatUtils.now()));
            item.setStatus(STATUS_UPLOADED);
            uploaders.remove(item.getSubtitle());
        } else {
            item.setStatus(STATUS_NOT_UPLOADED);
        }
        item.save(App.getInstance().getApplicationContext());

        if (listener != null) {
            if (error == null)
                listener.onSuccess(request);
            else
                listener.onFailure(request);
        }
    }
}
