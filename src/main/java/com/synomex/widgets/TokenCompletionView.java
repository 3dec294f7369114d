package com.synomex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Completion field that turns each chosen suggestion into a token: the typed text it completes
 * becomes ",," under a TokenSpan that draws the view made by createTokenView. Deleting into a token
 * removes the whole token. The TokenListener hears of tokens added and removed.
 */
public abstract class TokenCompletionView extends MultiAutoCompleteTextView {

    public interface TokenListener {
        void onTokenAdded(Object token);

        void onTokenRemoved(Object token);
    }

    private Tokenizer tokenizer;
    private TokenListener listener;
    private boolean allowDuplicates = true;
    private Object selectedObject;
    private final ArrayList<TokenSpan> editedSpans = new ArrayList<>();
    private boolean removing;

    public TokenCompletionView(Context context) {
        this(context, null);
    }

    public TokenCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TokenWatcher());
    }

    protected abstract View createTokenView(Object token);

    /**
     * The token for text typed or picked without an object behind it.
     */
    protected abstract Object toObject(String completionText);

    protected TokenSpan createTokenSpan(Object token) {
        return new TokenSpan(createTokenView(token), token);
    }

    public List<Object> getObjects() {
        ArrayList<Object> objects = new ArrayList<>();
        Editable text = getText();
        for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
            objects.add(span.getToken());
        }
        return objects;
    }

    public void setTokenListener(TokenListener listener) {
        this.listener = listener;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    @Override
    public void setTokenizer(Tokenizer tokenizer) {
        super.setTokenizer(tokenizer);
        this.tokenizer = tokenizer;
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        selectedObject = selectedItem;
        return super.convertSelectionToString(selectedItem);
    }

    /**
     * Replaces the token being typed with the chosen suggestion as a token.
     */
    @Override
    protected void replaceText(CharSequence text) {
        clearComposingText();
        Object token = selectedObject != null ? selectedObject : toObject(text.toString());
        selectedObject = null;
        Editable editable = getText();
        int end = getSelectionEnd();
        int start = tokenizer == null ? 0 : tokenizer.findTokenStart(editable, end);
        if (token == null || (!allowDuplicates && getObjects().contains(token))) {
            editable.delete(start, end);
            return;
        }
        // The token stands in the text as ",," (drawn as its view), so the text split at ",," gives
        // what was typed between the tokens.
        SpannableStringBuilder tokenText = new SpannableStringBuilder(",,");
        tokenText.setSpan(createTokenSpan(token), 0, tokenText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editable.replace(start, end, tokenText);
        if (listener != null) {
            listener.onTokenAdded(token);
        }
    }

    /**
     * Removes tokens whose text an edit touched, with what is left of their text.
     */
    private class TokenWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (removing || count == 0) {
                return;
            }
            Spanned text = (Spanned) s;
            for (TokenSpan span : text.getSpans(start, start + count, TokenSpan.class)) {
                if (text.getSpanStart(span) < start + count && text.getSpanEnd(span) > start) {
                    editedSpans.add(span);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Spans are collected before and removed after the change.
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (removing || editedSpans.isEmpty()) {
                return;
            }
            ArrayList<TokenSpan> spans = new ArrayList<>(editedSpans);
            editedSpans.clear();
            removing = true;
            for (TokenSpan span : spans) {
                int start = s.getSpanStart(span);
                int end = s.getSpanEnd(span);
                s.removeSpan(span);
                if (start >= 0 && end > start) {
                    s.delete(start, end);
                }
                if (listener != null) {
                    listener.onTokenRemoved(span.getToken());
                }
            }
            removing = false;
        }
    }

    /**
     * Draws a token's view in place of the token's text.
     */
    public class TokenSpan extends ReplacementSpan {
        public final View tokenView;
        private final Object token;

        public TokenSpan(View tokenView, Object token) {
            this.tokenView = tokenView;
            this.token = token;
        }

        public Object getToken() {
            return token;
        }

        private void measureView() {
            int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            if (tokenView.getLayoutParams() == null) {
                tokenView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            int widthSpec = maxWidth > 0 ? MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            tokenView.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            tokenView.layout(0, 0, tokenView.getMeasuredWidth(), tokenView.getMeasuredHeight());
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            measureView();
            if (fm != null) {
                int height = tokenView.getMeasuredHeight();
                int textHeight = fm.descent - fm.ascent;
                if (height > textHeight) {
                    int extra = height - textHeight;
                    fm.ascent -= extra / 2;
                    fm.top = fm.ascent;
                    fm.descent += extra - extra / 2;
                    fm.bottom = fm.descent;
                }
            }
            return tokenView.getMeasuredWidth();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                         int bottom, Paint paint) {
            canvas.save();
            canvas.translate(x, top + (bottom - top - tokenView.getMeasuredHeight()) / 2f);
            tokenView.draw(canvas);
            canvas.restore();
        }
    }
}
