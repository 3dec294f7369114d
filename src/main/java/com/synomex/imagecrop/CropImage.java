package com.synomex.imagecrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alphabiov3.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crop screen started for a result (CameraManager.cropImage, request 106): shows the image at
 * "image-path" with a crop rectangle of the "aspectX":"aspectY" ratio that can be dragged and
 * resized from its lower right corner. Save writes the crop, scaled to "outputX" x "outputY" when
 * "scale" is set, as a JPEG to "cropped-image-path" and returns that path, its Uri
 * ("return-data") and, when scaled to "outputX" x "outputY", the cropped picture ("data").
 */
public class CropImage extends BaseActivity {

    /** Longest side the picked image is decoded to. */
    private static final int MAX_SIDE = 1024;

    private final Handler handler = new Handler();
    private Bitmap bitmap;
    private CropView cropView;
    private String outputPath;
    private boolean scale;
    private int outputX;
    private int outputY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        outputPath = extras.getString("cropped-image-path");
        scale = extras.getBoolean("scale", false);
        outputX = extras.getInt("outputX", 0);
        outputY = extras.getInt("outputY", 0);
        bitmap = decode(extras.getString("image-path"));
        if (bitmap == null || outputPath == null) {
            Toast.makeText(this, R.string.picture_load_failed, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        cropView = new CropView(this, bitmap, extras.getInt("aspectX", 0), extras.getInt("aspectY", 0));

        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button save = new Button(this);
        save.setText(R.string.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                saveCrop();
            }
        });

        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.addView(cropView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(buttons, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    /**
     * Decodes the file at path, halving its size until the longest side fits MAX_SIDE; null when
     * it is not an image.
     */
    private static Bitmap decode(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Cuts the rectangle out of the image and writes it on a worker thread behind a progress
     * dialog; the result is set and the screen closed once the file is written.
     */
    private void saveCrop() {
        final Rect crop = cropView.getCropRect();
        ImageCropUtils.runWithProgress(this, null, getString(R.string.please_wait_a_moment), new Runnable() {
            @Override
            public void run() {
                Bitmap cropped = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
                if (scale && outputX > 0 && outputY > 0) {
                    cropped = ImageCropUtils.scaleAndCrop(new Matrix(), cropped, outputX, outputY, true);
                }
                final boolean written = write(cropped, new File(outputPath));
                final Bitmap result = cropped;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishWithResult(written, result);
                    }
                });
            }
        }, handler);
    }

    private static boolean write(Bitmap cropped, File file) {
        FileOutputStream out = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            return cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            ImageCropUtils.closeQuietly(out);
        }
    }

    private void finishWithResult(boolean written, Bitmap cropped) {
        if (written) {
            Intent result = new Intent();
            result.putExtra("cropped-image-path", outputPath);
            result.putExtra("return-data", Uri.fromFile(new File(outputPath)));
            if (scale && outputX > 0 && outputY > 0) {
                result.putExtra("data", cropped);
            }
            setResult(RESULT_OK, result);
        } else {
            Toast.makeText(this, R.string.picture_load_failed, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Draws the image fitted to the view with the area outside the crop rectangle dimmed. A drag
     * near the rectangle's lower right corner resizes it, keeping the aspect ratio when one is
     * given; any other drag moves it. The rectangle stays inside the image.
     */
    static class CropView extends View {

        private static final float MIN_SIDE = 48f;

        private final Bitmap image;
        private final float aspect;
        private final Matrix matrix = new Matrix();
        private final RectF imageBounds = new RectF();
        private final RectF crop = new RectF();
        private final Paint dim = new Paint();
        private final Paint frame = new Paint();
        private float lastX;
        private float lastY;
        private boolean resizing;

        CropView(Context context, Bitmap image, int aspectX, int aspectY) {
            super(context);
            this.image = image;
            this.aspect = aspectX > 0 && aspectY > 0 ? (float) aspectX / aspectY : 0f;
            dim.setColor(0x99000000);
            frame.setColor(Color.WHITE);
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(3f);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            RectF src = new RectF(0, 0, image.getWidth(), image.getHeight());
            matrix.setRectToRect(src, new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
            matrix.mapRect(imageBounds, src);
            // Starts centred, covering four fifths of the image's shorter fitting side.
            float width = imageBounds.width() * 0.8f;
            float height = imageBounds.height() * 0.8f;
            if (aspect > 0) {
                if (width / height > aspect) width = height * aspect;
                else height = width / aspect;
            }
            crop.set(imageBounds.centerX() - width / 2, imageBounds.centerY() - height / 2,
                    imageBounds.centerX() + width / 2, imageBounds.centerY() + height / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(image, matrix, null);
            canvas.drawRect(imageBounds.left, imageBounds.top, imageBounds.right, crop.top, dim);
            canvas.drawRect(imageBounds.left, crop.bottom, imageBounds.right, imageBounds.bottom, dim);
            canvas.drawRect(imageBounds.left, crop.top, crop.left, crop.bottom, dim);
            canvas.drawRect(crop.right, crop.top, imageBounds.right, crop.bottom, dim);
            canvas.drawRect(crop, frame);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    resizing = Math.hypot(lastX - crop.right, lastY - crop.bottom) < MIN_SIDE;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getX() - lastX;
                    float dy = event.getY() - lastY;
                    lastX = event.getX();
                    lastY = event.getY();
                    if (resizing) resize(dx, dy);
                    else move(dx, dy);
                    invalidate();
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }

        private void move(float dx, float dy) {
            dx = Math.max(imageBounds.left - crop.left, Math.min(dx, imageBounds.right - crop.right));
            dy = Math.max(imageBounds.top - crop.top, Math.min(dy, imageBounds.bottom - crop.bottom));
            crop.offset(dx, dy);
        }

        private void resize(float dx, float dy) {
            float width = Math.max(MIN_SIDE, Math.min(crop.width() + dx, imageBounds.right - crop.left));
            float height = Math.max(MIN_SIDE, Math.min(crop.height() + dy, imageBounds.bottom - crop.top));
            if (aspect > 0) {
                // The side that fits determines the other one.
                if (width / aspect <= imageBounds.bottom - crop.top) height = width / aspect;
                else width = height * aspect;
            }
            crop.right = crop.left + width;
            crop.bottom = crop.top + height;
        }

        /**
         * The crop rectangle in the image's own pixels.
         */
        Rect getCropRect() {
            Matrix inverse = new Matrix();
            matrix.invert(inverse);
            RectF mapped = new RectF();
            inverse.mapRect(mapped, crop);
            Rect rect = new Rect();
            mapped.round(rect);
            rect.intersect(0, 0, image.getWidth(), image.getHeight());
            if (rect.isEmpty()) {
                rect.set(0, 0, image.getWidth(), image.getHeight());
            }
            return rect;
        }
    }
}
