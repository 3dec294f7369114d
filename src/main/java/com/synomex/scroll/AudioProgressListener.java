package com.synomex.scroll;

import com.synomex.model.ChatMessage;

/**
 * Playback progress of an audio message. The start and completion callbacks go by two names
 * each; either default hands on to the other, so an implementor overrides the one it uses.
 */
public interface AudioProgressListener {

    void onProgress(int position);

    default void onSeekProgress(int position, int duration) { onStart(position, duration); }

    default void onStart(int position, int duration) { onSeekProgress(position, duration); }

    default void onMessageComplete(ChatMessage message) { onCompleted(message); }

    default void onCompleted(ChatMessage message) { onMessageComplete(message); }
}
