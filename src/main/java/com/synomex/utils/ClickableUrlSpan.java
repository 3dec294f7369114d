package com.synomex.utils;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

/**
 * This class is used to handle the click event on URL links inside a TextView
 */
public class ClickableUrlSpan extends URLSpan {
    private OnUrlClickListener listener = null;
    private boolean underlined = true;

    public ClickableUrlSpan(String url, boolean underlined) {
        super(url);
        this.underlined = underlined;
    }

    /**
     * A listener that returns true suppresses the default URLSpan handling, which opens the URL.
     */
    @Override
    public void onClick(View view) {
        boolean handled = false;

        if (listener != null) {
            handled = listener.onUrlClick(this);
        }

        if (!handled) {
            super.onClick(view);
        }
    }

    /**
     * super is not called, so the color is always linkColor and underlining follows the
     * constructor flag.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(underlined);
    }

    /**
     * Listener used to capture click on urls
     */
    public interface OnUrlClickListener {
        boolean onUrlClick(ClickableUrlSpan span);
    }
}
