/*
 * Lays out tab title views in a row and draws a 3dp indicator bar under the selected one, plus a
 * full-width bottom border. onViewPagerPageChanged feeds in the selected index and scroll offset,
 * and onDraw slides the bar and blends its colour toward the next tab. A custom TabColorizer, when
 * set, overrides the built-in one until setSelectedIndicatorColors clears it.
 */
package com.synomex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final int selectedIndicatorColor;
    private final DefaultTabColorizer defaultTabColorizer;
    private SlidingTabLayout.TabColorizer customTabColorizer;

    private int selectedPosition;
    private float positionOffset;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default when it has no background, so without this the
        // indicator would never be painted.
        setWillNotDraw(false);
        final float density = getResources().getDisplayMetrics().density;
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        // The default indicator colour is the theme foreground with alpha 0x26, i.e. 38 out of
        // 255.
        selectedIndicatorColor = setColorAlpha(outValue.data, (byte) 0x26);
        defaultTabColorizer = new DefaultTabColorizer();
        defaultTabColorizer.setColors(selectedIndicatorColor);
        // Zero times density is 0, so the border rectangle has no height and paints nothing.
        bottomBorderThickness = (int) (0 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(selectedIndicatorColor);
        selectedIndicatorThickness = (int) (3 * density);
        selectedIndicatorPaint = new Paint();
    }

    private static int setColorAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Ratio weights color1 and the rest goes to color2, e.g. reds 200 and 100 at ratio 0.25 give
     * 125. The result is opaque because alpha is dropped.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        // onDraw treats this as the fraction of the way from tab position to tab position + 1.
        this.positionOffset = positionOffset;
        invalidate();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * Clearing the custom colorizer makes the default one, now holding these colours, take effect.
     */
    void setSelectedIndicatorColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.setColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null ? customTabColorizer : defaultTabColorizer;

        if (childCount > 0) {
            // selectedPosition must be a valid child index, or getChildAt returns null here.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // The bar moves only while scrolling and only when a tab exists to its right.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The offset weights the next colour, so at 0.5 the two colours mix evenly.
                    color = blendColors(nextColor, color, positionOffset);
                }
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation of each edge, e.g. a left edge of 0, a next left of 200 and
                // an offset of 0.25 give 50.
                left = (int) (positionOffset * nextTitle.getLeft() + (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() + (1.0f - positionOffset) * right);
            }
            selectedIndicatorPaint.setColor(color);
            canvas.drawRect(left, height - selectedIndicatorThickness, right, height, selectedIndicatorPaint);
        }
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    private static class DefaultTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] colors;
        @Override
        public final int getIndicatorColor(int position) {
            // Colours repeat by position modulo length, e.g. two colours at position 3 give
            // colors[1]. The array must not be empty.
            return colors[position % colors.length];
        }
        void setColors(int... colors) {
            this.colors = colors;
        }
    }
}
