/*
 * Shrinks a photo to about a target size on a worker thread and writes it out as a JPEG. The
 * background step takes a source path and a destination path. It decodes the source at a
 * power-of-two sample size chosen from the image bounds, rotates the result to match the EXIF
 * orientation, and compresses it at quality 90 into the destination. On the main thread, the
 * destination path goes to the registered listener, but only when the work succeeded.
 */
package com.synomex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

//image compression is implemented here, an async task is used to run it
public class ImageCompressTask extends AsyncTask {
    private Context context;
    /**
     * Set through setListener. While it is null, deliverResult drops every result.
     */
    private CompressListener listener;

    public ImageCompressTask(Context context) {
        this.context = context;
    }

    /**
     * Returns the largest power of two for which both halved dimensions, divided by it, stay at or
     * above the request. Example with 4000x3000 and a 1920x1080 request: the halves are 2000 and
     * 1500; factor 1 passes (2000≥1920, 1500≥1080), so it doubles to 2; then 1000<1920 ends the
     * loop, 2 is returned, and the decode comes out at 2000x1500.
     */
    private static int calculateSampleSize(BitmapFactory.Options options,
                                           int requestedWidth, int requestedHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within the request on both axes keeps factor 1 and is decoded at full
        // size.
        if (height > requestedHeight || width > requestedWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= requestedHeight
                    && (halfWidth / inSampleSize) >= requestedWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes in two passes, bounds first and then pixels, so that a large image is never loaded
     * at full resolution just to be shrunk.
     */
    static Bitmap decodeScaledBitmap(File file, int requestedWidth, int requestedHeight)
            throws
            IOException {
        // Determine the bounds of the original bitmap
        BitmapFactory.Options originalBounds = new BitmapFactory.Options();
        // With only the bounds requested, decodeFile fills outWidth and outHeight and allocates no
        // pixel memory.
        originalBounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), originalBounds);

        // Decode the bitmap to fit the desired dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateSampleSize(originalBounds, requestedWidth,
                requestedHeight);
        options.inJustDecodeBounds = false;
        // Only the power-of-two factor is applied, so the decoded bitmap can still be larger than
        // the request; nothing resizes it further.
        Bitmap scaledBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        // Determine if we need to rotate the image.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // A file with no orientation tag yields ORIENTATION_UNDEFINED, which leaves the matrix as
        // identity below.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED);

        // Only the three pure rotations are handled; any other orientation value, such as a
        // mirrored one, keeps the identity matrix.
        Matrix matrix = new Matrix();
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
        }

        // The final true turns on bilinear filtering while the matrix rotates the pixels.
        return Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
                scaledBitmap.getHeight(), matrix, true);
    }

    /**
     * Returns null and removes the output file when decoding or compressing failed; otherwise
     * returns destUri. The output file is opened before decoding starts.
     */
    static String compressImage(String imageUri, String destUri, int requestedWidth,
                                int requestedHeight) {
        FileOutputStream out = null;

        try {
            File imageFile = new File(imageUri);
            File dstFile = new File(destUri);

            // A bare file name has no parent, so parentFile is null; the exception that follows is
            // caught below and the method returns null.
            File parentFile = dstFile.getParentFile();

            if (!parentFile.exists()) {
                // The result of mkdirs is ignored; if the directory could not be made, the
                // FileOutputStream constructor throws into the catch.
                parentFile.mkdirs();
            }

            out = new FileOutputStream(destUri);

            Bitmap scaledBitmap = decodeScaledBitmap(imageFile, requestedWidth, requestedHeight);
            // The output is always JPEG at quality 90, whatever the source format.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception exception) {
            exception.printStackTrace();
            // The file is deleted only when the stream was opened, because only then can this
            // method have created or truncated it.
            if (out != null) {
                new File(destUri).delete();
            }
            destUri = null;
        } finally {
            // An error while flushing or closing is only printed; destUri is still returned in
            // that case.
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        return destUri;
    }

    /**
     * params[0] is the source path and params[1] the destination; a null in either returns null,
     * so the listener is never called.
     */
    protected String compressInBackground(String... params) {
        if ((params.length == 0) || (params[0] == null) || (params[1] == null)) {
            return null;
        }

        // Fixed bounding target passed to the sample-size calculation.
        int width = 1920;
        int height = 1080;

        return compressImage(params[0], params[1], width, height);
    }

    public void setListener(CompressListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Runs on the worker thread; the returned path reaches onPostExecute.
        return this.compressInBackground((String[]) params);
    }

    protected void deliverResult(String result) {
        if (listener != null && result != null) {
            listener.onCompressed(result);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the main thread. The listener gets the destination path; it hears nothing if the
        // params were rejected or the compression failed.
        deliverResult((String) result);
    }

    /**
     * Receives the destination path of a successful compression on the main thread.
     */
    public interface CompressListener {
        public void onCompressed(String path);
    }
}
