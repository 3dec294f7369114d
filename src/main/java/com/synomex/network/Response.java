/*
 * Result holder filled by the network tasks. A null or empty error means success to their
 * post-execute checks, and the body, response code, progress and related records are carried to
 * listeners.
 */
package com.synomex.network;

import com.synomex.model.ChatMessage;
import com.synomex.model.ItemRecord;
import com.synomex.scroll.UploadListener2;

public class Response {
    /**
     * Holds a readable message, such as one of the shared texts in RequestTask or an exception's
     * message from FileUploadTask.
     */
    private String error;
    private String responseBody;
    private int progress;
    /**
     * RequestTask sets this from Request.responseCode.
     */
    private int responseCode;
    private UploadListener2 dataHandler;
    private ItemRecord task;
    private ChatMessage cache;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setDataHandler(UploadListener2 dataHandler) {
        this.dataHandler = dataHandler;
    }

    public void setTask(ItemRecord task) {
        this.task = task;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public ItemRecord getTask() {
        return task;
    }

    public int getProgress() {
        return progress;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public ChatMessage getCache() {
        return cache;
    }

    public void setCache(ChatMessage cache) {
        this.cache = cache;
    }

}
