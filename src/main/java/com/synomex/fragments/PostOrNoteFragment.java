/*
 * Shows a single post (type 8) or note (type 9) as the header row above its list of comments, and
 * lets the user react, write comments and insert emoji. onViewCreated binds the input views, the
 * header views and the emoji popup. onActivityCreated sets the title and fills the header with
 * loadPostData, which then attaches the comment adapter. A comment is packed into a Conversation,
 * attached to the inherited message and fired as a PostCommentClientEvent. ChatManager callbacks
 * replace the message for matching ids, refresh the reactions and add new comment conversations to
 * the adapter.
 */
package com.synomex.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.emoji.model.Emojicon;
import com.synomex.scroll.ResponseListener;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.model.Conversation;
import com.synomex.request.ClientEvent;
import com.synomex.request.PostCommentClientEvent;
import com.synomex.service.ChatManager;
import com.synomex.widgets.BezelImageView;
import com.synomex.widgets.ReactionLayout;
import com.synomex.utils.AppUtils;
import com.synomex.utils.FontUtils;

public class PostOrNoteFragment extends ChatMessageFragment implements View.OnClickListener, ChatManager.ChatEventListener {

    /**
     * Created in setupCommentAdapter, so it stays null until loadPostData has run with a non-empty
     * message id; the second onChatMessage checks for that.
     */
    private com.synomex.adapter.CommentAdapter commentAdapter;
    private ListView commentList;


    private TextView likesText, commentsText, editText, timeText, messageText, nameText;
    private ImageView profileImage;


    private ImageButton sendButton, emojiButton;
    private EditText commentEditText;
    private LinearLayout commentTypeLayout, likeCommentLayout;
    /**
     * Inflated in setupView with the list as parent but not attached; setupCommentAdapter adds it
     * as the list header, and loadArguments looks up the post views inside it.
     */
    View headerView;


    private com.synomex.image.AsyncImageLoader imageLoader;
    private com.synomex.emoji.EmojiPopup emojiPopup = null;
    /**
     * True only between toggleEmojiKeyboard opening the panel and the next keyboard-opened
     * callback, so that callback does not close the panel it just opened.
     */
    private boolean emojiPopupOpening = false;
    private ReactionLayout reactionLayout;

    public static PostOrNoteFragment newInstance(Bundle args) {
        PostOrNoteFragment fragment = new PostOrNoteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    LayoutInflater inflater;
    ChatManager chatManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept for setupView, which inflates the list header after onCreateView has returned.
        this.inflater = inflater;
        View mainView = inflater.inflate(R.layout.fragment_post_or_note, container,
                false);

        return mainView;
    }

    @Override
    public void setupView(View view) {
        commentList = (ListView) view.findViewById(R.id.listViewPostComments);
        commentTypeLayout = (LinearLayout) view.findViewById(R.id.comment_type_layout);
        sendButton = (ImageButton) view.findViewById(R.id.button_send_comment);
        commentEditText = (EditText) view.findViewById(R.id.comment_edit_text);
        emojiButton = (ImageButton) view.findViewById(R.id.emoji_btn);
        emojiButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        // Needs the inflater saved in onCreateView and the comment list found above; loadArguments
        // depends on this header being set first.
        headerView = inflater.inflate(R.layout.post_note_list_header, commentList, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment for chat events, which arrive through the two onChatMessage
        // overloads.
        chatManager = ChatManager.getInstance(getAppContext());
        chatManager.setEventListener(this);
    }

    private void loadArguments() {
        // Every header view lookup, the click listeners and the image loader depend on setupView
        // having inflated the header first.
        if (headerView != null) {
            messageText = (TextView) headerView.findViewById(R.id.tv_message);
            likesText = (TextView) headerView.findViewById(R.id.tvLikes);
            commentsText = (TextView) headerView.findViewById(R.id.tvComments);

            nameText = (TextView) headerView.findViewById(R.id.profile_name_text_view);
            timeText = (TextView) headerView.findViewById(R.id.msg_time_text_view);
            profileImage = (BezelImageView) headerView.findViewById(R.id.profile_pic_img_view);
            editText = (TextView) headerView.findViewById(R.id.textViewEdit);
            likeCommentLayout = (LinearLayout) headerView.findViewById(R.id.layoutLikeAndComment);

            likesText.setOnClickListener(this);
            commentsText.setOnClickListener(this);
            editText.setOnClickListener(this);

            reactionLayout = (ReactionLayout) headerView.findViewById(R.id.addLikeEmoji);

            messageText.setTypeface(FontUtils.getRegularTypeface(getAppContext()));

            // Used only by loadPostData, for the sender's profile thumbnail.
            imageLoader = new com.synomex.image.AsyncImageLoader(getActivity());
        }
    }

    private void updateActionBarTitle() {
        // 8: post, 9: note
        if (messageType == 8) {
            ((com.synomex.BaseActivity2) getActivity()).getSupportActionBar().setTitle(
                    R.string.label_post);
        } else if (messageType == 9) {
            ((com.synomex.BaseActivity2) getActivity()).getSupportActionBar().setTitle(
                    R.string.label_note);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order matters: setupView creates headerView, loadArguments reads views from it, and
        // the emoji popup needs commentEditText and emojiButton to be bound.
        setupView(view);
        loadArguments();
        setupEmojiPopup(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateActionBarTitle();


        // onActivityCreated runs on the main thread, so runOnUiThread runs loadPostData straight
        // away, before the muted check below.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                loadPostData();
            }
        });


        // A one-shot flag held by ChatManager: it is cleared here and the comments link is
        // clicked, which shows the keyboard and focuses the comment box.
        if (chatManager.muted) {
            chatManager.muted = false;
            commentsText.performClick();
        }
    }

    private void setupCommentAdapter() {
        commentAdapter = new com.synomex.adapter.CommentAdapter(getActivity(), messageId);
        // The header is added before setAdapter, which older ListView versions require; passing
        // false makes the header row unselectable.
        commentList.addHeaderView(headerView, null, false);
        commentList.setAdapter(commentAdapter);
    }

    private void openMessageAction(ChatMessage msg) {
        try {

            // sendComment always sets group info before it calls this, so a missing value means
            // there is no comment to send.
            if (msg.getGroupInfo() == null) {
                return;
            }

            if (!com.synomex.utils.AppUtils.isNetworkAvailable(getAppContext())) {
                com.synomex.utils.AppUtils.showToast(getAppContext(), R.string.network_connection_unavailable);
                return;
            }

            PostCommentClientEvent postCommentClientEvent = new PostCommentClientEvent(getAppContext(), msg);
            // The response is ignored; new comments reach the list through onChatMessage with a
            // conversation instead.
            postCommentClientEvent.setListener(new ResponseListener() {
                @Override
                public void onResponse(ApiError error, Object response,
                                       ClientEvent clientEvent) {
                }
            });
            postCommentClientEvent.fire();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fired from both onChatMessage overloads, carrying only the message id as the "messageId"
     * extra.
     */
    private void broadcastLikeAdded(ChatMessage chatMessage){
        Intent intent = new Intent();
        intent.setAction("${applicationId}.POST_COMMENT_LIKE_ADDED");
        intent.putExtra("messageId", chatMessage.getMessageId());
        getActivity().sendBroadcast(intent);
    }

    private void setupEmojiPopup(View view) {
        if (view == null)
            return;

        // Built on the fragment's root view; dismissEmojiPopup and toggleEmojiKeyboard rely on it
        // not being null.
        emojiPopup = new com.synomex.emoji.EmojiPopup(view, getActivity(), true);
        emojiPopup.init();


        emojiPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                emojiPopupOpening = false;
                // Returns the button to the emoji icon, undoing the keyboard icon that
                // toggleEmojiKeyboard set.
                com.synomex.emoji.EmojiPopup.setButtonIcon(emojiButton,
                        R.drawable.ic_insert_emoji_icon_gyay_24dp);
            }
        });

        emojiPopup.setKeyboardListener(new com.synomex.emoji.EmojiPopup.OnKeyboardListener() {

            @Override
            public void onKeyboardOpened() {
                // Apart from the keyboard that the emoji button opens together with the panel,
                // opening the keyboard closes the panel.
                if (emojiPopupOpening) {
                    // Clearing the flag means only the first keyboard-opened event after the panel
                    // opens is skipped; later ones close the panel.
                    emojiPopupOpening = false;
                    return;
                }
                dismissEmojiPopup();
            }

            @Override
            public void onKeyboardHeightChanged(int height) {
            }
        });

        emojiPopup.setEmojiListener(
                new com.synomex.emoji.EmojiGridView.OnEmojiClickListener() {

                    @Override
                    public void onEmojiClicked(Emojicon emoji) {
                        if (commentEditText != null) {
                            if (emoji == null) {
                                return;
                            }

                            int start = commentEditText.getSelectionStart();
                            int end = commentEditText.getSelectionEnd();
                            // A negative start means the box has no cursor, so the emoji is
                            // appended; otherwise it replaces the selection. Example: a selection
                            // from 5 back to 2 is replaced over the range 2 to 5, because min and
                            // max put the ends in order.
                            if (start < 0) {
                                commentEditText.append(emoji.getEmoji());
                            } else {
                                commentEditText.getText().replace(
                                        Math.min(start, end), Math.max(start, end), emoji.getEmoji(),
                                        0, emoji.getEmoji().length());
                            }

                        }

                    }
                });

        emojiPopup.setBackspaceListener(new com.synomex.emoji.EmojiPopup.OnBackspaceListener() {

            @Override
            public void onBackspace(View v) {
                // Simulates a delete key press from the soft keyboard
                KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0,
                        KeyEvent.KEYCODE_UNKNOWN, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                // Sending the key event to the edit text lets its own key handling do the delete,
                // so cursor and selection rules match those of the real keyboard.
                commentEditText.dispatchKeyEvent(event);
            }
        });

    }

    /**
     * Posts get the like and comment row and the comment input, and the edit link is hidden;
     * showEditViews does the opposite for notes.
     */
    private void showLikeCommentViews() {
        likeCommentLayout.setVisibility(View.VISIBLE);
        commentTypeLayout.setVisibility(View.VISIBLE);
        editText.setVisibility(View.GONE);

        updateReactions();

    }

    private void updateReactions() {
        // message can be null until a chat event or the superclass sets it, so reactions are only
        // bound when it exists.
        if (this.message != null) {
            reactionLayout.bindMessage(message, null);
        }
    }

    private void showEditViews() {
        editText.setVisibility(View.VISIBLE);
        likeCommentLayout.setVisibility(View.GONE);
        commentTypeLayout.setVisibility(View.GONE);

    }

    private void loadPostData() {
        // With no message id the header is left empty and no comment adapter is created.
        if (TextUtils.isEmpty(messageId))
            return;


        if (messageType == 8) {
            showLikeCommentViews();
        } else if (messageType == 9) {
            showEditViews();
        }

        Contact2 contact = Contact2.findByUserId(senderId);
        // An unknown sender gets a placeholder contact that carries only the sender id, so the
        // name falls back to "" and the thumbnail URL to the contact's empty field.
        if (contact == null) {
            contact = new Contact2();
            contact.userId = senderId;
        }
        String contactName = contact.name == null ? "" : contact.name;
        String imageUrl = contact.profileThumbUrl;

        messageText.setText(AppUtils.fromHtml(content));
        nameText.setText(AppUtils.fromHtml(contactName).toString());
        timeText.setText(receivedDate);

        String url = null;
        // When the contact has no user id, the thumbnail of the signed-in user is used instead of
        // the contact's.
        if (AppUtils.isEmpty(contact.userId)) {
            AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
            url = authenticatedUser.getProfileThumbUrl();
        } else {
            url = imageUrl;
        }

        imageLoader.loadImage(url, contactName, profileImage);


        // Called only from here, once per loadPostData call, after the header views are filled.
        setupCommentAdapter();
    }

    /**
     * Installed again on every onResume; setting it again replaces the earlier listener.
     */
    private void setupCommentTouchListener() {
        commentEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Mode 2 is ListView's always-scroll transcript mode, so the list stays at its
                    // last comment while the keyboard opens; the emoji panel closes because the
                    // keyboard takes its place.
                    commentList.setTranscriptMode(2);
                    dismissEmojiPopup();
                }
                // Returning false lets the edit text still handle the touch, placing the cursor
                // and showing the keyboard.
                return false;
            }
        });
    }

    private void sendComment() {
        String commentText = commentEditText.getText().toString();
        // Blank text sends nothing, but onClick still clears the box afterwards.
        if (com.synomex.utils.AppUtils.isBlank(commentText)) {
            return;
        }

        // Packs the comment into the Conversation fields: the text goes in the avatar URL, the
        // post id in the name, the sender's user id in the last message, the current time in the
        // last activity and a new id in the draft. onChatMessage reads the last message back as
        // the participant's user id and the draft as the key that filters out duplicates.
        Conversation conv = new Conversation();
        conv.setAvatarUrl(commentText);
        conv.setName(messageId);
        conv.setLastMessage(com.synomex.model.AuthenticatedUser.getInstance().getUserId());
        conv.setLastActivity(com.synomex.utils.ChatUtils.now());
        conv.setDraft(AppUtils.generateId());
        message.setGroupInfo(conv);
        message.setUpdatedBy(AuthenticatedUser.getInstance().getUserId());
        // Marks the message with added action 2 before it is sent as a comment event.
        message.setAddedAction(2);

        openMessageAction(message);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvLikes:
                com.synomex.utils.LogUtils.debug("PostOrNoteFragment, onClick(), Like view");
                chatManager.showLikeReactions(getView(), message);
                break;

            case R.id.tvComments:
                com.synomex.utils.LogUtils.debug("PostOrNoteFragment, onClick(), comment view");
                // Shows the keyboard and focuses the comment box; onActivityCreated also uses this
                // path when the muted flag is set.
                AppUtils.toggleSoftKeyboard(getActivity(), 0, 0);
                commentEditText.requestFocus();
                break;

            case R.id.emoji_btn:
                toggleEmojiKeyboard();
                break;

            case R.id.button_send_comment:
                com.synomex.utils.LogUtils.debug("PostOrNoteFragment, onClick(), button send comment");
                sendComment();
                // Cleared right after the send attempt, whatever sendComment did with the text.
                commentEditText.setText("");
                break;

            case R.id.textViewEdit:
                com.synomex.utils.LogUtils.debug("PostOrNoteFragment, onClick(), edit");
                // Only logs; the edit link does nothing else.
                break;
        }

    }

    private void dismissEmojiPopup() {
        if (emojiPopup != null) {
            if (emojiPopup.isShowing()) {
                emojiPopup.dismiss();
            }
        }
    }

    private void toggleEmojiKeyboard() {
        // A null popup also goes to dismissEmojiPopup, which does nothing in that case.
        if (emojiPopup == null || emojiPopup.isShowing()) {
            dismissEmojiPopup();
        } else if (!emojiPopup.isShowing()) {
            // When the keyboard is up, the first press only hides it; the panel opens on a later
            // press once the keyboard is gone.
            if (emojiPopup.isKeyboardShown()) {
                emojiPopup.hideKeyboard();
            } else {
                commentEditText.setFocusableInTouchMode(true);
                commentEditText.requestFocus();
                // Set before the panel and keyboard are shown, so the keyboard-opened callback
                // they cause is skipped.
                emojiPopupOpening = true;
                emojiPopup.showPopup();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT);
            }
            // Either branch switches the button to the keyboard icon; the dismiss listener
            // switches it back.
            com.synomex.emoji.EmojiPopup.setButtonIcon(emojiButton,
                    R.drawable.ic_keyboard_black_24dp);
        }
    }

    @Override
    public void onPause() {
        // Closes the popup window before the fragment pauses, so it does not stay on screen over a
        // paused view.
        dismissEmojiPopup();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupCommentTouchListener();
    }

    @Override
    public void onChatMessage(ChatMessage chatMessage) {
        if (!isVisible()) return;

        if (chatMessage == null) {
            return;
        }

        // Events for other messages are ignored; while message is still null, any message is
        // accepted and adopted.
        if (this.message != null && !this.message.getMessageId().equals(chatMessage.getMessageId())) {
            return;
        }

        this.message = chatMessage;

        // Update liked messageId
        broadcastLikeAdded(chatMessage);

        // Callbacks may arrive off the main thread, so the reaction views are updated on the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                updateReactions();
            }
        });
    }

    @Override
    public void onChatMessage(ChatMessage chatMessage, final Conversation conversation) {
        if (!isVisible()) return;

        if (chatMessage == null) {
            return;
        }

        // Same filter as the single-argument overload: a different message id is dropped.
        if (this.message != null && !this.message.getMessageId().equals(chatMessage.getMessageId())) {
            return;
        }

        this.message = chatMessage;
        // Update liked messageId
        broadcastLikeAdded(chatMessage);

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {

                    // The adapter exists only after loadPostData has run, so comments that arrive
                    // earlier are dropped.
                    if (conversation == null || commentAdapter == null) {
                        return;
                    }

                    // The last message field holds the commenter's user id, as set in sendComment;
                    // an unknown id gets an empty contact.
                    Contact2 participant = Contact2.findByUserId(conversation.getLastMessage());
                    if (participant == null) {
                        participant = new Contact2();
                    }

                    conversation.setParticipant(participant);

                    // The draft id is the comment's unique key, so a conversation that arrives
                    // twice is added only once.
                    if (commentAdapter.getConversationMap() != null && commentAdapter.getConversationMap().containsKey(conversation.getDraft())) {
                        return;
                    }

                    commentAdapter.addConversation(conversation);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
