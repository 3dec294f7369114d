package com.synomex.widgets.swipablelayout;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Row with two children: the first stays behind at the right edge, the second lies on top and can
 * be swiped left to reveal the first, up to the first child's width. A swipe past half of it
 * opens the row, less closes it again.
 */
public class SwipeRevealLayout extends ViewGroup {

    interface OnStateChangeListener {
        void onStateChanged(SwipeRevealLayout layout, boolean opened);
    }

    private final ViewDragHelper dragHelper;
    private boolean opened;
    private boolean locked;
    private OnStateChangeListener stateListener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    }

    private View getSecondaryView() {
        return getChildAt(0);
    }

    private View getMainView() {
        return getChildAt(1);
    }

    private int getRevealWidth() {
        return getSecondaryView().getMeasuredWidth();
    }

    public boolean isOpened() {
        return opened;
    }

    public void setLockDrag(boolean lock) {
        locked = lock;
    }

    void setOnStateChangeListener(OnStateChangeListener listener) {
        stateListener = listener;
    }

    public void open(boolean animate) {
        moveTo(-getRevealWidth(), animate);
        setOpened(true);
    }

    public void close(boolean animate) {
        moveTo(0, animate);
        setOpened(false);
    }

    private void moveTo(int left, boolean animate) {
        View main = getMainView();
        if (main == null) {
            return;
        }
        if (animate && dragHelper.smoothSlideViewTo(main, left, main.getTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            main.offsetLeftAndRight(left - main.getLeft());
        }
    }

    private void setOpened(boolean value) {
        if (opened != value) {
            opened = value;
            if (stateListener != null) {
                stateListener.onStateChanged(this, value);
            }
        }
    }

    /**
     * The row is as tall as its top view; a behind view that matches the parent takes that height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getLayoutParams().height == LayoutParams.MATCH_PARENT && height > 0) {
                child.measure(getChildMeasureSpec(widthMeasureSpec, 0, child.getLayoutParams().width),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            } else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        View secondary = getSecondaryView();
        if (secondary != null) {
            secondary.layout(width - secondary.getMeasuredWidth(), 0, width, height);
        }
        View main = getMainView();
        if (main != null) {
            int left = opened ? -getRevealWidth() : 0;
            main.layout(left, 0, left + width, height);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !locked && getChildCount() == 2 && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked || getChildCount() < 2) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return !locked && child == getMainView();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(-getRevealWidth(), Math.min(left, 0));
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getRevealWidth();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            if (releasedChild.getLeft() < -getRevealWidth() / 2) {
                open(true);
            } else {
                close(true);
            }
        }
    }
}
