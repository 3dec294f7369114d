package com.synomex.scroll;

/**
 * Outcome of a profile or group photo upload (ProfileUploadManager). Each outcome goes by several
 * names; each default hands on to the next name of its kind, so the one the uploader fires reaches
 * the one the implementor overrides. The last of each kind ends the chain for an implementor that
 * takes no interest in that outcome.
 */
public interface UploadListener2 {

    default void onUploadComplete() { onUploadSuccess(); }

    default void onUploadSuccess() { onUploaded(); }

    default void onUploaded() { onGroupIconUpdated(); }

    default void onGroupIconUpdated() { }

    default void onUploadFailed() { onUploadFailure(); }

    default void onUploadFailure() { }
}
