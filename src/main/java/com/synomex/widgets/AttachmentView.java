package com.synomex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.WebAppActivity;
import com.synomex.model.ChatMessage;
import com.synomex.utils.FontUtils;

/**
 * The "View" link under a geo-lead message in a chat bubble: a tap opens the lead's page, the
 * message title followed by its map key, in the web view, as the geo-lead list does.
 */
public class AttachmentView extends TextView implements View.OnClickListener {

    private ChatMessage message;

    public AttachmentView(Context context) {
        this(context, null);
    }

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setTypeface(FontUtils.getRegularTypeface(context));
        setTextColor(context.getResources().getColor(R.color.color_primary));
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.in_geo_leads, 0, R.drawable.ic_next, 0);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setText(R.string.btn_view);
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, 0, padding);
        setClickable(true);
        setOnClickListener(this);
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
        setTag(message);
    }

    @Override
    public void onClick(View v) {
        if (message == null) {
            return;
        }
        String title = message.getTitle(getContext());
        if (title == null) {
            return;
        }
        WebAppActivity.openWebUrl(getContext(), title + message.getMapAppMessageKey());
    }
}
