/*
 * Downloads one profile or group image to a local file on a background thread and records the
 * saved path against its owner. It then shows the image in an optional ImageView on the main
 * thread. downloadImage opens an authenticated GET through openConnection, streams the body to the
 * target file and returns its absolute path. It returns null when nothing was saved for a known
 * reason (non-200 status, no target file, cancellation) and an empty string when an exception
 * occurred. handleResult branches on that three-way result to update the view and notify the
 * ImageLoadListener.
 */
package com.synomex.network;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.synomex.App;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.UserContact;
import com.synomex.prefs.PreferenceStore;
import com.synomex.scroll.ImageLoadListener;
import com.synomex.utils.AppUtils;
import com.synomex.utils.BitmapUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FileUtils;
import com.synomex.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.message.BasicHeader;

public class ImageDownloadTask extends AsyncTask<MediaRequest, Integer, String> {
    /**
     * Held weakly so a pending download does not keep the view alive; stays null when the
     * constructor got no view.
     */
    private WeakReference<ImageView> imageView;
    private ImageLoadListener callback;

    public ImageDownloadTask(ImageView imageView, ImageLoadListener callback) {
        this.callback = callback;
        if (imageView != null)
            this.imageView = new WeakReference<ImageView>(imageView);
    }

    private String downloadImage(MediaRequest media) {
        String result;
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            HttpURLConnection connection = openConnection(media.getUrl(), media);
            int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                LogUtils.error("ImageDownloaderTask:downloadImage : can't connect to server :: response code: " + responseCode);
                connection.disconnect();
                return null;
            }

            inputStream = connection.getInputStream();

            // Without both a directory and a file name there is nowhere to save, so the result is
            // null rather than an error.
            if (media.getDirectory() != null && media.getFileName() != null) {
                File image = AppUtils.getFile(media.getDirectory(), media.getFileName());

                if (image == null) {
                    return null;
                }

                outputStream = new FileOutputStream(image);

                int len;
                byte[] buffer = new byte[1024];

                // Cancellation is checked before each 1024-byte chunk is written, so a cancel
                // stops the copy after at most one more read.
                while ((len = inputStream.read(buffer)) != -1) {
                    if (isCancelled())
                        break;
                    outputStream.write(buffer, 0, len);
                }

                // A cancelled copy leaves a partial file, which is deleted so no truncated image
                // is recorded.
                if (isCancelled()) {
                    LogUtils.debug("ImageDownloaderTask:: doInBackground: Task cancelled");

                    if (FileUtils.exists(image))
                        image.delete();
                    return null;
                }

                outputStream.flush();
                String imageDownloadDate = "";
                imageDownloadDate = AppUtils.formatDate(ChatUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

                // The path and timestamp go to one owner: the signed-in user when the user id is
                // theirs, else the group when a storage id is set, else the contact when a user id
                // is set; if none applies the file is still saved and its path returned.
                if (AuthenticatedUser.getInstance().belongsToUser(media.getUserId())) {
                    AuthenticatedUser.updatePhotoAndDownloadDate(App.getInstance().getApplicationContext(), media.getUserId(), image.getAbsolutePath(), imageDownloadDate);
                } else {
                    if (!TextUtils.isEmpty(media.getStorageId()))
                        Group.updateGroupImage(media.getStorageId(), imageDownloadDate, image.getAbsolutePath());
                    else if (!TextUtils.isEmpty(media.getUserId()))
                        UserContact.updatePhotoPath(App.getInstance().getApplicationContext(), media.getUserId(), image.getAbsolutePath(), imageDownloadDate);
                }
                result = image.getAbsolutePath();
            } else {
                return null;
            }
        } catch (Exception e) {
            LogUtils.error("ImageDownloaderTask:downloadImage Exception - " + e.getMessage());
            e.printStackTrace();
            // An empty string, unlike null, marks an exception; handleResult still passes it to
            // updateImageView before reporting failure.
            return "";
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
            }

        }
        return result;
    }

    @SuppressLint("DefaultLocale")
    private HttpURLConnection openConnection(String url, MediaRequest request) throws IOException {
        URL mUrl = new URL(url);
        URLConnection connection = mUrl.openConnection();

        AppUtils.openConnection(mUrl);

        // This check runs outside the try below, so it surfaces as a NullPointerException rather
        // than the wrapped IOException; downloadImage's catch turns either into an empty-string
        // result.
        if (TextUtils.isEmpty(request.getUserId()) && TextUtils.isEmpty(request.getStorageId()) && TextUtils.isEmpty(request.getAccountId()))
            throw new NullPointerException("User id can not be null or empty");

        try {
            HttpURLConnection conn = (HttpURLConnection) connection;
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("token".toLowerCase(),
                    new PreferenceStore(App.getInstance().getApplicationContext()).getUserToken());
            conn.setRequestProperty("downloadmediatype", "profilemedia");
            conn.setRequestProperty("mediaID", request.getMediaId());

            // Extra headers are applied after the fixed ones, and setRequestProperty replaces an
            // existing value, so an extra header with the same name overrides them.
            List<BasicHeader> headers = request.getExtraHeaders();
            if (headers != null)
                for (BasicHeader header : headers)
                    conn.setRequestProperty(header.getName(), header.getValue());
            // Above API level 13 the request asks the server to close the connection and disables
            // HTTP keep-alive for the whole process through a system property.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                conn.setRequestProperty("Connection", "close");
                System.setProperty("http.keepAlive", "false");
            }
            conn.connect();
            return conn;
        } catch (Exception e) {
            throw new IOException("Error connecting");
        }
    }

    private void updateImageView(String imagePath) {
        // Does nothing when no view was given or it has been garbage collected.
        if (imageView == null || imageView.get() == null) return;
        // The tag is set to the path even when decoding fails below.
        imageView.get().setTag(imagePath);

        // Decodes scaled to fit within 600 by 600 pixels rather than at full size.
        Bitmap bitmap = BitmapUtils.decodeFileScaledMode(imagePath, 600, 600, BitmapUtils.ScaleMode.FIT);
        if (bitmap != null)
            imageView.get().setImageBitmap(bitmap);
        else
            LogUtils.debug("ImageDownloaderTask:updateImageView - drawable is null");
    }

    protected String downloadInBackground(MediaRequest... requests) {
        return downloadImage(requests[0]);
    }

    protected void handleResult(String result) {
        super.onPostExecute(result);
        // Null means nothing was saved: the view is left alone and only onDownloadFailed is sent.
        if (result == null) {
            if (callback != null)
                callback.onDownloadFailed();
            return;
        }
        updateImageView(result);
        // A non-empty path sends onDownloadComplete then onImageDownloaded; an empty string from
        // an exception sends onDownloadFailed instead.
        if (callback != null && !TextUtils.isEmpty(result)) {
            callback.onDownloadComplete();
            callback.onImageDownloaded(result);
        } else if (callback != null)
            callback.onDownloadFailed();

    }

    protected void reportProgress(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected String doInBackground(MediaRequest... params) {
        return downloadInBackground(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }
}
