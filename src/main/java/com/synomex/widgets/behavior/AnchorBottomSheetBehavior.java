package com.synomex.widgets.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Bottom sheet behaviour with a middle "anchor" stop: the sheet rests collapsed at its peek height,
 * anchored at the anchor height, or expanded to the top (below the toolbar while the toolbar is
 * shown, over it otherwise), and hidden when hideable. The user drags it between these stops
 * unless dragging is turned off; states use the design library's numbers, with 6 for the anchor.
 */
public class AnchorBottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;
    public static final int STATE_ANCHOR = 6;

    public interface BottomSheetCallback {
        void onStateChanged(View bottomSheet, int newState);

        void onSlide(View bottomSheet, float slideOffset);
    }

    private int state = STATE_COLLAPSED;
    private int peekHeight;
    private int anchorHeight;
    private boolean hideable;
    private boolean draggable = true;
    private boolean toolbarShown = true;
    private final int toolbarHeight;
    private int parentHeight;
    private ViewDragHelper dragHelper;
    private WeakReference<V> sheetRef;
    private BottomSheetCallback callback;

    public AnchorBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue value = new TypedValue();
        toolbarHeight = context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)
                ? TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics()) : 0;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        int savedTop = child.getTop();
        parent.onLayoutChild(child, layoutDirection);
        parentHeight = parent.getHeight();
        sheetRef = new WeakReference<>(child);
        if (dragHelper == null) {
            dragHelper = ViewDragHelper.create(parent, dragCallback);
        }
        if (state != STATE_DRAGGING && state != STATE_SETTLING) {
            ViewCompat.offsetTopAndBottom(child, offsetFor(state) - child.getTop());
        } else {
            ViewCompat.offsetTopAndBottom(child, savedTop - child.getTop());
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (!draggable || dragHelper == null || !child.isShown()) {
            return false;
        }
        // While expanded, a drag starts only from the sheet's top edge, so the content can scroll.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && state == STATE_EXPANDED
                && event.getY() > child.getTop() + toolbarHeight) {
            dragHelper.cancel();
            return false;
        }
        return parent.isPointInChildBounds(child, (int) event.getX(), (int) event.getY())
                && dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (!draggable || dragHelper == null) {
            return false;
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    public int getState() {
        return state;
    }

    /**
     * Moves the sheet to the stop of the given state, sliding when it is already laid out.
     */
    public void setState(int newState) {
        if (newState == state) {
            return;
        }
        if (newState == STATE_HIDDEN && !hideable) {
            return;
        }
        V sheet = sheetRef == null ? null : sheetRef.get();
        if (sheet == null || dragHelper == null) {
            state = newState;
            return;
        }
        settleTo(sheet, newState);
    }

    public void setPeekHeight(int peekHeight) {
        this.peekHeight = Math.max(0, peekHeight);
        relayout(STATE_COLLAPSED);
    }

    public void setAnchorHeight(int anchorHeight) {
        this.anchorHeight = Math.max(0, anchorHeight);
        relayout(STATE_ANCHOR);
    }

    public void setHideable(boolean hideable) {
        this.hideable = hideable;
        if (!hideable && state == STATE_HIDDEN) {
            setState(STATE_COLLAPSED);
        }
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    /**
     * While the toolbar is shown the expanded sheet stops below it; otherwise it covers it.
     */
    public void setToolbarShown(boolean toolbarShown) {
        this.toolbarShown = toolbarShown;
        relayout(STATE_EXPANDED);
    }

    public void setBottomSheetCallback(BottomSheetCallback callback) {
        this.callback = callback;
    }

    private int offsetFor(int forState) {
        switch (forState) {
            case STATE_EXPANDED:
                return toolbarShown ? toolbarHeight : 0;
            case STATE_ANCHOR:
                return Math.max(offsetFor(STATE_EXPANDED), parentHeight - anchorHeight);
            case STATE_HIDDEN:
                return parentHeight;
            default:
                return Math.max(offsetFor(STATE_EXPANDED), parentHeight - peekHeight);
        }
    }

    /**
     * Puts a laid-out sheet resting in the given state at that state's new offset.
     */
    private void relayout(int forState) {
        V sheet = sheetRef == null ? null : sheetRef.get();
        if (sheet != null && state == forState) {
            ViewCompat.offsetTopAndBottom(sheet, offsetFor(forState) - sheet.getTop());
            dispatchSlide(sheet);
        }
    }

    private void settleTo(View sheet, int target) {
        if (dragHelper.smoothSlideViewTo(sheet, sheet.getLeft(), offsetFor(target))) {
            changeState(sheet, STATE_SETTLING);
            ViewCompat.postOnAnimation(sheet, new SettleRunnable(sheet, target));
        } else {
            changeState(sheet, target);
        }
    }

    private void changeState(View sheet, int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        if (callback != null) {
            callback.onStateChanged(sheet, newState);
        }
    }

    private void dispatchSlide(View sheet) {
        if (callback == null) {
            return;
        }
        int collapsed = offsetFor(STATE_COLLAPSED), expanded = offsetFor(STATE_EXPANDED);
        float range = collapsed - expanded;
        callback.onSlide(sheet, range == 0 ? 0 : (collapsed - sheet.getTop()) / range);
    }

    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return draggable && sheetRef != null && sheetRef.get() == child && state != STATE_SETTLING;
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            V sheet = sheetRef == null ? null : sheetRef.get();
            if (dragState == ViewDragHelper.STATE_DRAGGING && sheet != null) {
                changeState(sheet, STATE_DRAGGING);
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            dispatchSlide(changedView);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int top = releasedChild.getTop();
            int target;
            if (hideable && yvel > 0 && top > offsetFor(STATE_COLLAPSED)) {
                target = STATE_HIDDEN;
            } else if (Math.abs(yvel) > Math.abs(xvel) && Math.abs(yvel) > 500) {
                // A fling goes to the next stop in its direction.
                target = yvel < 0 ? (top > offsetFor(STATE_ANCHOR) ? STATE_ANCHOR : STATE_EXPANDED)
                        : (top < offsetFor(STATE_ANCHOR) ? STATE_ANCHOR : STATE_COLLAPSED);
            } else {
                // Otherwise the nearest stop.
                target = STATE_EXPANDED;
                for (int candidate : new int[]{STATE_ANCHOR, STATE_COLLAPSED}) {
                    if (Math.abs(top - offsetFor(candidate)) < Math.abs(top - offsetFor(target))) {
                        target = candidate;
                    }
                }
            }
            if (dragHelper.settleCapturedViewAt(releasedChild.getLeft(), offsetFor(target))) {
                changeState(releasedChild, STATE_SETTLING);
                ViewCompat.postOnAnimation(releasedChild, new SettleRunnable(releasedChild, target));
            } else {
                changeState(releasedChild, target);
            }
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            int bottom = hideable ? parentHeight : offsetFor(STATE_COLLAPSED);
            return Math.min(Math.max(top, offsetFor(STATE_EXPANDED)), bottom);
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return child.getLeft();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return hideable ? parentHeight : offsetFor(STATE_COLLAPSED) - offsetFor(STATE_EXPANDED);
        }
    };

    /**
     * Drives the slide frame by frame and reports the target state when it stops.
     */
    private class SettleRunnable implements Runnable {
        private final View sheet;
        private final int target;

        SettleRunnable(View sheet, int target) {
            this.sheet = sheet;
            this.target = target;
        }

        @Override
        public void run() {
            if (dragHelper != null && dragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(sheet, this);
            } else {
                changeState(sheet, target);
            }
        }
    }
}
