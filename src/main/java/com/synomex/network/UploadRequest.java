package com.synomex.network;

/**
 * One file sent to the files host: the local file, the contact it goes to and the media id the
 * host files it under.
 */
public class UploadRequest extends Request {

    private String filePath;

    public UploadRequest(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
