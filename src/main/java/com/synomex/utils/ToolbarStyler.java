/*
 * Recolors a Toolbar's icons, title and subtitle with one SRC_ATOP color filter, and separately
 * the activity's overflow menu icon. tintToolbar also walks into the action menu and tints its
 * items' compound drawables on later UI-thread passes, while tintToolbarBasic only covers direct
 * ImageButton children. Both end in tintOverflowIcon, which registers a global layout listener on
 * the window's decor view. That listener finds the overflow button by its content description and
 * removes itself through removeLayoutListener once a match turns up.
 */
package com.synomex.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.alphabiov3.R;

import java.util.ArrayList;

public class ToolbarStyler {
    /**
     * Tints the Toolbar by enumerating its children and coloring image buttons and text
     * View.
     *
     * @param toolbar the toolbar to enumerate
     * @param color   the tint color
     */
    public static void tintToolbar(Toolbar toolbar, int color, Activity activity) {
        //prepare the color filter
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        //iterate over all toolbar childs
        for (int index = 0; index < toolbar.getChildCount(); index++) {
            // Only direct children are inspected, except for an ActionMenuView, whose item views
            // are checked one level deeper.
            View view = toolbar.getChildAt(index);
            //puzzle out the use of the view using instanceof and tint it depending on its actual usage
            if (view instanceof ImageButton) {
                ((ImageButton) view).getDrawable().setColorFilter(colorFilter);
            }
            if (view instanceof ActionMenuView) {
                for (int j = 0; j < ((ActionMenuView) view).getChildCount(); j++) {
                    final View innerView = ((ActionMenuView) view).getChildAt(j);
                    if (innerView instanceof ActionMenuItemView) {
                        // Each of the compound drawable slots that holds a drawable gets its own
                        // posted tint.
                        for (int k = 0; k < ((ActionMenuItemView) innerView).getCompoundDrawables().length; k++) {
                            if (((ActionMenuItemView) innerView).getCompoundDrawables()[k] != null) {
                                final int finalK = k;
                                // The filter is applied when the item's message queue reaches this
                                // runnable, and the drawable is re-read at that point rather than
                                // the one seen now. finalK holds the index for the anonymous
                                // class.
                                innerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ActionMenuItemView) innerView).getCompoundDrawables()[finalK].setColorFilter(colorFilter);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
        //color the title text color
        toolbar.setTitleTextColor(color);
        toolbar.setSubtitleTextColor(color);
        ToolbarStyler.tintOverflowIcon(activity, colorFilter);
    }

    public static void tintToolbarBasic(Toolbar toolbar, int color, Activity activity) {
        //prepare the color filter
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        //iterate over all toolbar childs
        for (int index = 0; index < toolbar.getChildCount(); index++) {
            // Same loop as tintToolbar without the ActionMenuView pass, so action item icons keep
            // their color.
            View view = toolbar.getChildAt(index);
            //puzzle out the use of the view using instanceof and tint it depending on its actual usage
            if (view instanceof ImageButton) {
                ((ImageButton) view).getDrawable().setColorFilter(colorFilter);
            }
        }
        //color the title text color
        toolbar.setTitleTextColor(color);
        toolbar.setSubtitleTextColor(color);
        ToolbarStyler.tintOverflowIcon(activity, colorFilter);
    }


    /**
     * The search runs inside a global layout callback, so it also sees views laid out after this
     * call returns.
     */
    private static void tintOverflowIcon(Activity activity, final PorterDuffColorFilter filter) {
        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<View>();
                decorView.findViewsWithText(outViews, overflowDescription,
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                // With no match yet, the listener stays registered and tries again on the next
                // layout pass.
                if (outViews.isEmpty()) {
                    return;
                }
                // Only the first match is used, and the listener is removed afterwards even if
                // that view is not an ImageView.
                if (outViews.get(0) instanceof ImageView) {
                    ImageView overflow = (ImageView) outViews.get(0);
                    overflow.setColorFilter(filter);
                }
                removeLayoutListener(decorView, this);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private static void removeLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Below Jelly Bean only the deprecated removeGlobalOnLayoutListener exists; newer levels
        // use removeOnGlobalLayoutListener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }
}
