package com.synomex.emoji;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that draws the emoji in its text at their own size, set with setEmojiconSize, while
 * the rest of the text keeps the text size.
 */
public class EmojiconTextView extends TextView {

    private int emojiconSize;

    public EmojiconTextView(Context context) {
        this(context, null);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The size in pixels; 0 leaves emoji at the text size.
     */
    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        setText(getText());
    }

    static boolean isEmoji(int codePoint) {
        return codePoint >= 0x1F000 || (codePoint >= 0x2600 && codePoint <= 0x27BF);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (emojiconSize > 0 && !TextUtils.isEmpty(text)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            int i = 0;
            while (i < builder.length()) {
                int codePoint = Character.codePointAt(builder, i);
                int length = Character.charCount(codePoint);
                if (isEmoji(codePoint)) {
                    builder.setSpan(new AbsoluteSizeSpan(emojiconSize), i, i + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                i += length;
            }
            text = builder;
        }
        super.setText(text, type);
    }
}
