/*
 * Base for screens about a single chat message: onCreate reads the message's fields from the
 * fragment arguments into public fields and assembles a ChatMessage from them. Subclasses can
 * therefore use message and the raw fields once super.onCreate has returned.
 */
package com.synomex.fragments;

import android.os.Bundle;
import android.view.View;

import com.synomex.model.ChatMessage;

public class ChatMessageFragment extends BaseSearchFragment {

   public ChatMessage message;
   public String messageId;
   public String senderId;
   public String targetId;
   public String content;
   public String receivedDate;
   public int messageType;
   public int chatType;
   public long score;
   public int addedAction;


    /**
     * Initialize message var with arguments
     */
   private void loadArguments() {
        // Without arguments every field keeps its default and message stays null.
        if ( getArguments() != null ) {
            this.messageId = getArguments().getString("extra_message_id");
            this.senderId = getArguments().getString("extra_sender_id");
            this.targetId = getArguments().getString("extra_target_id");
            this.content = getArguments().getString("extra_message_content");
            // Missing keys read as null for strings and 0 for ints and longs.
            this.messageType = getArguments().getInt("extra_message_type");
            this.chatType = getArguments().getInt("extra_chat_type");
            this.receivedDate = getArguments().getString("extra_message_received_date");
            this.score = getArguments().getLong("extra_message_score");
            this.addedAction = getArguments().containsKey("extra_message_added_action") ? getArguments().getInt("extra_message_added_action") : 0;

            // receivedDate stays only in its field; it is not copied into message.
            message = new ChatMessage();
            message.setMessageId(messageId);
            message.setSenderId(senderId);
            message.setTargetId(targetId);
            message.setMessageType(messageType);
            message.setTargetType(chatType);
            message.setPayload(content);
            message.setMessageScore(score);
            message.setAddedAction(addedAction);
        }
    }

    public void setupView(View mainView) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained, so message survives activity re-creation.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        loadArguments();
    }
}
