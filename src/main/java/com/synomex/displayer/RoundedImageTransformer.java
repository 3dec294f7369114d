package com.synomex.displayer;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Sets a drawable on an {@link ImageView} that renders a {@link Bitmap} as rounded rectangle
 */
public class RoundedImageTransformer {

    /**
     * Corner radius and inset in pixels, passed unchanged to every drawable this transformer
     * creates.
     */
    protected final int radius;
    protected final int margin;

    /**
     * Constructor
     *
     * @param radius - rounded corner radius
     */
    public RoundedImageTransformer(final int radius) {
        this(radius, 0);
    }

    /**
     * Constructor
     *
     * @param radius - rounded corner radius
     * @param margin - image margin
     */
    public RoundedImageTransformer(final int radius, final int margin) {
        this.radius = radius;
        this.margin = margin;
    }


    /**
     * Sets custom drawable as image view image drawable with
     * {@link ImageView#setImageDrawable(Drawable)}
     *
     * @param src  - source bitmap
     * @param dest - image view receiving the drawable
     */
    public void apply(Bitmap src, ImageView dest) {
        // Each call builds a new drawable around the given bitmap and replaces the view's current
        // image.
        dest.setImageDrawable(new RoundedBitmapDrawable(src, radius, margin));
    }


    /**
     * Rounded bitmap image drawable
     */
    public static class RoundedBitmapDrawable extends Drawable {

        protected final float radius;
        protected final int margin;

        protected final BitmapShader shader;
        protected final Paint paint;

        protected final RectF bounds = new RectF();
        protected final RectF srcRect;

        /**
         * Constructor
         *
         * @param src    - source {@link Bitmap}
         * @param radius - corner radius
         * @param margin - image margin
         */
        public RoundedBitmapDrawable(final Bitmap src, final int radius, final int margin) {
            this.radius = radius;
            this.margin = margin;

            // CLAMP repeats edge pixels if the mapped area falls outside the bitmap, instead of
            // tiling it.
            shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // The source area excludes the margin on every side. For example, a 100x80 bitmap with
            // margin 5 uses x 5..95 and y 5..75.
            srcRect = new RectF(margin, margin, src.getWidth() - margin, src.getHeight() - margin);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);
        }

        @Override
        public void draw(final Canvas canvas) {
            // bounds is filled only in onBoundsChange. Until bounds are first set it stays empty
            // and nothing visible is drawn.
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }

        @Override
        public int getOpacity() {
            // Rounded corners leave transparent pixels, so the drawable is never reported as
            // opaque.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(final int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(final ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        protected void onBoundsChange(final Rect bounds) {
            super.onBoundsChange(bounds);
            // The drawn rectangle is the new size inset by the margin, starting at 0 rather than
            // at bounds.left/top. For example, 200x160 with margin 5 gives 5,5,195,155.
            this.bounds.set(margin, margin, bounds.width() - margin, bounds.height() - margin);

            // Resize the original bitmap to fit the new bound
            final Matrix shaderMatrix = new Matrix();
            // FILL stretches without keeping the aspect ratio. A 90x70 source drawn into 190x150
            // scales by about 2.11 horizontally and 2.14 vertically.
            shaderMatrix.setRectToRect(srcRect, this.bounds, Matrix.ScaleToFit.FILL);
            shader.setLocalMatrix(shaderMatrix);
        }
    }
}
