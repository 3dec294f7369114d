/*
 * ViewPager that ignores swipes until setEnabledSwipe(true) is called; while swiping is off, both
 * touch hooks return false, so drags are neither taken from children nor used to change pages.
 */
package com.synomex.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NonSwipableViewPager extends ViewPager {
    /**
     * False at creation, so a new pager does not page on swipe.
     */
    private boolean swipeEnabled = false;

    public NonSwipableViewPager(Context context) {
        super(context);
    }

    public NonSwipableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (swipeEnabled)
            return super.onInterceptTouchEvent(event);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeEnabled)
            return  super.onTouchEvent(event);
        return false;
    }

    public void setEnabledSwipe(boolean enable){
        swipeEnabled = enable;
    }
}
