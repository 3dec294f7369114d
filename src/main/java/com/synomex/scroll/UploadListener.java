package com.synomex.scroll;

import com.synomex.model.ApiError;
import com.synomex.model.ChatMessage;

/**
 * Progress and end of a chat media upload or download; the error is null on success.
 */
public interface UploadListener {

    void onProgress(int progress);

    void onComplete(ChatMessage message, ApiError error);
}
