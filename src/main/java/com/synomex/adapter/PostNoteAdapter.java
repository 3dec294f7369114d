/*
 * Feeds a RecyclerView list of posts or notes held as ChatMessage objects in the shared items
 * list. Row 0 may be a null header row, or a message with row id -1 that stands for the empty
 * state. setItems fills the list and adds the header, and getItemViewType picks header, item or
 * empty card by looking only at row 0. createHolder and bindViewHolder then build and fill the
 * matching holder. Item rows pass clicks to the OnItemClickListener and like taps to ChatManager,
 * while the empty card links to page 0 and opens a composer.
 */
package com.synomex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.image.AsyncImageLoader;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.service.ChatManager;
import com.synomex.integration.CommentStore;
import com.synomex.integration.ReactionStore;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FontUtils;
import com.synomex.utils.LogUtils;

import java.util.ArrayList;

public class PostNoteAdapter extends RecyclerView.Adapter {

    public static final String TAG = "aa";
    /**
     * Rows in display order, read by every holder through its adapter position; index 0 holds null
     * when a header is present.
     */
    public ArrayList<ChatMessage> items;

    private Context context;
    /**
     * Shared ChatManager instance, used for likes and for its muted flag, which comment taps set.
     */
    private ChatManager chatManager;

    /**
     * Load Photo Async
     */
    private AsyncImageLoader imageLoader;
    /**
     * Must be set through setOnItemClickListener before any row, comment or note-edit click,
     * because those handlers call it without a null check.
     */
    private OnItemClickListener listener;
    // Selects the "Posts" or "Notes" header title
    private boolean showPosts;

    public PostNoteAdapter(Context context, boolean showPosts){
        this.context = context;
        this.items = new ArrayList<ChatMessage>();
        this.chatManager = ChatManager.getInstance(context);
        this.imageLoader = new AsyncImageLoader(context);
        this.showPosts = showPosts;
    }

    /**
     * Returns an empty string when the content object is null, and emptyIfNull covers a null text,
     * so callers can truncate the result without null checks.
     */
    private String getBodyText(ChatMessage message) {
        if(message.getContent() != null) {
            return AppUtils.emptyIfNull(message.getContent().getText()).toString();
        }
        else {
            return "";
        }
    }

    /**
     * Add header placeholder row at position 0
     */
    private void addHeaderPlaceholder(){
        // Skips the header for an empty list and for a list holding only the row-id -1 marker, so
        // that marker stays at index 0 and shows as the empty card. Three messages become null
        // plus three, which is four rows.
        if(items != null && items.size() > 0 && !(items.size() == 1 && items.get(0).getRowId() == -1)) {
            items.add(0, null);
        }
    }

    public long getItemIdOf(ChatMessage message) {
        // Returns the list index, which counts the header row when present. It returns -1 for
        // null, for an empty list, or when indexOf finds no equal element.
        return (message == null) || (items.size() == 0) ? -1 : items.indexOf(message);
    }

    /**
     * View types come from getItemViewType; any value other than 1 or 3 gets the post or note row
     * layout.
     */
    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseViewHolder vh;
        LayoutInflater inflater = LayoutInflater.from(context);

        switch(viewType) {
            case 1:
                vh = new HeaderViewHolder(inflater.inflate(R.layout.tv_post_header, parent, false));
                break;
            case 3:
                vh = new EmptyViewHolder(inflater.inflate(R.layout.empty_card_view, parent, false));
                break;
            case 2:
            default:
                vh = new PostNoteViewHolder(inflater.inflate(R.layout.post_note_list_item, parent, false));
                break;
        }

        return vh;
    }

    public ChatMessage getItem(int position) {
        return items.get(position);
    }

    /**
     * Clear removes all the items from the Adapter without notifying
     * that the data has changed.
     */
    public void clear() {
        // The header row is removed too, and only setItems adds it back.
        items.clear();
    }

    /**
     * Dispatches on the holder's runtime class rather than the view type; a plain BaseViewHolder
     * is left unfilled.
     */
    public void bindViewHolder(BaseViewHolder holder, int position) {
        if(holder instanceof HeaderViewHolder) {
            HeaderViewHolder vh = (HeaderViewHolder) holder;
            vh.updateTitle();
        }
        else if(holder instanceof PostNoteViewHolder) {
            PostNoteViewHolder vh = (PostNoteViewHolder) holder;
            vh.bind(position);
        }
        else if(holder instanceof EmptyViewHolder) {
            EmptyViewHolder vh = (EmptyViewHolder) holder;
            vh.bind(position);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void addItem(ChatMessage item, int position){
        this.items.add(item);
        notifyItemInserted(position);
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents of the adapter's own list instead of keeping the caller's list. The
     * header is added before notifying, so the header count uses the new size.
     */
    public void setItems(ArrayList<ChatMessage> items) {
        this.items.clear();
        this.items.addAll(items);
        this.addHeaderPlaceholder();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Includes the header or empty row, so the count is one more than the message count
        // whenever a header is present.
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    // 1: header, 2: post or note item, 3: empty card
    @Override
    public int getItemViewType(int position) {
        // Only row 0 can be a header or an empty card; every other row is an item.
        int type = 2;

        // The null test must come first, because the rowId test below would throw on the null
        // header.
        if(position == 0 && items.get(position) == null)  {
            type = 1;
        }
        //To check for no post available scenario
        else if(position == 0 && items.get(position).getRowId() == -1){

            type = 3;
        }

        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        // Every holder comes from createHolder and extends BaseViewHolder, so this cast holds.
        final BaseViewHolder holder = (BaseViewHolder) viewHolder;
        bindViewHolder(holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Like and comment taps go through this holder's onClick; the row itself and the note-edit
     * control use their own listeners.
     */
    public class PostNoteViewHolder extends BaseViewHolder implements View.OnClickListener{

        TextView  nameText, timeText, messageText, noteEditText;
        TextView emojiCountText, commentCountText, likeText, commentText;
        ImageView profilePic;
        View rootView;

        public PostNoteViewHolder(View itemView) {
            super(itemView);

            this.rootView = itemView;

            this.profilePic = (ImageView) itemView.findViewById(R.id.profile_pic_img_view);
            this.messageText = (TextView) itemView.findViewById(R.id.tv_message);
            this.timeText = (TextView) itemView.findViewById(R.id.msg_time_text_view);
            this.nameText = (TextView) itemView.findViewById(R.id.profile_name_text_view);

            this.emojiCountText = (TextView) itemView.findViewById(R.id.tvEmojiCount);
            this.commentCountText = (TextView) itemView.findViewById(R.id.tvCommentCount);
            this.likeText = (TextView) itemView.findViewById(R.id.tvLike);
            this.commentText = (TextView) itemView.findViewById(R.id.tvComment);
            this.noteEditText = (TextView) itemView.findViewById(R.id.tvNoteEdit);

            // Typefaces are set once per holder, because holders are reused across rows and bind
            // does not reset them.
            this.messageText.setTypeface(FontUtils.getRegularTypeface(context));
            this.nameText.setTypeface(FontUtils.getMediumTypeface(context));
            this.timeText.setTypeface(FontUtils.getRegularTypeface(context));
            this.likeText.setTypeface(FontUtils.getRegularTypeface(context));
            this.commentText.setTypeface(FontUtils.getRegularTypeface(context));
            this.emojiCountText.setTypeface(FontUtils.getRegularTypeface(context));
            this.commentCountText.setTypeface(FontUtils.getRegularTypeface(context));

            this.likeText.setOnClickListener(this);
            this.commentText.setOnClickListener(this);
            this.rootView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                    // getPosition is this holder's adapter row with the header counted, so the
                    // first message is at position 1 when a header exists.
                    listener.onItemClick(getPosition(), v);
                }
            });
        }

        public void bind(int position) {
            final ChatMessage item = items.get(position);

            String time = ChatUtils.formatChatListTime(item.getCreationDate());
            String updatedtime = ChatUtils.formatChatListTime(item.getUpdatedDate());
            // The updated date wins whenever it formats to a non-empty string; otherwise the
            // creation date is shown.
            time = TextUtils.isEmpty(updatedtime)? time: updatedtime;
            timeText.setText(time);
            nameText.setText(AppUtils.emptyIfNull(item.getSenderName()));

            // The plain body is cut to 200 characters first and then rendered from HTML.
            messageText.setText(AppUtils.fromHtml(AppUtils.truncate(getBodyText(item), 200)));
            // For the signed-in user's own messages, the current profile thumbnail is used instead
            // of the one stored on the message; the shown name goes along with it.
            imageLoader.loadImage(ChatUtils.isCurrentUser(item.senderId) ? AuthenticatedUser.getInstance().getProfileThumbUrl() : item.getProfileThumbUrl(), nameText.getText().toString(), profilePic);

            // Notes get the edit control, and posts get like and comment instead.
            noteEditText.setVisibility(item.isPost()? View.GONE :View.VISIBLE);
            likeText.setVisibility(item.isPost()? View.VISIBLE: View.GONE);
            commentText.setVisibility(item.isPost()? View.VISIBLE: View.GONE);
            // The tag carries this row's message, so onClick can like it without looking up the
            // position.
            likeText.setTag(item);

            // Counts are looked up on every bind, and a count of zero hides its label.
            int emojiCount = ReactionStore.countReactions(item.messageId);
            int commentCount = CommentStore.countComments(item.messageId);
            emojiCountText.setText(String.format("%s", emojiCount));
            commentCountText.setText(String.format("%s", commentCount));
            emojiCountText.setVisibility(emojiCount> 0? View.VISIBLE: View.GONE);
            commentCountText.setVisibility(commentCount> 0? View.VISIBLE: View.GONE);

            // The listener is replaced on every bind so that it captures the row's current
            // message; context must be an Activity for the cast.
            noteEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    LogUtils.debug(TAG + ", onClick(), Note edit");
                    UserCommunicationActivity.openMessageEditable((Activity)context, item, false);
                }
            });
        }

        @Override
        public void onClick(View view) {

            // The comment case has no break, so after setting ChatManager's muted flag it goes on
            // to the same listener call as note edit.
            switch(view.getId()) {
                case R.id.tvLike:

                    LogUtils.debug(TAG + ", onClick(), Like view");

                    chatManager.likeMessage(rootView, (ChatMessage)view.getTag());
                    break;
                case R.id.tvComment:
                    LogUtils.debug(TAG + ", onClick(), comment view");
                    chatManager.muted = true;
                case R.id.tvNoteEdit:
                    listener.onItemClick(getPosition(), view);
                    break;
            }
        }
    }

    public class HeaderViewHolder extends BaseViewHolder {

        TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            headerText = (TextView) itemView.findViewById(R.id.tv_header);
            headerText.setTypeface(FontUtils.getRegularTypeface(context), Typeface.BOLD);
        }

        public void updateTitle() {

            String titlePrefix = showPosts ? "Posts %s" : "Notes %s";
            // Subtracts the header row, so a null header plus four messages shows the title with
            // 4.
            headerText.setText(String.format(titlePrefix, getItemCount() - 1));
        }
    }

    public class EmptyViewHolder extends BaseViewHolder {

        private TextView emptyText;

        private TextView newButton;

        private ImageView emptyImage;

        public EmptyViewHolder(View itemView) {
            super(itemView);

            emptyText = (TextView) itemView.findViewById(R.id.tv_no_post_or_note);
            emptyText.setTypeface(FontUtils.getRegularTypeface(context));
            emptyImage = (ImageView) itemView.findViewById(R.id.im_post_or_note);
            newButton = (TextView) itemView.findViewById(R.id.buttonNew);
        }

        /**
         * Makes the text from startPosition to the end clickable. A tap switches the
         * UserCommunicationActivity held as context to page 0, so context must be that activity.
         * The underline is turned off so the link keeps its plain look.
         */
        public SpannableString buildLinkedText(String text, int startPosition) {
            SpannableString linkText = new SpannableString(text);
            ClickableSpan clickGoPost = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ((UserCommunicationActivity)context).setCurrentPage(0);
                }

                @Override
                public void updateDrawState(TextPaint tp) {
                    super.updateDrawState(tp);
                    tp.setUnderlineText(false);
                }
            };

            linkText.setSpan(clickGoPost, startPosition, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return linkText;
        }

        public void bind(int position) {

            // The empty-marker message decides between the post and the note wording, and its
            // send-status name becomes the link text.
            final ChatMessage item = getItem(position);
            int noPostResId = item.isPost() ? R.string.no_post_available : R.string.no_note_available;
            String nameString = AppUtils.emptyIfNull(item.getSendStatus().name).toString();
            String noPostString = String.format(context.getResources().getString(noPostResId), nameString);
            // The link start assumes the name ends the formatted string: a 30-character result
            // with a 6-character name links characters 24 to 30.
            emptyText.setText(buildLinkedText(noPostString, noPostString.length() - nameString.length()));
            // Without LinkMovementMethod the ClickableSpan would not receive taps.
            emptyText.setMovementMethod(LinkMovementMethod.getInstance());
            emptyImage.setImageResource(item.isPost() ? R.drawable.ic_msg_post_big : R.drawable.ic_msg_note_big);
            newButton.setText(AppUtils.formatButtonText(context.getResources().getString(item.isPost() ? R.string.title_new_post : R.string.title_new_note)));

            newButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // 1: new post, 2: new note
                    AppUtils.openComposer((Activity)context, item.getSendStatus(), item.isPost() ? 1 : 2);
                }
            });
        }
    }
}
