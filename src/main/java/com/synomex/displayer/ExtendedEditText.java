package com.synomex.displayer;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.synomex.SignupAppCompActivity;

/**
 * Edit text that, while hosted by the signup activity, dispatches the back key itself
 * and notifies the activity before the IME consumes the event
 */
public class ExtendedEditText extends EditText {

    public ExtendedEditText(Context context) {
        super(context);
    }

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The cast assumes the hosting context is a SignupAppCompActivity. Any other host throws
        // ClassCastException on the first pre-IME key event.
        SignupAppCompActivity signupAppCompActivity = (SignupAppCompActivity) getContext();

        // Only a back-key press in portrait is intercepted. Key-up events, other keys and
        // landscape go through the default pre-IME handling.
        if (signupAppCompActivity.getOrientation() == Configuration.ORIENTATION_PORTRAIT
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            dispatchKeyEvent(event);
            signupAppCompActivity.updateForEmailStep();
            // Returning false lets the IME see the event too, after the view has dispatched it and
            // the activity has been notified.
            return false;
        }
        return super.onKeyPreIme(keyCode, event);
    }

}
