/*
 * LinearLayout that measures its children normally but reports the measured width of its first
 * child, cast to ChatBubbleLayout, as its own width while keeping its own measured height.
 */
package com.synomex.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout {

    public CustomLinearLayout(Context context) {
        super(context);
    }
    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Requires at least one child with a ChatBubbleLayout in first position; otherwise the
        // cast or the width read below throws.
        ChatBubbleLayout child = (ChatBubbleLayout)getChildAt(0);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredHeight = getMeasuredHeight();
        // The child width is read only after super.onMeasure, so it holds this pass's measurement;
        // a parent 1080 px wide with the bubble measured at 600 px yields a layout 600 px wide.
        int measuredWidth = child.getMeasuredWidth();
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
