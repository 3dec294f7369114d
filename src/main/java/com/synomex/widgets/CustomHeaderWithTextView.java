/*
 * Compound view that inflates a two-text layout into itself and exposes setters for a header line
 * and a status line. Every constructor runs initViews, so both TextView fields are set before
 * either setter can be called.
 */
package com.synomex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alphabiov3.R;

public class CustomHeaderWithTextView extends LinearLayout {

    private Context context;
    private TextView headerText;
    private TextView statusText;

    public CustomHeaderWithTextView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public CustomHeaderWithTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        initViews();
    }

    public CustomHeaderWithTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // With this as the root, the inflated views become children of this LinearLayout and the
        // returned view is the layout itself, so findViewById searches them.
        View layout = LayoutInflater.from(context).inflate(R.layout.custom_status_text_widget, this);
        headerText = (TextView) layout.findViewById(R.id.current_status_title);
        statusText = (TextView) layout.findViewById(R.id.status_textview);
    }

    public void setHeader(String header) {
        headerText.setText(header);
    }

    public void setText(String text) {
        statusText.setText(text);
    }
}
