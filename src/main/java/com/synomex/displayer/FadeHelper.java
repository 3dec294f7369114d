package com.synomex.displayer;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;

/**
 * Animation helpers. A null view is ignored rather than raising an error.
 */
public class FadeHelper {

    /**
     * Fade in view - animate alpha from 0 to 1
     *
     * @param view     - view to fade in
     * @param duration - animation duration
     */
    public static void fadeIn(View view, int duration) {
        if (view != null) {
            AlphaAnimation animation = new AlphaAnimation(0f, 1f);
            // Duration is in milliseconds. The decelerate curve slows the fade as it approaches
            // full opacity.
            animation.setDuration(duration);
            animation.setInterpolator(new DecelerateInterpolator());
            view.startAnimation(animation);
        }
    }

}
