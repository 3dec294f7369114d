/*
 * Downloads images by URL into a per-row thumb file and shows them in image views, using the
 * app-wide bitmap cache keyed by row id. Each display method returns a cached bitmap at once.
 * Otherwise it cancels a load bound to the view for another URL, puts a placeholder drawable
 * weakly pointing at a new UrlLoadTask on the view, and executes it. The task downloads only when
 * the row's thumb file is missing, then loads the row's bitmap and shows it if the view still
 * points at that task. registerUrl evicts a row's cached bitmap and thumb file when its URL
 * changes.
 */
package com.synomex.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.avatar.drawable.LetterAvatar;
import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.displayer.FadeHelper;
import com.synomex.displayer.RoundedImageTransformer;
import com.synomex.utils.AppUtils;
import com.synomex.utils.FileUtils;
import com.synomex.utils.LogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import com.synomex.utils.KinsisLogger;

public class UrlImageLoader {
    private static final String TAG = "b";

    /**
     * Static, so shared by every loader instance; each URL is kept once, compared exactly rather
     * than ignoring case.
     */
    static ArrayList<String> requestedUrls = new ArrayList<>();

    /**
     * Last URL registered for each row id, so a changed URL can be detected.
     */
    static HashMap<String, String> registeredRowUrls = new HashMap<>();

    /**
     * Only used for resources when building the bitmap placeholder.
     */
    private Context context;


    public UrlImageLoader(Context context) {
        this.context = context;

    }

    /**
     * Synchronized on this loader, so tasks created by the same UrlImageLoader download one at a
     * time. Returns the file's absolute path on success; a null file, a non-200 status, a failed
     * copy or any exception gives null.
     */
    private synchronized String downloadThumb(String mURL, File file) {
        InputStream is = null;
        HttpURLConnection connection = null;
        if (file == null) {
            return null;
        }
        try {
            connection = openConnection(mURL);
            LogUtils.debug(TAG + ":downloadProfileThumb : " + mURL);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                LogUtils.error(TAG + ":downloadProfileThumb : can't connect to server :: " + "response code: " + responseCode);
                KinsisLogger.logInfo("AsyncImageLoaderUrl :: downloadProfileThumb : can't connect to server :: " + "response code: " + responseCode);
                return null;
            }
            is = connection.getInputStream();
            // 32 KB is used both as the read buffer and as the buffered output size.
            if (!downloadToFile(is, file, 32 * 1024)) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException ioException) {
            KinsisLogger.logDebug("AsyncImageLoaderUrl :: downloadProfileThumb : IOException = " + ioException.getMessage());
            ioException.printStackTrace();
        } catch (Exception e) {
            KinsisLogger.logDebug("AsyncImageLoaderUrl :: downloadProfileThumb : Exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @SuppressLint("DefaultLocale")
    private HttpURLConnection openConnection(String url) throws IOException {
        URLConnection conn;
        KinsisLogger.logEmit("AsyncImageLoaderUrl :: OpenHttpConnection : Request URL: " + url);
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
                // This property is process-wide, so keep-alive is turned off for every later
                // HttpURLConnection in the app.
                System.setProperty("http.keepAlive", "false");
            }
            httpConn.connect();
            return httpConn;
        } catch (Exception e) {
            KinsisLogger.logDebug("AsyncImageLoaderUrl :: OpenHttpConnection : Exception = " + e.getMessage());
        }
        // Any configuration or connect failure reaches callers only as this generic IOException;
        // the first cause is just logged.
        throw new IOException("Error connecting");
    }

    /**
     * Called only from displayImageWithLabel, so rows shown through displayImage are never checked
     * for a changed URL.
     */
    private void registerUrl(String url, String rowId) {
        if (requestedUrls == null) {
            requestedUrls = new ArrayList<>();
        }
        int urlPosition = requestedUrls.indexOf(url);
        // put returns the row's previous URL, null on first registration, so a row seen for the
        // first time never evicts anything. URLs differing only by letter case count as unchanged.
        String currentUrl = registeredRowUrls.put(rowId, url);
        if (null != currentUrl && !currentUrl.equalsIgnoreCase(url)) {
            App.getInstance().removeCachedBitmap(rowId);
            // The row's thumb file holds the old image too; once it is gone the new URL is downloaded.
            File thumbFile = AppUtils.getThumbFile(rowId);
            if (thumbFile != null) {
                thumbFile.delete();
            }
        }
        // The index is taken before any change, so a URL already listed is not added twice.
        if (urlPosition == -1) {
            requestedUrls.add(url);
        }
    }

    /**
     * Returns true only when the whole stream was copied. Exceptions from opening the file still
     * propagate after the finally block, which also deletes the file since result stays false.
     */
    private boolean downloadToFile(InputStream is, File outFile, int bufferSize) throws Exception {
        OutputStream os = null;
        boolean result = false;
        try {
            os = new BufferedOutputStream(new FileOutputStream(outFile), bufferSize);
            result = copyStream(is, os, bufferSize);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
            }
            // drop partially written files
            if (!result) {
                outFile.delete();
            }
        }

        return result;
    }

    /**
     * Read and write errors are logged and reported as false instead of thrown, which tells
     * downloadToFile to delete the file.
     */
    private boolean copyStream(InputStream is, OutputStream os, int bufferSize) throws IOException {
        is.available();
        int bufferLength;
        byte[] buffer = new byte[bufferSize];
        try {
            // Reads up to bufferSize bytes per call until the stream reports end with -1.
            while ((bufferLength = is.read(buffer, 0, bufferSize)) != -1) {
                os.write(buffer, 0, bufferLength);
            }
            os.flush();
            return true;
        } catch (Exception e) {
            KinsisLogger.logDebug("AsyncImageLoaderUrl :: copyStream : Exception = " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false only when the view's current task targets the same URL, ignoring case, so that
     * load continues. A task with no URL yet, because its doInBackground has not run, is treated
     * as different and cancelled.
     */
    private static boolean shouldStartLoad(String url, ImageView imageView) {
        UrlLoadTask loadAsyncTask = getTaskFromView(imageView);
        if (loadAsyncTask != null) {
            String taskUrl = loadAsyncTask.url;
            if ((taskUrl == null) || !taskUrl.equalsIgnoreCase(url)) {
                loadAsyncTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Both placeholder kinds carry a task, so both are checked; any other drawable means no load
     * is bound to the view.
     */
    private static UrlLoadTask getTaskFromView(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();

            if (drawable instanceof TaskDrawable) {
                return ((TaskDrawable) drawable).getTask();
            } else if (drawable instanceof TextTaskDrawable) {
                return ((TextTaskDrawable) drawable).getTask();
            }
        }
        return null;
    }

    public void displayImage(String imageUrl, String rowId, final ImageView imageView) {
        Bitmap cachedBitmap = App.getInstance().getCachedBitmap(rowId);
        if (cachedBitmap != null) {
            imageView.setImageBitmap(cachedBitmap);
            return;
        }

        // The new task starts with the AsyncTask default executor rather than a named thread pool.
        if (shouldStartLoad(imageUrl, imageView)) {
            UrlLoadTask task = new UrlLoadTask(imageView, null);
            // The in_empty_img resource is the placeholder until the download finishes.
            TaskDrawable taskDrawable = new TaskDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.in_empty_img), task);
            imageView.setImageDrawable(taskDrawable);
            task.execute(imageUrl, rowId);
        }
    }

    public void displayImageWithLabel(String imageUrl, String rowId, String label, final ImageView imageView) {
        // label must be non-null. A label equal, ignoring case, to the action_for_you string gets
        // a fixed icon, and no URL is registered or loaded for it.
        if(label.equalsIgnoreCase(App.getInstance().getApplicationContext().getString(R.string.action_for_you))){
            imageView.setImageResource(R.drawable.ic_menu_for_you);
            return;
        }
        // Registering before the cache lookup means a changed URL evicts the stale bitmap before
        // it could be served below.
        registerUrl(imageUrl, rowId);
        Bitmap cachedBitmap = App.getInstance().getCachedBitmap(rowId);
        if (cachedBitmap != null) {
            imageView.setImageBitmap(cachedBitmap);
            return;
        }

        if (shouldStartLoad(imageUrl, imageView)) {
            UrlLoadTask task = new UrlLoadTask(imageView, null);
            TextDrawable.Builder builder =
                    new TextDrawable.Builder();
            // The placeholder shows the text LetterAvatar derives from the label, upper-cased,
            // until the image arrives.
            builder.text(LetterAvatar.forText(label).toUpperCase());
            TextTaskDrawable taskDrawable = new TextTaskDrawable(task, builder);
            imageView.setImageDrawable(taskDrawable);
            task.execute(imageUrl, rowId);
        }
    }

    /**
     * Bitmap placeholder used by displayImage; getTask returns null once the weakly held task is
     * collected.
     */
    static class TaskDrawable extends BitmapDrawable {
        private final WeakReference<UrlLoadTask> TaskReference;

        public TaskDrawable(Resources res, Bitmap bitmap, UrlLoadTask loadAsyncTask) {
            super(res, bitmap);
            TaskReference = new WeakReference<UrlLoadTask>(loadAsyncTask);
        }

        public UrlLoadTask getTask() {
            return TaskReference.get();
        }
    }

    /**
     * Letter-avatar placeholder used by displayImageWithLabel, carrying its task the same way as
     * TaskDrawable.
     */
    static class TextTaskDrawable extends TextDrawable {
        private final WeakReference<UrlLoadTask> TaskReference;

        public TextTaskDrawable(UrlLoadTask loadAsyncTask,
                                TextDrawable.Builder builder) {
            super(builder);
            TaskReference = new WeakReference<UrlLoadTask>(loadAsyncTask);
        }

        public UrlLoadTask getTask() {
            return TaskReference.get();
        }
    }

    class UrlLoadTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Set from params[0] when doInBackground starts and read by shouldStartLoad on the UI
         * thread, so it stays null while the task is only queued.
         */
        public String url;

        /**
         * Belongs to this task and starts empty, so the fade below runs the first time this task
         * shows its bitmap.
         */
        private List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>());

        private final WeakReference<ImageView> imageViewReference;
        private RoundedImageTransformer listener;

        public UrlLoadTask(final ImageView imageView, RoundedImageTransformer listener) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.listener = listener;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Expects params[0] to be the URL and params[1] the row id.
            url = params[0];
            try {
                if (TextUtils.isEmpty(url)) {
                    return null;
                }

                String rowId = params[1];
                File file = AppUtils.getThumbFile(rowId);
                // An existing thumb file is reused whatever URL it came from; only registerUrl
                // deleting it forces a new download.
                if (!FileUtils.exists(file)) {
                    String res = downloadThumb(url, file);
                    if (res == null) {
                        // Removes anything left behind by a failed download so the next attempt
                        // starts from a missing file.
                        if (file != null && file.exists())
                            file.delete();
                        return null;
                    }
                }
                // The bitmap is read back for the row through App rather than decoded from the
                // downloaded bytes here.
                return App.getInstance().loadBitmap(rowId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // A cancelled task shows nothing, even if its download finished.
            if (isCancelled()) {
                bitmap = null;
            }
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                final UrlLoadTask loadAsyncTask = UrlImageLoader.getTaskFromView(imageView);
                // The view must still hold this task's placeholder; a recycled view now showing
                // another URL is left alone.
                if (this == loadAsyncTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    if (!loadedUrls.contains(url)) {
                        // Fades the image in over 50 milliseconds.
                        FadeHelper.fadeIn(imageView, 50);
                        loadedUrls.add(url);
                    }
                }
            }
        }
    }
}
