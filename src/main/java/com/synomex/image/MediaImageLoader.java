/*
 * Builds thumbnails for chat message attachments on a background thread and shows them in image
 * views. displayMedia serves a cached bitmap keyed by the row id. Otherwise it cancels a load
 * bound to the view for another row, shows a placeholder TaskDrawable that points back at a new
 * task, and runs that task on the thread pool. The task decodes the attachment's Base64 thumbnail,
 * builds one from the local file, or downloads it and stores it on the attachment, then caches the
 * result. onPostExecute sets the bitmap only while the view's drawable still points at that task;
 * startDownload runs a viewless task just to fill the cache.
 */
package com.synomex.image;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.config.Constants;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.utils.AppUtils;
import com.synomex.utils.BitmapUtils;
import com.synomex.utils.FileUtils;
import com.synomex.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import com.synomex.utils.KinsisLogger;

/**
 * Takes one ChatMessage as input and yields its thumbnail bitmap, or null when none could be
 * produced.
 */
public class MediaImageLoader extends AsyncTask<ChatMessage, Void, Bitmap> {

    private static final String TAG = "c";
    /**
     * Held weakly so a queued or running task does not keep a discarded view alive; tasks from
     * startDownload wrap null here.
     */
    private WeakReference<ImageView> viewRef;
    private int size;
    /**
     * Assigned from the message row id only when doInBackground starts, so until then it holds 0
     * and shouldStartLoad compares against that value.
     */
    private long mediaId;


    public MediaImageLoader(ImageView imageView, int imageSize) {
        this.size = imageSize;
        viewRef = new WeakReference<>(imageView);
    }

    /**
     * Message type 1 is decoded from the local file scaled to the given width, and type 2 gets a
     * video frame thumbnail; any other type, any exception and OutOfMemoryError all end in a null
     * return instead of a throw.
     */
    public static Bitmap createThumbnail(ChatMessage cachedMessage, int size) {
        Bitmap thumbnailBitmap = null;
        try {
            switch (cachedMessage.getMessageType()) {
                case 1: // image
                    thumbnailBitmap = BitmapUtils.decodeFileToWidth(cachedMessage.getAttachment().getLocalPath(), size);
                    break;
                case 2: // video
                    // High-resolution attachments get the larger MINI_KIND frame, the rest the
                    // smaller MICRO_KIND one.
                    int mode = cachedMessage.getAttachment().isHighResolution() ?
                            MediaStore.Video.Thumbnails.MINI_KIND : MediaStore.Video.Thumbnails.MICRO_KIND;
                    thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(cachedMessage.getAttachment().getLocalPath(), mode);
                    break;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thumbnailBitmap;
    }

    private static MediaImageLoader getTaskFromView(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof TaskDrawable) {
                TaskDrawable downloadedDrawable = (TaskDrawable) drawable;
                return downloadedDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * Returns the Base64 text of the response body, or null on a non-200 status or any error. On
     * success it also writes that text onto the attachment and saves it, which is the result
     * loadBitmap actually reads back.
     */
    private String downloadMediaThumb(String mURL, ChatMessage msg) {

        String encodedImage = null;

        HttpURLConnection connection = null;
        int responseCode = -1;
        InputStream is = null;
        ByteArrayOutputStream outputStream = null;
        try {
            connection = openConnection(mURL);
            responseCode = connection.getResponseCode();
            LogUtils.debug(TAG + ":downloadMediaThumb : " + mURL);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                LogUtils.error(TAG + ":downloadMediaThumb : can't connect to server :: " + "response code: " + responseCode);
                return null;
            }
            is = connection.getInputStream();
            byte[] mBuffer = new byte[1024];


            outputStream = new ByteArrayOutputStream();

            int bufferLength;
            // The whole body is gathered in memory in 1 KB reads before encoding, so the thumbnail
            // size bounds the memory used.
            while ((bufferLength = is.read(mBuffer)) != -1) {
                outputStream.write(mBuffer, 0, bufferLength);
            }
            byte[] byteArray = outputStream.toByteArray();
            // Flag 0 is Base64.DEFAULT, the same text form that BitmapUtils.decodeBase64 is later
            // given.
            encodedImage = Base64.encodeToString(byteArray, 0);
            msg.getAttachment().setThumbnail(encodedImage);
            msg.getAttachment().save(App.getInstance().getApplicationContext());

        } catch (IOException ioException) {
            KinsisLogger.logDebug("AsyncImagePresenter :: downloadMediaThumb : IOException = " + ioException.getMessage());
            ioException.printStackTrace();
        } catch (Exception e) {
            KinsisLogger.logDebug("AsyncImagePresenter :: downloadMediaThumb : Exception = " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ioException) {
                KinsisLogger.logDebug("AsyncImagePresenter :: downloadMediaThumb : IOException = " + ioException.getMessage());
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return encodedImage;
    }

    /**
     * Any failure while configuring or connecting is logged and turned into a plain IOException,
     * so callers only see "Error connecting" and not the first cause.
     */
    @SuppressLint("DefaultLocale")
    private HttpURLConnection openConnection(String url) throws IOException {
        URLConnection conn;
        KinsisLogger.logEmit("AsyncImagePresenter :: OpenHttpConnection : Request URL: " + url);
        URL mURL = new URL(url);
        conn = mURL.openConnection();
        AppUtils.openConnection(mURL);
        try {
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                httpConn.setRequestProperty("Connection", "close");
                // This system property is process-wide, so it turns off keep-alive for every later
                // HttpURLConnection in the app, not just this one.
                System.setProperty("http.keepAlive", "false");
            }
            httpConn.connect();
            return httpConn;
        } catch (Exception e) {
            KinsisLogger.logDebug("AsyncImagePresenter :: OpenHttpConnection : Exception = " + e.getMessage());
        }
        throw new IOException("Error connecting");
    }

    /**
     * The size comes from a dimension resource in pixels, truncated to int. With no view the
     * bitmap is only cached, which lets a later displayMedia call show it at once.
     */
    public static void startDownload(ChatMessage message) {
        int imageSize = (int) App.getInstance().getResources().getDimension(R.dimen.image_size_250);
        MediaImageLoader loadTask = new MediaImageLoader(null, imageSize);
        try {
            loadTask.executeOnExecutor(THREAD_POOL_EXECUTOR, message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false only when the view already has a live task for the same row id, so that load
     * is reused. A task for another row, or one marked -1, is cancelled and a new load is allowed.
     */
    private static boolean shouldStartLoad(long rowId, ImageView imageView) {
        MediaImageLoader loadAsyncTask = getTaskFromView(imageView);
        if (loadAsyncTask != null) {
            long taskRowId = loadAsyncTask.mediaId;
            if ((taskRowId == -1) || taskRowId != rowId) {
                loadAsyncTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * A local file wins over the server. A thumbnail value starting with "thumb" is treated as a
     * server file name and any other value leads to a null result here.
     */
    private Bitmap loadBitmap(ChatMessage msg) {
        Bitmap bitmap = null;
        String attachment = msg.getAttachment().getThumbnail();

        if (FileUtils.exists(msg.getAttachment().getLocalPath())) {
            bitmap = createThumbnail(msg, size);
        } else if (!TextUtils.isEmpty(attachment) && attachment.startsWith("thumb")) {
            // For a thumbnail named "thumb_42.jpg" this gives imagesPath + orgId +
            // "/small/thumb_42.jpg".
            String downloadImageUrl = Constants.imagesPath + AuthenticatedUser.getInstance().getOrgId() + "/" + "small" + "/" + msg.getAttachment().getThumbnail();
            // stores the downloaded thumbnail on the attachment
            downloadMediaThumb(downloadImageUrl, msg);
            // Decodes whatever the attachment holds after the download attempt; if the download
            // failed, that is the earlier value.
            bitmap = BitmapUtils.decodeBase64(msg.getAttachment().getThumbnail());
        }
        return bitmap;
    }

    @Override
    protected Bitmap doInBackground(ChatMessage... params) {
        Bitmap bitmap = null;
        mediaId = params[0].rowId;
        bitmap = App.getInstance().getCachedBitmap(String.valueOf(params[0].rowId));

        if (bitmap == null) {
            try {
                // File and audio messages never touch the network or local media; only their
                // stored Base64 thumbnail is decoded.
                if (params[0].isFile() || params[0].isAudio()) {
                    bitmap = BitmapUtils.decodeBase64(params[0].getAttachment().getThumbnail());
                } else {
                    bitmap = loadBitmap(params[0]);
                }
                if (bitmap != null) {
                    // Cached even when the view has since moved on, so the next displayMedia for
                    // this row hits the cache.
                    App.getInstance().cacheBitmap(String.valueOf(params[0].rowId), bitmap);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // A recycled view may by now carry another task's drawable; the identity check keeps this
        // result from overwriting that row's image.
        if (viewRef != null && viewRef.get() != null && getTaskFromView(viewRef.get()) == this) {
            viewRef.get().setImageBitmap(bitmap);
        }

    }

    /**
     * The imageSize argument goes to the new task, which uses it to scale local images.
     */
    public void displayMedia(final ImageView imageView, ChatMessage msg, int imageSize) {
        Bitmap bitmap = App.getInstance().getCachedBitmap(String.valueOf(msg.rowId));
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }

        if (shouldStartLoad(msg.getRowId(), imageView)) {
            String thumbnail = msg.getAttachment().getThumbnail();
            // A non-empty value not starting with "thumb" is inline Base64 image data and can be
            // shown as the placeholder at once; otherwise the bundled placeholder resource is
            // used.
            if (TextUtils.isEmpty(thumbnail) || thumbnail.startsWith("thumb")) {
                thumbnail = null;
            }
            Resources res = App.getInstance().getApplicationContext().getResources();
            Bitmap placeHolderBitmap = thumbnail == null ?
                    BitmapFactory.decodeResource(App.getInstance().getApplicationContext().getResources(), R.drawable.placeholder_thumbnail)
                    : BitmapUtils.decodeBase64(thumbnail);
            MediaImageLoader task = new MediaImageLoader(imageView, imageSize);
            // The placeholder doubles as the link from view to task that getTaskFromView and
            // onPostExecute rely on.
            TaskDrawable taskDrawable = new TaskDrawable(res, placeHolderBitmap, task);
            if (taskDrawable instanceof BitmapDrawable) {
                imageView.setImageDrawable(taskDrawable);
            }
            try {
                task.executeOnExecutor(THREAD_POOL_EXECUTOR, msg);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Bitmap placeholder that remembers which task is loading into its view; the weak reference
     * means getTask can return null once the task is collected.
     */
    static class TaskDrawable extends BitmapDrawable {
        private final WeakReference<MediaImageLoader> TaskReference;

        public TaskDrawable(Resources res, Bitmap bitmap, MediaImageLoader loadAsyncTask) {
            super(res, bitmap);
            TaskReference = new WeakReference<MediaImageLoader>(loadAsyncTask);
        }

        public MediaImageLoader getTask() {
            return TaskReference.get();
        }
    }
}
