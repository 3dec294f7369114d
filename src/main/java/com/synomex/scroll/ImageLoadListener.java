package com.synomex.scroll;

/**
 * Outcome of an image download (ImageDownloadTask). Each outcome goes by several names; each
 * default hands on to the next name of its kind, so the one the task fires reaches the one the
 * implementor overrides.
 */
public interface ImageLoadListener {

    default void onDownloadComplete() { onDownloadSuccess(); }

    default void onDownloadSuccess() { onProfileUpdated(); }

    default void onProfileUpdated() { onImageUpdated(); }

    default void onImageUpdated() { }

    default void onImageDownloaded(String path) { onPhotoSelected(path); }

    default void onPhotoSelected(String path) { onStatusChanged(path); }

    default void onStatusChanged(String path) { }

    default void onDownloadFailed() { }
}
