package com.synomex.handlers.upload;

import com.synomex.network.Response;
import com.synomex.network.UploadRequest;

/**
 * Told once when a file upload ends: the response is null when the upload did not complete.
 */
public interface UploadCallback {

    void onUploadComplete(UploadRequest request, Response response);
}
