package com.synomex.utils;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * class for keyboard visibility events
 */

public class KeyboardVisibilityDetector {

    private KeyboardListener listener;

    public interface KeyboardListener {
        void onKeyboardShown();
        void onKeyboardHidden();
    }

    public KeyboardListener getListener() {
        return listener;
    }

    /**
     * Each call registers another layout listener on the root and replaces the single stored
     * listener. The callbacks fire on every layout pass, so shown or hidden can repeat.
     */
    public void attachListener(final View root, KeyboardListener listener){
        this.listener = listener;

        final ViewTreeObserver observer = root.getViewTreeObserver();

        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                root.getWindowVisibleDisplayFrame(r);
                int screenHeight = root.getRootView().getHeight();
                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                Log.d("KeyboardUtils", "keypadHeight = " + keypadHeight);

                // With a 2000 px root view, a gap of more than 300 px counts as the keyboard being
                // open.
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened

                    if (getListener() != null)
                        getListener().onKeyboardShown();
                }
                else {
                    // keyboard is closed

                    if (getListener() != null)
                        getListener().onKeyboardHidden();
                }
            }
        });
    }
}
