package com.synomex.widgets;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Chat bubble that hugs its text: a wrapped TextView fills the width it was offered, so after
 * measuring, the bubble narrows to its widest line or child and measures again at that width.
 * Children that match the bubble's width then take the narrower width.
 */
public class ChatBubbleLayout extends LinearLayout {

    public ChatBubbleLayout(Context context) {
        super(context);
    }

    public ChatBubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatBubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getOrientation() != VERTICAL) {
            return;
        }
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // children that fill the bubble follow its width rather than set it
            if (child.getVisibility() == GONE || child.getLayoutParams().width == LayoutParams.MATCH_PARENT) {
                continue;
            }
            widest = Math.max(widest, contentWidth(child));
        }
        int width = widest + getPaddingLeft() + getPaddingRight();
        if (widest > 0 && width < getMeasuredWidth()) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * Width a child needs, with its margins: a multi-line TextView needs its widest line only.
     */
    private int contentWidth(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int width = child.getMeasuredWidth();
        if (child instanceof TextView) {
            Layout layout = ((TextView) child).getLayout();
            if (layout != null && layout.getLineCount() > 1) {
                float line = 0;
                for (int i = 0; i < layout.getLineCount(); i++) {
                    line = Math.max(line, layout.getLineWidth(i));
                }
                width = (int) Math.ceil(line) + child.getPaddingLeft() + child.getPaddingRight();
            }
        }
        return width + lp.leftMargin + lp.rightMargin;
    }
}
