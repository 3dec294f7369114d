/*
 * DrawerLayout whose touch interception swallows any Throwable thrown by the base implementation
 * instead of letting it propagate.
 */
package com.synomex.widgets;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomDrawerLayout extends DrawerLayout {
    public CustomDrawerLayout(Context context) {
        super(context);
    }
    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch(Throwable t) {
            t.printStackTrace();
            // Returning false leaves the event unintercepted, so it continues to the child views
            // as if the drawer had not claimed it.
            return false;
        }
    }
}
