/*
 * Builds a row of reaction chips for one chat message in a FlowLayout, each chip showing a
 * reaction name and its user count. bindMessage clears and rebuilds the chips from ReactionStore
 * on every call. It hides both this layout and the companion view passed in when no chip results.
 * Tapping a chip sends the message again through ChatManager with that reaction group and a sync
 * record for the signed-in user. A long press opens a dialog listing who reacted, and the bound
 * message sits in a field that the click handlers read only when they fire.
 */
package com.synomex.widgets;

import android.app.Activity;
import android.app.FragmentManager;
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
import com.synomex.emoji.EmojiconTextView;
import com.synomex.fragments.ReactionDialogFragment;
import com.synomex.integration.ReactionStore;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.model.integration.ReactionGroup;
import com.synomex.model.integration.SyncRecord;
import com.synomex.service.ChatManager;
import com.synomex.utils.FontUtils;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;

public class ReactionLayout extends FlowLayout {
    /**
     * The last message given to bindMessage; listeners read it at click time, so after a rebind
     * they act on the newest message.
     */
    private ChatMessage message;

    public ReactionLayout(Context context) {
        this(context, null);
    }

    public ReactionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaults(context, attrs);
    }

    private EmojiconTextView createReactionView(Context context) {
        // emoji view
        EmojiconTextView view = new EmojiconTextView(context);
        view.setGravity(Gravity.CENTER);
        // 16 dp in pixels, e.g. 32 px at density 2.0.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        view.setEmojiconSize(size);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.setTypeface(FontUtils.getRegularTypeface(context));
        view.setLayoutParams(new FlowLayoutParams(8, 8));
        view.setBackgroundResource(R.drawable.selector_action_like_item);
        view.setFocusable(true);
        view.setClickable(true);
        // 4 dp vertical and 6 dp horizontal padding, truncated to int, e.g. 6 px and 9 px at
        // density 1.5.
        int pyDp = (int) (4 * getResources().getDisplayMetrics().density);
        int pxDp = (int) (6 * getResources().getDisplayMetrics().density);
        view.setPadding(pxDp, pyDp, pxDp, pyDp);
        return view;
    }


    private void applyDefaults(Context context, AttributeSet attrs) {
        setPadding(0, 0, 0, 0);
    }

    private void setViewVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    private void showReactorsDialog(String messageId) {
        // The cast requires the view to be created with an Activity context; any other context
        // throws ClassCastException.
        FragmentManager fr = ((Activity) getContext()).getFragmentManager();
        ReactionDialogFragment frag = new ReactionDialogFragment();
        // put the message id
        Bundle bundle = new Bundle();
        bundle.putString("messageId", messageId);
        frag.setArguments(bundle);
        frag.show(fr, "dialog");
    }


    public void bindMessage(ChatMessage chatMessage, View imageView) {
        if (chatMessage == null) {
            this.setVisibility(GONE);
            setViewVisible(imageView, false);
            return;
        }
        // set wrap content to layout parameters
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.1f));
        // clear the reaction view

        removeAllViews();
        // keep the bound message
        message = chatMessage;
        try {
            // Reactions are loaded only for posts or messages with getAddedAction() above zero;
            // other messages get no chips and the layout is hidden below.
            if (chatMessage.getAddedAction() > 0 || chatMessage.isPost()) {
                // load the reactions for a given message.
                ArrayList<ReactionGroup> reactions = ReactionStore.loadReactions(getContext(), chatMessage.getMessageId());
                if (reactions != null) {
                    for (ReactionGroup reaction : reactions) {
                        // create the text view
                        TextView view = createReactionView(getContext());
                        // Groups with no users get no chip, so a list of only zero-count groups
                        // leaves the layout hidden.
                        if (reaction.getUserCount() > 0) {
                            view.setTag(reaction);
                            // populate the text
                            view.setText(String.format("%s  %s", reaction.getReactionName(), reaction.getUserCount()));

                            view.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ReactionGroup group = (ReactionGroup) v.getTag();
                                    // build the reaction record
                                    SyncRecord record = new SyncRecord();
                                    // The group id is narrowed from long to int for the record
                                    // type.
                                    record.setType(((int) group.getId()));
                                    record.setKey(AuthenticatedUser.getInstance().getUserId());
                                    // set the reaction type
                                    group.setReactionType(record);
                                    // Uses the field, not the chatMessage parameter, so the
                                    // message sent is whichever was bound last.
                                    message.setReactionGroup(group);
                                    // send the message
                                    ChatManager.getInstance(getContext()).sendMessage(message);
                                    LogUtils.debug("ReactionLayout " + ", onClick(), " + group.getReactionType().getType());
                                }
                            });

                            //long press show the list of people that reacted to the msg
                            view.setOnLongClickListener(new OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    showReactorsDialog(message.getMessageId());
                                    LogUtils.debug("ReactionLayout " + ", onLongClick()");
                                    return true;
                                }
                            });


                            addView(view);

                        }
                    }
                    if (reactions.size() > 0) {
                        // add reaction button, not attached to the layout
                        TextView view = createReactionView(getContext());
                        view.setText("\u263a\ufe0f ");
                        view.setTag(chatMessage);
                        view.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                    }

                }
            }
        } catch (Exception e) {
            // An exception stops the chip building; chips already added stay, and visibility is
            // still set from them.
            e.printStackTrace();
        }

        // set visibility
        this.setVisibility(getChildCount() > 0 ? VISIBLE : GONE);
        setViewVisible(imageView, getChildCount() > 0);
    }


}
