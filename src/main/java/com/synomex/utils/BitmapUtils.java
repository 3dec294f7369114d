/*
 * Decodes images from resources, files and Base64 text into downsampled Bitmaps with a two-pass
 * BitmapFactory pattern. A bounds-only decode fills outWidth/outHeight, a sample size is derived
 * from them, and a second decode reads the pixels. calculateInSampleSize picks a power of two,
 * while computeScale picks an integer ratio chosen by ScaleMode. The file decoders other than
 * decodeFileToWidth pass their result through rotateByExif, which turns the bitmap according to
 * its EXIF orientation tag.
 */
package com.synomex.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

public class BitmapUtils {

    /**
     * With FIT, computeScale takes the larger per-axis ratio, so the decoded image fits inside the
     * display. With CROP it takes the smaller ratio, so the image still covers the display in both
     * dimensions.
     */
    public enum ScaleMode {
        CROP,
        FIT
    }

    /**
     * Integer division. Example: a 4000x3000 image on a 1000x500 display has ratios 1.33 and 2.0,
     * so FIT returns 3000/500=6 and CROP returns 4000/1000=4. An image smaller than the display
     * gives 0, which BitmapFactory treats as 1.
     */
    public static int computeScale(int imageWidth, int imageHeight, int displayWidth,
                                   int displayHeight, ScaleMode mode) {
        float imageRatio = (float) imageWidth / imageHeight;
        float displayRatio = (float) displayWidth / displayHeight;
        if (mode == ScaleMode.FIT) {
            return imageRatio > displayRatio ? imageWidth / displayWidth : imageHeight / displayHeight;
        }
        return imageRatio > displayRatio ? imageHeight / displayHeight : imageWidth / displayWidth;
    }

    /**
     * Doubles the sample while half the image, divided by it, still exceeds both requested sides,
     * so the result never shrinks the image below the request. Example: 4000x3000 with a 500x500
     * request has halves 2000x1500, giving 2 and then 4; 1500/4=375 stops the loop, so it returns
     * 4 and decodes 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeResourceScaled(Resources resources, int resid, int reqWidth,
                                              int reqHeight, ScaleMode mode) {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // In bounds mode decodeResource returns no pixels and only fills outWidth/outHeight, which
        // computeScale reads below.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resid, bounds);
        // Decode the bitmap with inSampleSize set
        int sampleSize = computeScale(
                bounds.outWidth, bounds.outHeight,
                reqWidth, reqHeight, mode);
        // The same Options object is reused, so bounds mode must be switched off or the second
        // decode would also return no bitmap.
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = sampleSize;
        bounds.inPurgeable = true;
        return BitmapFactory.decodeResource(resources, resid, bounds);
    }

    /**
     * Returns null for null input, and also when Base64.decode rejects malformed text or memory
     * runs out. The pixels are sampled toward 120x120 by decodeByteArraySampled.
     */
    public static Bitmap decodeBase64(String base64) {
        if (base64 == null) {
            return null;
        }
       try {
           byte[] dataBytes = Base64.decode(base64, Base64.DEFAULT);
           return BitmapUtils.decodeByteArraySampled(dataBytes);
       } catch (java.lang.OutOfMemoryError ex) {
           ex.printStackTrace();
       } catch (Exception ex) {
           ex.printStackTrace();
       }
       return null;
    }

    /**
     * The target is `width` wide, with the height scaled by the same ratio and capped at `width`.
     * Example: a 1000x3000 file with width 200 gives a 200x600 target capped to 200x200, sample 4,
     * and a 250x750 result. Because the sample is a power of two, the output is not exactly
     * `width`. An unreadable file leaves outWidth 0, so the sample stays 1.
     */
    public static Bitmap decodeFileToWidth(String filepath, int width) {
        Bitmap bitmap = null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        bitmap = BitmapFactory.decodeFile(filepath, bounds);
        int scaledWidth = 0;
        int scaledHeight = 0;
        if (bounds.outWidth > 0) {
            float ratio = width / (float) bounds.outWidth;
            scaledHeight = (int) (bounds.outHeight*ratio);
            if (scaledHeight > width) {
                scaledHeight = width;
            }
            scaledWidth = (int) (bounds.outWidth*ratio);
        }
        bounds.inSampleSize = calculateInSampleSize(bounds, scaledWidth, scaledHeight);
        bounds.inJustDecodeBounds = false;
        bounds.inPurgeable = true;
        bounds.inInputShareable = true;
        bounds.inTempStorage = new byte[16 * 1024];
        try {
            bitmap = BitmapFactory.decodeFile(filepath, bounds);
        } catch (java.lang.OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Clearing bounds mode before calculateInSampleSize is harmless, because outWidth/outHeight
     * were already filled by the first decode.
     */
    public static Bitmap decodeFileSampled(String filepath, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        Bitmap bitmap = BitmapFactory.decodeFile(filepath, options);
        return rotateByExif(filepath, bitmap);
    }

    public static Bitmap decodeFileScaledMode(String filepath, int reqWidth, int reqHeight, ScaleMode mode) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, options);
        options.inJustDecodeBounds = false;
        int scale = computeScale(options.outWidth, options.outHeight, reqWidth, reqHeight, mode);
        options.inSampleSize = scale;
        options.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filepath, options);
        return rotateByExif(filepath, bitmap);
    }

    /**
     * Only the 90, 180 and 270 tags rotate the bitmap; flips and transposes return it unchanged.
     * On success the input bitmap is recycled, so callers must use only the returned one. If the
     * EXIF read throws or createBitmap runs out of memory, the input is returned intact.
     */
    public static Bitmap rotateByExif(String filepath, Bitmap bitmap) {
        if(bitmap == null) {
            return bitmap;
        }
        try {
            ExifInterface exif = new ExifInterface(filepath);
            if (exif == null) {
                return bitmap;
            }
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    matrix.postRotate(90);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    matrix.postRotate(180);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    matrix.postRotate(270);
                    break;
                }
                case ExifInterface.ORIENTATION_UNDEFINED:
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    return bitmap;
            }
            try {
                // For 90 and 270 degrees, the new bitmap swaps width and height.
                Bitmap returnedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                bitmap.recycle();
                bitmap = returnedBitmap;
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                return bitmap;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return bitmap;
        }
        return bitmap;
    }

    public static Bitmap decodeByteArraySampled(byte[] dataBytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(dataBytes, 0, dataBytes.length, options);
        // The fixed 120x120 target means every Base64 image decodes at least 120 px on each side,
        // unless it is smaller than that to begin with.
        options.inSampleSize = calculateInSampleSize(options, 120, 120);
        options.inPurgeable = true;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(dataBytes, 0, dataBytes.length, options);
    }

    /**
     * Fits the image into a 612x816 box while keeping its aspect ratio. Example: 2000x4000 has
     * ratio 0.5, below the box's 0.75, giving a 408x816 target, sample 4, and a 500x1000 result.
     */
    public static Bitmap decodeFileForPage(String filepath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filepath, options);
        final int height = options.outHeight;
        final int width = options.outWidth;
        final float aspectRatio = width / (float) height;
        int pageWidth  = width;
        int pageHeight = height;
        // Images already inside the box keep their own size as the target, so they are decoded
        // with sample 1. An aspect ratio of exactly 0.75 takes the box itself.
        if (height > 816 || width > 612) {
            if (aspectRatio < 0.75f) {
                pageWidth  = (int) (816.0f / (float) height * width);
                pageHeight = (int) 816.0f;
            } else if (aspectRatio > 0.75f) {
                pageWidth  = (int) 612.0f;
                pageHeight = (int) (612.0f / (float) width * height);
            } else {
                pageWidth  = (int) 612.0f;
                pageHeight = (int) 816.0f;
            }
        }
        options.inSampleSize = calculateInSampleSize(options, pageWidth, pageHeight);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];
        try {
            // If memory runs out, bitmap still holds the null from the bounds pass, so
            // rotateByExif returns null.
            bitmap = BitmapFactory.decodeFile(filepath, options);
        } catch (java.lang.OutOfMemoryError exception) {
            exception.printStackTrace();
        }
        return rotateByExif(filepath, bitmap);
    }

}
