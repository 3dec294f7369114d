package com.synomex.service;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.synomex.App;
import com.synomex.integration.ChatBackgroundDao;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.integration.MediaItem;
import com.synomex.utils.BitmapUtils;
import com.synomex.utils.PathResolver;
import com.synomex.utils.PrefsUtil;

import java.io.File;
import com.synomex.utils.AppUtils;

/**
 * Singleton holding the last image URI that was set. loadBitmap decodes the file behind that URI.
 */
public class ImageLoader {

    static ImageLoader instance;

    private Uri imageUri;

    private ImageLoader() {

    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    private File resolveImageFile() {
        String path = PathResolver.getPath(App.getInstance().getApplicationContext(), imageUri);

        if (path == null) {
            return null;
        }

        return new File(path);
    }

    public interface BitmapCallback {
        void onLoaded(Bitmap bitmap);
    }

    /**
     * Returns without calling back when no URI is set, the URI has no file path, or decoding
     * yields null. The callback runs synchronously on the caller's thread.
     */
    public void loadBitmap(Context context, BitmapCallback callback) {

        if (imageUri == null) {
            return;
        }

        File file = resolveImageFile();
        if (file == null) {
            return;
        }

        Bitmap bitmap;

        try {
            // The context must be an Activity. Any other type throws ClassCastException, which is
            // caught and only logged.
            DisplayMetrics metrics = AppUtils.getDisplayMetrics((Activity) context);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            bitmap = BitmapUtils.decodeFileForPage(file.getAbsolutePath());

            if (bitmap == null) {
                return;
            }

            if (callback != null) {
                callback.onLoaded(bitmap);
            }

        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setImageUri(Uri data) {
        this.imageUri = data;
    }

    /**
     * Persists the stored media item for the current user's id again, but only if one exists.
     */
    public void updateContactAvatar() {

        MediaItem avatar = new ChatBackgroundDao(App.getInstance().getApplicationContext()).findByChatId(AuthenticatedUser.getInstance().getUserId());
        if (avatar != null) {
            avatar.persist(App.getInstance().getApplicationContext());
        }
    }
}
