package com.synomex.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alphabiov3.R;

/**
 * Error state shown in place of a list: an image, a title, a subtitle and a retry button, set
 * together from an ErrorViewConfig. The retry button calls the RetryListener.
 */
public class ErrorView extends LinearLayout {

    private final ImageView imageView;
    private final TextView titleView;
    private final TextView subtitleView;
    private final Button retryButton;
    private RetryListener retryListener;

    public interface RetryListener {
        void onRetry();
    }

    public ErrorView(Context context) {
        this(context, null);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        subtitleView = new TextView(context);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(subtitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        retryButton = new Button(context);
        retryButton.setText(R.string.error_view_retry);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryListener != null) {
                    retryListener.onRetry();
                }
            }
        });
        addView(retryButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * An empty title or subtitle hides its line; image 0 leaves the image as it was.
     */
    public void setConfig(ErrorViewConfig config) {
        if (config.image != 0) {
            imageView.setImageResource(config.image);
        }
        titleView.setText(config.title);
        titleView.setVisibility(TextUtils.isEmpty(config.title) ? GONE : VISIBLE);
        subtitleView.setText(config.subtitle);
        subtitleView.setVisibility(TextUtils.isEmpty(config.subtitle) ? GONE : VISIBLE);
        retryButton.setVisibility(config.retryVisible ? VISIBLE : GONE);
    }

    public void setIconVisible(boolean visible) {
        imageView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Keeps the subtitle to one ellipsized line.
     */
    public void setSingleLineMode(boolean singleLine) {
        subtitleView.setSingleLine(singleLine);
        subtitleView.setEllipsize(singleLine ? TextUtils.TruncateAt.END : null);
    }

    public void setOnRetryListener(RetryListener listener) {
        this.retryListener = listener;
    }

    /**
     * What an ErrorView shows; made with builder().
     */
    public static class ErrorViewConfig {
        private int image;
        private String title;
        private String subtitle;
        private boolean retryVisible = true;

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private final ErrorViewConfig config = new ErrorViewConfig();

            public Builder image(int drawableRes) {
                config.image = drawableRes;
                return this;
            }

            public Builder title(String title) {
                config.title = title;
                return this;
            }

            public Builder subtitle(String subtitle) {
                config.subtitle = subtitle;
                return this;
            }

            public Builder retryVisible(boolean visible) {
                config.retryVisible = visible;
                return this;
            }

            public ErrorViewConfig build() {
                return config;
            }
        }
    }
}
