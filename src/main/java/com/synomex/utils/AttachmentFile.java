/*
 * Wraps a content Uri as a chat attachment. The constructor sorts the Uri into a media type and
 * picks a destination file. send or startCopy then copies the content to that file on a background
 * thread. After the copy, CopyTask renames and thumbnails the message's attachment and passes it
 * to update. onPostExecute then sets the message status and calls the listener, which in send
 * starts or queues the upload. setMessage must come before any copy, because the background step
 * reads message. createThumbnailBase64 builds a preview or placeholder thumbnail without copying
 * anything.
 */
package com.synomex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.synomex.App;
import com.synomex.config.Constants;
import com.synomex.image.MediaUploadManager2;
import com.synomex.model.ChatMessage;
import com.synomex.model.MessageStatusCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class AttachmentFile {

    Context context;
    ChatMessage message;
    Uri uri;
    /**
     * Destination of the copy. It is set once in the constructor and read by copyToFile,
     * getFilePath and CopyTask.
     */
    File file;
    // 1 image, 2 video, 5 audio, 7 other
    int mediaType = -1;

    /**
     * Leaves context, uri and file null, so getFilePath, send and the copy methods need an
     * instance made with the other constructor.
     */
    public AttachmentFile() {

    }

    public Uri getUri() {
        return uri;
    }

    public AttachmentFile(Context context, Uri uri) {

        this.context = context;
        this.uri = uri;
        // mediaType must be set before resolveFile runs, because buildCacheFile passes it to
        // CameraManager.resolveMediaFile when it picks the destination.
        mediaType = detectMediaType();

        this.file = resolveFile();
    }

    /**
     * If the uri path already names a file directly inside the app directory's audio folder
     * (compared ignoring case), that file is its own destination and no cache file is built. Every
     * other uri gets its path from buildCacheFile.
     */
    private File resolveFile() {

        File systemFile = new File(AppUtils.getAppDirectory(), Constants.audioFolderName);

        File appFile = null;

        appFile = new File(systemFile.getPath() + File.separator + FileUtils.getFileName(uri.getPath()));

        if (appFile != null) {

            if (appFile.getPath().equalsIgnoreCase(uri.getPath())) {
                return appFile;
            }
        }

        return buildCacheFile();
    }

    /**
     * Gets the extension from the MIME type, asking the content resolver first and then guessing
     * from the uri text. With no type, or a type MimeTypeMap has no extension for, the suffix is
     * ".unknown". For example, image/jpeg gives ".jpg" and is combined with the file name
     * PathResolver finds.
     */
    private File buildCacheFile() {

        ContentResolver cr = context.getContentResolver();

        MimeTypeMap mime = MimeTypeMap.getSingleton();

        String type = cr.getType(uri);

        String fileName = FileUtils.getFileName(PathResolver.getPath(context, uri));

        if (type == null) {
            type = URLConnection.guessContentTypeFromName(uri.toString());

        }
        if (TextUtils.isEmpty(type)) {
            return CameraManager.resolveMediaFile(mediaType, "." + "unknown", fileName);
        } else {
            String ext = mime.getExtensionFromMimeType(type);
            return CameraManager.resolveMediaFile(mediaType, "." + (ext != null ? ext : "unknown"), fileName);
        }
    }

    /**
     * Streams the uri's content into file in 1024-byte chunks. If file already exists nothing is
     * copied, so a repeat call for the same destination reuses the earlier copy.
     */
    private void copyToFile() throws FileNotFoundException, IOException {

        ContentResolver cr = context.getContentResolver();

        InputStream inputStream = cr.openInputStream(uri);

        // The input stream is opened before this check, so it has to be closed here before the
        // early return.
        if (FileUtils.exists(file.getPath())) {
            if (inputStream != null) {
                inputStream.close();
            }
            return;
        }

        OutputStream out = null;
        try {
            out = new FileOutputStream(file);

            int read = 0;
            byte[] bytes = new byte[1024];

            while ((read = inputStream.read(bytes)) > 0) {
                out.write(bytes, 0, read);
            }

            out.flush();
        } finally {
            try {
                inputStream.close();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    private CopyListener listener;

    public void setListener(CopyListener listener) {
        this.listener = listener;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
    }

    public void startCopy() {

        // THREAD_POOL_EXECUTOR lets several attachment copies run at once instead of waiting
        // behind other tasks on AsyncTask's default serial executor.
        new CopyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);

    }

    /**
     * Copies the file into the app's media folder, then uploads it; the message goes out with the
     * media id once the upload is done. setMessage must be called first.
     */
    public void send() {
        // Replaces any listener set earlier. The upload starts only from onPostExecute, so it does
        // not run when copyToFile threw an IOException.
        setListener(new CopyListener() {
            @Override
            public void onCopyFinished(boolean status) {
                MediaUploadManager2 upload = MediaUploadManager2.obtain(message);
                // obtain can return null, and then nothing is uploaded.
                if (upload != null) {
                    upload.startOrQueue();
                }
            }
        });
        startCopy();
    }

    public String getFilePath() {
        return file.getAbsolutePath();
    }

    public File getFile() {
        return file;
    }

    public String getName() {

        return PathResolver.getPath(context, uri);
    }

    /**
     * The checks run in order. The image/, video/ and audio/ prefixes are tried first; then bare
     * "mp4", "mp3" and "ogg" substrings catch types such as application/mp4 (2) or application/ogg
     * (5). Only the ogg check lowercases the type. A type that is still null after guessing, or
     * that matches nothing, gives 7.
     */
    public int detectMediaType() {


        ContentResolver cr = context.getContentResolver();

        String type = cr.getType(uri);

        if (type == null) {
            type = URLConnection.guessContentTypeFromName(uri.toString());

        }

        if (type == null) {
            return 7;
        } else if (type.contains("image/")) {
            return 1;

        } else if (type.contains("video/")) {
            return 2;
        } else if (type.contains("audio/")) {
            return 5;
        } else if (type.contains("mp4")) {
            return 2;
        } else if (type.contains("mp3") || type.toLowerCase().contains("ogg")) {
            return 5;

        } else {
            return 7;
        }

    }

    /**
     * Returns null for any uri that PathResolver does not treat as local.
     */
    public String getLocalPath() {

        if (PathResolver.isLocalFile(uri)) {
            return PathResolver.getPath(context, uri);
        } else {
            return null;
        }
    }

    /**
     * Starts from a 96x96 placeholder drawable chosen by the destination file's extension. It then
     * swaps in a decoded image (mediaType 1) or a micro-size video frame (mediaType 2), read from
     * the source uri's path rather than the copied file. Any exception while reading keeps the
     * placeholder, and Base64.DEFAULT adds line breaks to the output.
     */
    public String createThumbnailBase64() {

        Bitmap bitmapThumb = BitmapUtils.decodeResourceScaled(context.getResources(), ThumbnailResolver.getThumbnailResource(FileUtils.getFileName(getFilePath())), 96, 96, BitmapUtils.ScaleMode.FIT);

        try {
            if (!TextUtils.isEmpty(getFilePath()) && uri != null) {

                File fileToCopy = new File(PathResolver.getPath(App.getInstance().getApplicationContext(), uri));

                switch (mediaType) {
                    case 1:
                        Bitmap bitmapLocal = BitmapUtils.decodeFileForPage(fileToCopy.getAbsolutePath());
                        if (bitmapLocal != null)
                            bitmapThumb = bitmapLocal;
                        break;
                    case 2:
                        bitmapLocal = ThumbnailUtils.createVideoThumbnail(fileToCopy.getAbsolutePath(), MediaStore.Images.Thumbnails.MICRO_KIND);

                        if (bitmapLocal != null)
                            bitmapThumb = bitmapLocal;
                        break;
                    default:
                        break;


                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return Base64.encodeToString(AppUtils.bitmapToBytes(bitmapThumb), Base64.DEFAULT);
    }

    /**
     * Called from onPostExecute on the main thread; in this code it is only ever called with true.
     */
    public interface CopyListener {

        public abstract void onCopyFinished(boolean status);

    }

    /**
     * Runs the copy and the attachment updates off the main thread, and needs message to be set.
     */
    public class CopyTask extends AsyncTask<Uri, String, String> {

        @Override
        protected String doInBackground(Uri... params) {

            try {
                copyToFile();
            } catch (FileNotFoundException e) {

                e.printStackTrace();
                // A null result tells onPostExecute to skip both the status update and the
                // listener.
                return null;
            } catch (IOException e) {

                e.printStackTrace();
                return null;
            }

            // Images are processed in place after the copy and before the thumbnail is decoded, so
            // the thumbnail shows the processed file.
            if (mediaType == 1) {
                AppUtils.processImageFile(new File(getFilePath()));
            }

            Bitmap bm = PrefsUtil.decodeThumbnail(getFilePath(), mediaType, 128);

            // The attachment takes the destination file name even when no thumbnail bitmap could
            // be decoded; the thumbnail is set only when the bitmap is not null.
            message.getAttachment().setFileName(FileUtils.getFileName(getFilePath()));

            if (bm != null) {
                String thumb = Base64.encodeToString(AppUtils.bitmapToBytes(bm), Base64.DEFAULT);
                message.getAttachment().setThumbnail(thumb);
            }



            message.getAttachment().update(context);

            return getFilePath();
        }

        @Override
        protected void onPostExecute(String filePath) {

            try {
                String result = filePath;

                if (result != null) {
                    // Runs on the main thread, and the status is set before the listener is
                    // called.
                    MessageStatusCache.setStatus(message.messageId);
                    if (listener != null) {
                        listener.onCopyFinished(true);
                    }
                }

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

    }

}
