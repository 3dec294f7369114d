package com.synomex.emoji;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Emoji panel shown over the bottom of a screen, where the soft keyboard would be: an
 * EmojiGridView with a backspace button. It watches the root view's visible height to tell
 * when the keyboard opens and how tall it is.
 */
public class EmojiPopup extends PopupWindow {

    public interface OnKeyboardListener {
        void onKeyboardOpened();

        void onKeyboardHeightChanged(int height);
    }

    public interface OnBackspaceListener {
        void onBackspace(View v);
    }

    private final View rootView;
    private final Context context;
    private final boolean keyboardSized;
    private EmojiGridView gridView;
    private OnKeyboardListener keyboardListener;
    private OnBackspaceListener backspaceListener;
    private boolean keyboardShown;
    private int keyboardHeight;

    /**
     * keyboardSized: the panel takes the keyboard's height once it has been seen, rather than
     * its default height.
     */
    public EmojiPopup(View rootView, Context context, boolean keyboardSized) {
        super(context);
        this.rootView = rootView;
        this.context = context;
        this.keyboardSized = keyboardSized;
    }

    public static void setButtonIcon(ImageButton button, int iconRes) {
        if (button != null) {
            button.setImageResource(iconRes);
        }
    }

    /**
     * Builds the panel and starts watching for the keyboard.
     */
    public void init() {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFFF2F2F2);

        ImageButton backspace = new ImageButton(context);
        backspace.setImageResource(android.R.drawable.ic_input_delete);
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backspaceListener != null) {
                    backspaceListener.onBackspace(v);
                }
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.END;
        content.addView(backspace, buttonParams);

        gridView = new EmojiGridView(context);
        content.addView(gridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight((int) (250 * context.getResources().getDisplayMetrics().density));
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkKeyboard();
            }
        });
    }

    private void checkKeyboard() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int hidden = rootView.getRootView().getHeight() - visible.bottom;
        boolean shown = hidden > 100 * context.getResources().getDisplayMetrics().density;
        if (shown && hidden != keyboardHeight) {
            keyboardHeight = hidden;
            if (keyboardSized) {
                setHeight(keyboardHeight);
            }
            if (keyboardListener != null) {
                keyboardListener.onKeyboardHeightChanged(keyboardHeight);
            }
        }
        if (shown && !keyboardShown && keyboardListener != null) {
            keyboardListener.onKeyboardOpened();
        }
        keyboardShown = shown;
    }

    public boolean isKeyboardShown() {
        return keyboardShown;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    public void showPopup() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    public void setEmojiListener(EmojiGridView.OnEmojiClickListener listener) {
        gridView.setOnEmojiClickListener(listener);
    }

    public void setBackspaceListener(OnBackspaceListener listener) {
        this.backspaceListener = listener;
    }

    public void setKeyboardListener(OnKeyboardListener listener) {
        this.keyboardListener = listener;
    }
}
