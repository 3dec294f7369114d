package com.synomex.scroll;

import com.synomex.model.ChatMessage;
import com.synomex.model.ApiError;

/**
 * Progress and end of a media upload or download of a chat message; the error is null on success.
 */
public interface TransferListener {

    void onProgress(int progress);

    void onComplete(ChatMessage message, ApiError error);
}
