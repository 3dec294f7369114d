/*
 * Request subtype for downloading a media file, carrying where to save it (directory and file
 * name), the owner ids and extra HTTP headers that ImageDownloadTask sends.
 */
package com.synomex.network;

import java.util.List;

import org.apache.http.message.BasicHeader;

/**
 * MediaRequest with file
 *
 */
public class MediaRequest extends Request {
    private String fileName;
    private String directory;
    private String userId;
    private List<BasicHeader> extraHeaders;
    private String accountId;
    private int priority;

    public String getAccountId() {
        return accountId;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * The file name and user id overrides keep their own fields, so values set through a
     * MediaRequest are not stored in Request's private fields of the same name.
     */
    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public int getPriority() {
        return priority;
    }

    public List<BasicHeader> getExtraHeaders() {
        return extraHeaders;
    }
}
