package com.synomex.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.synomex.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * File names, sizes and types, the folders downloads go to, and small file reads and writes.
 */
public class FileUtils {

    private FileUtils() {
    }

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    public static boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * A file that is there and not empty (a download that did not fail).
     */
    public static boolean isValidFile(File file) {
        return exists(file) && file.length() > 0;
    }

    public static void delete(String path) {
        if (exists(path)) {
            new File(path).delete();
        }
    }

    /**
     * The last part of a path or URL, without a query.
     */
    public static String getFileName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        int query = path.indexOf('?');
        if (query >= 0 && path.contains("://")) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The extension of a file name or path in lower case, without the dot; "" when it has none.
     */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    public static String removeExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static long getFileSize(String path) {
        return exists(path) ? new File(path).length() : 0;
    }

    /**
     * "0 B", "512 B", "1.2 KB", "3.4 MB", "1.1 GB".
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return Math.max(0, size) + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * The MIME type of a file Uri or content Uri, from its extension or its provider.
     */
    public static String getMimeType(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("content".equals(uri.getScheme())) {
            return App.getInstance().getContentResolver().getType(uri);
        }
        return mimeOfExtension(getExtension(uri.toString()));
    }

    private static String mimeOfExtension(String extension) {
        return TextUtils.isEmpty(extension) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * A MIME type as given, or the one of a file name's extension.
     */
    private static String typeOf(String mimeOrPath) {
        if (TextUtils.isEmpty(mimeOrPath)) {
            return "";
        }
        if (mimeOrPath.matches("^[a-z]+/[\\w.+-]+$")) {
            return mimeOrPath;
        }
        String mime = mimeOfExtension(getExtension(mimeOrPath));
        return mime == null ? "" : mime;
    }

    public static boolean isImage(String mimeOrPath) {
        return typeOf(mimeOrPath).startsWith("image/");
    }

    public static boolean isVideo(String mimeOrPath) {
        return typeOf(mimeOrPath).startsWith("video/");
    }

    public static boolean isAudio(String mimeOrPath) {
        return typeOf(mimeOrPath).startsWith("audio/");
    }

    /**
     * A folder for downloads: in the app folder when sandboxed, else the app's Downloads; made
     * when missing.
     */
    public static String getStorageDir(String folder, boolean sandbox) {
        File base = sandbox ? AppUtils.getAppDirectory()
                : App.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (base == null) {
            base = AppUtils.getAppDirectory();
        }
        File dir = TextUtils.isEmpty(folder) ? base : new File(base, folder);
        AppUtils.ensureDirectory(dir);
        return dir.getAbsolutePath();
    }

    /**
     * The file's bytes in Base64; "" when it cannot be read.
     */
    public static String readAsBase64(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            LogUtils.logThrowable("FileUtils", e);
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The file name of a path, encoded for a URL.
     */
    public static String encodeFileName(String path) {
        return Uri.encode(getFileName(path));
    }

    /**
     * Keeps a small picture as the thumbnail file of the key.
     */
    public static void saveToCache(Bitmap bitmap, String key) {
        File file = AppUtils.getThumbFile(key);
        if (bitmap == null || file == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            LogUtils.logThrowable("FileUtils", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
