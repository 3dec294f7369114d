/*
 * Shows a chat message's kind as a tappable "post" or "note" row with an arrow icon.
 * setPostOrNoteMessage binds the ChatMessage and sets the label, and a click packs that message
 * into a Bundle through getBundle and opens UpdatePostOrNoteMessageCompActivity. Until a message
 * is bound, clicks only log.
 */
package com.synomex.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.UpdatePostOrNoteMessageCompActivity;
import com.synomex.model.ChatMessage;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FontUtils;
import com.synomex.utils.LogUtils;

public class PostOrNoteView extends TextView implements View.OnClickListener{

    private ChatMessage postOrNoteMessage;

    /**
     * All constructors funnel into the three-argument one, so setupView runs exactly once per
     * instance.
     */
    public PostOrNoteView(Context context) {
        this(context, null);
    }

    public PostOrNoteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostOrNoteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView(context);
    }

    /**
     * Posts reach openEditor through here while notes call it directly, so both open the same
     * screen.
     */
    private void onPostClick(View view){
        openEditor(view);
    }

    /**
     * Nothing happens unless the view's context is an Activity, since the launch needs one.
     */
    private void openEditor(View view) {
        if(getContext() instanceof Activity) {
            Bundle bundle = getBundle(postOrNoteMessage);
            // Only for message type 9 does the bundle also carry extra_type 3 and isEditVisible
            // set to true.
            if(postOrNoteMessage.getMessageType()==9) {
                bundle.putInt("extra_type", 3);
                bundle.putBoolean("isEditVisible", true);
            }
            UpdatePostOrNoteMessageCompActivity.launch((Activity) getContext(), bundle);
        }
    }

    /**
     * Public and static, so other code can build the same extras without a view. The message's
     * content must be non-null because its text is read unconditionally.
     */
    public static Bundle getBundle(ChatMessage postOrNoteMessage) {
        String formattedDate = ChatUtils.formatChatListTime(postOrNoteMessage.getSortDate());
        String date = ChatUtils.formatChatListTime(postOrNoteMessage.getServerReceivedDate());
        // The formatted server-received date wins whenever formatting it returns non-null;
        // otherwise the formatted sort date is used.
        if (date != null) {
            formattedDate = date;
        }
        Bundle bundle = new Bundle();
        bundle.putString("extra_message_id", postOrNoteMessage.getMessageId());
        bundle.putString("extra_sender_id", postOrNoteMessage.getSenderId());
        bundle.putString("extra_target_id", postOrNoteMessage.getTargetId());
        bundle.putString("extra_message_content", postOrNoteMessage.getContent().getText());
        bundle.putInt("extra_message_type", postOrNoteMessage.getMessageType());
        bundle.putInt("extra_chat_type", postOrNoteMessage.getTargetType());
        bundle.putString("extra_message_received_date", formattedDate);
        bundle.putLong("extra_message_score", postOrNoteMessage.messageScore);
        bundle.putInt("extra_message_added_action", postOrNoteMessage.addedAction);
        return bundle;
    }

    public void setupView(Context context) {
        this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        this.setTypeface(FontUtils.getRegularTypeface(context));
        this.setTextColor(context.getResources().getColor(R.color.color_primary));
        this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_next, 0);
        this.setOnClickListener(this);
        this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final TypedValue value = new TypedValue();
        // Resolving selectableItemBackground from the theme gives the row the platform's standard
        // pressed feedback.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        setBackgroundResource(value.resourceId);
        this.setFocusable(true);
        this.setClickable(true);
        this.setAlpha(0.87f);
        // Four density-independent pixels, e.g. 8 px at density 2.0. The right side gets no
        // padding, leaving the arrow drawable flush.
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        this.setPadding(padding, padding, 0, padding);
    }

    public void setPostOrNoteMessage(ChatMessage postOrNoteMessage) {
        // A null message is ignored, so any earlier binding stays in place.
        if(postOrNoteMessage==null){
            return;
        }
        this.postOrNoteMessage = postOrNoteMessage;
        this.setTag(this.postOrNoteMessage);
        // Any message that is not a post is labelled as a note.
        int stringId = this.postOrNoteMessage.isPost()? R.string.label_post:R.string.label_note;
        this.setText(getContext().getResources().getString(stringId));
    }

    @Override
    public void onClick(View v) {
        LogUtils.trackAction("PostOrNoteView " + ", onClick(), " + ((postOrNoteMessage == null)?"mPostOrNoteMessage object is null": getText()));
       // A message that is neither a post nor a note does nothing when clicked.
       if(postOrNoteMessage!=null){
            if(postOrNoteMessage.isPost()){
                onPostClick(v);
            }
           else if(postOrNoteMessage.isNote()){
                openEditor(v);
            }
        }
    }
}
