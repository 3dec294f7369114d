/*
 * Mutable holder for one HTTP call: target, method, body, content type, headers, the listener and
 * data handler to notify, and related chat and item records. RequestTask sends the header table as
 * HTTP headers. FileUploadTask reads the same table as form field names mapped to file paths, so
 * its meaning depends on which task runs the request.
 */
package com.synomex.network;

import com.synomex.model.ChatMessage;
import com.synomex.model.ItemRecord;
import com.synomex.scroll.CreateTeamListener;
import com.synomex.scroll.UploadListener2;

import java.util.Hashtable;

public class Request {
    private String url;
    private String method;
    private String body;
    private String contentType;
    /**
     * RequestTask copies this value into the Response before sending and again on success.
     */
    public int responseCode;
    private Hashtable<String, String> headers;
    private CreateTeamListener listener;
    private UploadListener2 dataHandler;
    private ItemRecord task;
    private ChatMessage cache;
    private boolean retryEnabled;
    private String userId;
    private String label;
    private String storageId;
    private String fileName;
    private String title;
    private String mediaId;


    public void setListener(CreateTeamListener listener) {
        this.listener = listener;
    }

    public void setTask(ItemRecord task) {
        this.task = task;
    }

    public void setCache(ChatMessage cache) {
        this.cache = cache;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The table is created on the first call, so getHeaders returns null until then; a repeated
     * key replaces its value, and Hashtable throws NullPointerException for a null key or value.
     */
    public void addHeader(String key, String value) {
        if (headers == null)
            headers = new Hashtable<>();

        headers.put(key, value);
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public String getFileName() {
        return fileName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public ItemRecord getTask() {
        return task;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public UploadListener2 getDataHandler() {
        return this.dataHandler;
    }

    public void setStorageId(String storageId) {
        this.storageId = storageId;
    }

    public CreateTeamListener getListener() {
        return listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContentType() {
        return contentType;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getBody() {
        return body;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the live table, not a copy, so changes made through it affect the request.
     */
    public Hashtable<String, String> getHeaders() {
        return this.headers;
    }

    public void reset() {

    }

    public String getStorageId() {
        return storageId;
    }

    public ChatMessage getCache() {
        return cache;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public String getTitle() {
        return title;
    }

    public String getMediaId() {
        return mediaId;
    }

}
