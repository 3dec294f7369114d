/*
 * Shows the recent chat list from a database Cursor through CursorRecyclerAdapter, with one row
 * per cursor record. runQuery builds that cursor for the signed-in user's organization, optionally
 * narrowed by a name filter, sorted by sortDate descending. getItemViewType reads a row's unread
 * count to pick the unread or read style. bindItem then reads that row's columns to fill a
 * ChatViewHolder with name, preview, time, badge, tick, avatar and mute icon, and typing status
 * can override the preview. Colors and backgrounds follow the signed-in user's theme id, and taps
 * go to the ItemClickListener given to setCallback.
 */
package com.synomex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.ForwardActionActivity;
import com.synomex.database.DatabaseContract.RecentChatMessageTables;
import com.synomex.scroll.RecyclerClickHelper.ItemClickListener;
import com.synomex.image.AsyncImageLoader;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.model.Group;
import com.synomex.model.TypingStatus;
import com.synomex.model.UserContact;
import com.synomex.service.IntegrationLoader;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FontUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.KinsisLogger;

/**
 * Adapter to give recent chat list data
 */
public class RecentChatAdapter extends CursorRecyclerAdapter implements FilterQueryProvider {

    /**
     * Also used to detect the forward screen, which forces the read style and hides badges and
     * ticks.
     */
    private Context context;

    /**
     * May be null; every click handler in the holder checks it first.
     */
    private ItemClickListener itemClickListener;

    private AsyncImageLoader imageLoader;

    /**
     * Fetched once in the constructor; theme lookups read its theme id each time a row is bound.
     */
    private AuthenticatedUser currentUser;

    public RecentChatAdapter(Context context, Cursor cursor) {
        super(cursor);
        this.context = context;
        this.imageLoader = new AsyncImageLoader(context);
        this.currentUser = AuthenticatedUser.getInstance();
    }

    /**
     * Codes without a case fall to the message icon, or to the mail icon when isMail is set, which
     * bindItem never does.
     */
    private int getTypeIcon(int type, boolean isMail) {
        int iconRes;
        switch(type) {
            case 0:
                iconRes = R.drawable.ic_chat_message;
                break;
            case 1:
                iconRes = R.drawable.ic_image;
                break;
            case 2:
                iconRes = R.drawable.ic_chat_video;
                break;
            case 5:
                iconRes = R.drawable.ic_chat_audio;
                break;
            case 7:
                iconRes = R.drawable.ic_chat_file;
                break;
            default:
                iconRes = R.drawable.ic_chat_message;
                iconRes = isMail? R.drawable.ic_mail_message: iconRes;
                break;
        }

        return iconRes;
    }

    /**
     * Prefers the second string, so a non-empty group id makes the group the target and otherwise
     * the user id is used.
     */
    private String pickNonEmpty(String firstString, String secondString) {
        return TextUtils.isEmpty(secondString) ? firstString : secondString;
    }

    /**
     * A non-empty IntegrationLoader.pendingKey switches the badge to the theme dot. Any exception
     * on that path falls back to the theme box, so the badge still gets a background.
     */
    private void applyBackground(ChatViewHolder holder) {

        try {
            if(!TextUtils.isEmpty(IntegrationLoader.pendingKey)) {
                holder.unreadCountText.setBackgroundDrawable(ThemeUtils.getDotDrawable(context));
            }
            else {
                holder.unreadCountText.setBackgroundResource(getBoxBackground());
            }
        }
        catch (Exception e) {
            holder.unreadCountText.setBackgroundResource(getBoxBackground());
            e.printStackTrace();
        }
    }

    /**
     * Theme ids 3 to 11 each map to a color; any other id keeps the same color as theme 3.
     */
    private int getSecondaryColor() {

        int color = R.color.color_secondary_primary_300;

        switch (currentUser.getThemeId()) {
            case 3:
                color = R.color.color_secondary_primary_300;
                break;
            case 4:
                color = R.color.color_red_secondary;
                break;
            case 5:
                color = R.color.color_purple_secondary;
                break;
            case 6:
                color = R.color.color_cyna_secondary;
                break;
            case 7:
                color = R.color.color_green_secondary;
                break;
            case 8:
                color = R.color.color_blue_secondary;
                break;
            case 9:
                color = R.color.color_pink_secondary;
                break;
            case 10:
                color =  R.color.color_yellow_secondary;
                break;
            case 11:
                color =  R.color.color_dark_secondary;
                break;
            default:
                break;
        }

        return color;
    }

    /**
     * Ids 3 to 11 pick a theme box; any other id keeps blue_text_box_bg, which is a different
     * resource from theme 3's text_box_bg.
     */
    private int getBoxBackground() {
        int drawableResId = R.drawable.blue_text_box_bg;
        switch (currentUser.getThemeId()) {
            case 3:
                drawableResId = R.drawable.text_box_bg;
                break;
            case 4:
                drawableResId = R.drawable.text_red_box_bg;
                break;
            case 5:
                drawableResId = R.drawable.text_purple_box_bg;
                break;
            case 6:
                drawableResId = R.drawable.text_cyna_box_bg;
                break;
            case 7:
                drawableResId = R.drawable.text_green_box_bg;
                break;
            case 8:
                drawableResId = R.drawable.text_blue_box_bg;
                break;
            case 9:
                drawableResId = R.drawable.text_pink_box_bg;
                break;
            case 10:
                drawableResId = R.drawable.text_yellow_box_bg;
                break;
            case 11:
                drawableResId = R.drawable.text_dark_box_bg;
                break;
            default:
                break;
        }

        return drawableResId;
    }

    /**
     * viewType is not used; every row uses the same layout, and only its styling varies in
     * bindItem.
     */
    public ChatViewHolder createChatViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View chatView = inflater.inflate(R.layout.recent_chat_list_item, parent, false);

        return new ChatViewHolder(chatView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        final ChatViewHolder vh = (ChatViewHolder) holder;
        bindItem(vh, cursor);
    }

    public void bindItem(ChatViewHolder holder, Cursor cursor) {

        // Recomputed from the cursor position, because the holder does not store its type.
        int viewType = getItemViewType(cursor.getPosition());

        int messageType = cursor.getInt(cursor.getColumnIndex("type"));
        int actionType = cursor.getInt(cursor.getColumnIndex("actionTypeId"));
        String bindNameField = "name";
        String userName = cursor.getString(cursor.getColumnIndex(bindNameField));
        String profilePrivacy = cursor.getString(cursor.getColumnIndex("privacy_profile"));
        boolean isContact = cursor.getInt(cursor.getColumnIndex("isWhiteListed")) == 1;
        String groupName = cursor.getString(cursor.getColumnIndex("groupName"));
        String userId = cursor.getString(cursor.getColumnIndex("userId"));
        String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
        String phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
        String type = cursor.getString(cursor.getColumnIndex("chatType"));
        String sender = cursor.getString(cursor.getColumnIndex("sender"));
        String messageId = cursor.getString(cursor.getColumnIndex("messageId"));
        String rawTime = cursor.getString(cursor.getColumnIndex("sortDate"));
        // A missing or empty sortDate becomes 0; a value that is not a number makes parseLong
        // throw.
        long time = (TextUtils.isEmpty(rawTime)? 0L : Long.parseLong(rawTime));
        // parseBoolean returns true only for the text true in any case, so null or any other value
        // reads as false.
        boolean isPublicGroup = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isPublic")));
        long groupMuteStartTime = cursor.getLong(cursor.getColumnIndex("startMuteTime"));
        int groupMuteTime = cursor.getInt(cursor.getColumnIndex("muteForTimeType"));
        // A non-empty group id marks a group conversation, which drives the tick icon and the
        // avatar column.
        boolean isGroupConversation = !TextUtils.isEmpty(groupId);
        boolean isDeleted = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isMessageDelete")));

        String targetChatId = pickNonEmpty(userId, groupId);
        // Falls back to the phone number when the user name is empty, and a chatType of group
        // replaces either with the group name.
        String name = TextUtils.isEmpty(userName) ? phoneNumber : userName;
        String safeType = AppUtils.emptyIfNull(type).toString();
        name = AppUtils.emptyIfNull(safeType).equals("group") ? groupName : name;

        holder.nameText.setText(name);

        // These message types show their own content, the others a label for the type
        String content = "";
        if(messageType == 0 || messageType == 6 ||
                messageType == 8 || messageType == 9
                || messageType == 11
                || messageType == 12) {
            content = cursor.getString(cursor.getColumnIndex("message_content"));
        } else {
            content = ChatMessage.getTypeLabel(messageType);
        }

        // HTML is turned into plain text, and null or empty content becomes an empty string.
        content = TextUtils.isEmpty(content)? "": (messageType == 0 && actionType == 0
                ? AppUtils.fromHtml(content): AppUtils.fromHtml(content)).toString();

        content = AppUtils.emptyIfNull(content.toString());

        // In group chats, a preview from anyone but the current user is prefixed with the sender's
        // contact name and a colon.
        if(safeType.equals("group") && !TextUtils.isEmpty(sender)) {
            String senderName = UserContact.getName(context, sender);
            content = !ChatUtils.isCurrentUser(sender) && !TextUtils.isEmpty(content)
                    && !safeType.equals("user") ? String.format("%s : %s", senderName, content): content;
        }

        // Deleted messages show no preview.
        content = content == null || isDeleted? "": content;
        holder.messageText.setText(content);
        holder.timestampText.setText(String.valueOf(ChatUtils.formatRelativeDate(time)));

        int textColor = android.R.color.black;
        Typeface typeface = Typeface.DEFAULT;

        // Unread rows (type 0) get darker bold text and a visible badge with the count; read rows
        // (type 1) get lighter regular text and no badge.
        switch (viewType) {
            case 0:
                textColor = R.color.black_alpha_eighty_seven;
                typeface = Typeface.DEFAULT_BOLD;
                holder.unreadCountText.setVisibility(View.VISIBLE);
                int unreadCount = cursor.getInt(cursor.getColumnIndex("unreadCount"));
                holder.unreadCountText.setText(String.valueOf(unreadCount));
                applyBackground(holder);
                break;
            case 1:
                textColor = R.color.black_alpha_fifty;
                typeface = Typeface.DEFAULT;
                holder.unreadCountText.setVisibility(View.GONE);
                break;
        }

        // An active typing status for the target user or group overrides the preview and style set
        // above, using the theme's secondary color.
        if(TypingStatus.isTyping(targetChatId)) {
            textColor = getSecondaryColor();
            typeface = Typeface.DEFAULT;
            holder.messageText.setText(TypingStatus.getTypingLabel(targetChatId).toString());
        }

        // textColor holds a color resource id, so it is resolved here for both the preview and the
        // timestamp.
        holder.messageText.setTextColor(context.getResources().getColor(textColor));
        holder.messageText.setTypeface(typeface);
        holder.timestampText.setTextColor(context.getResources().getColor(textColor));
        holder.timestampText.setTypeface(typeface);

        int imageRes = getTypeIcon(messageType, false);

        holder.deliverIndicator.setImageResource(imageRes);
        // The type icon is set, but the indicator stays hidden.
        holder.deliverIndicator.setVisibility(View.GONE);

        String rawSyncDate = cursor.getString(cursor.getColumnIndex("syncDate"));
        // Empty sync, delivery and read dates become 0 before the tick icon is chosen.
        long syncDate = Long.parseLong(TextUtils.isEmpty(rawSyncDate)? "0" : rawSyncDate);
        String rawDeliveryDate = cursor.getString(cursor.getColumnIndex("deliveryDate"));
        long deliveryDate = Long.parseLong(TextUtils.isEmpty(rawDeliveryDate)? "0": rawDeliveryDate);
        String rawReadDate = cursor.getString(cursor.getColumnIndex("readDate"));

        long readDate = Long.parseLong(TextUtils.isEmpty(rawReadDate)? "0": rawReadDate);
        int deliveryImage = ChatUtils.getTickIcon(syncDate, deliveryDate, readDate, isGroupConversation);

        // The tick shows only when the current user is the sender, the type is not 6, and the
        // message is not deleted.
        boolean isReceived = ChatUtils.isCurrentUser(sender) && messageType != 6 && !isDeleted;
        holder.deliveryIcon.setVisibility(isReceived ? View.VISIBLE : View.GONE);
        holder.deliveryIcon.setImageResource(deliveryImage);

        String profileThumbUrlField = isGroupConversation ? "groupProfileThumbURL" : "profileThumbURL";
        String imageUrl = cursor.getString(cursor.getColumnIndex(profileThumbUrlField));
        // Group avatars always load. A user avatar loads only when that user's privacy setting
        // allows it for the viewer's contact status; otherwise an empty URL is passed along with
        // the name.
        imageUrl = isGroupConversation || UserContact.isPrivacyAllowed(profilePrivacy, isContact) ? imageUrl : "";
        imageLoader.loadImage(imageUrl, name, holder.profileImage);

        // On the forward screen, the badge and tick are hidden even if the steps above showed
        // them.
        if(context instanceof ForwardActionActivity) {
            holder.deliveryIcon.setVisibility(View.GONE);
            holder.unreadCountText.setVisibility(View.GONE);
        }

        // A muteForTimeType of 3 counts as muted without a time check; other values go to
        // Group.isMuteActive with the mute start time.
        boolean isChatMuted = groupMuteTime == 3 || Group.isMuteActive(groupMuteTime, groupMuteStartTime);
        holder.muteIcon.setVisibility(isChatMuted ? View.VISIBLE : View.GONE);

    }

    public void setCallback(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public int getChatCount() {
        return getItemCount();
    }

    /**
     * True only when the item count is 0.
     */
    public boolean isEmpty() {
        return (getChatCount() == 0);
    }

    // 0: chat with unread messages, 1: read chat
    @Override
    public int getItemViewType(int position) {
        // The forward screen always gets the read style. Elsewhere, a row with unreadCount above 0
        // is type 0, and a failed cursor lookup is logged and leaves type 1.
        int viewType = 1;
        if (context instanceof ForwardActionActivity) {
            return viewType;
        }
        try {
            Cursor cursor = getCursorAt(position);
            if(cursor.getInt(cursor.getColumnIndex("unreadCount")) > 0) {
                viewType = 0;}
        } catch (Exception e) {
            LogUtils.error("Logging :: "+e.getMessage());
            KinsisLogger.logDebug((e.getMessage()));
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createChatViewHolder(viewGroup, i);
    }


    @Override
    public Cursor runQuery(CharSequence charSequence) {

        // Keeps rows in the signed-in user's organization, leaves out the user's own id, and keeps
        // only users whose deletedDate is 0 or null.
        String where = "organizationId =? AND RecentChatMessage.userId !=?AND (User.deletedDate =0 OR User.deletedDate is null)";
        String args[] = {AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId()};

        // Filter text adds a LIKE on user name or group name, bound as arguments wrapped in % on
        // both ends, so a filter of an becomes %an% and matches anywhere in the name.
        if(!TextUtils.isEmpty(charSequence)) {
            where += " AND (User." + "name" + " like ? OR Groups." + "groupName" + " like ?)";
            args = new String[]{AuthenticatedUser.getInstance().getOrgId(), AuthenticatedUser.getInstance().getUserId(), "%" + charSequence + "%", "%" + charSequence + "%"};
        }

        // Queries through the application's ContentResolver; all columns are returned.
        return App.getInstance().getApplicationContext().getContentResolver().query(
                RecentChatMessageTables.recentChatMessageDetailsUri, null,
                where,
                args,
                "sortDate desc"
        );
    }

    public class ChatViewHolder extends RecyclerView.ViewHolder {

        private ImageView profileImage;
        private ImageView muteIcon;
        private ImageView deliverIndicator;
        private ImageView deliveryIcon;
        private TextView nameText;
        private TextView messageText;
        private TextView timestampText;
        private TextView unreadCountText;

        // Left Content
        private RelativeLayout leftContent;

        public ChatViewHolder(View itemView) {
            super(itemView);

            this.leftContent = (RelativeLayout) itemView.findViewById(R.id.leftContent);

            this.profileImage = (ImageView) itemView.findViewById(R.id.profile_pic_img_view);
            this.deliverIndicator = (ImageView) itemView.findViewById(R.id.msg_deliver_indicator);
            this.deliveryIcon = (ImageView)itemView.findViewById(R.id.delivery_icon);
            this.nameText = (TextView) itemView.findViewById(R.id.profile_name_textview);
            this.messageText = (TextView) itemView.findViewById(R.id.last_chat_message_textview);
            this.unreadCountText = (TextView) itemView.findViewById(R.id.msg_count_textview);
            this.timestampText = (TextView) itemView.findViewById(R.id.timestamp_textview);
            this.muteIcon = (ImageView) itemView.findViewById(R.id.group_mute_icon);

            // Set Typeface
            this.nameText.setTypeface(FontUtils.getMediumTypeface(context));
            this.messageText.setTypeface(FontUtils.getMediumTypeface(context));
            this.unreadCountText.setTypeface(FontUtils.getMediumTypeface(context));
            this.timestampText.setTypeface(FontUtils.getMediumTypeface(context));

            // The holder is stored as the item view's tag, so code holding only the view can reach
            // it.
            itemView.setTag(this);

            // The avatar gets its own photo-click handler, and the whole row handles click and
            // long click.
            bindContentClick(profileImage);
            bindItemClicks(itemView);
        }

        private void bindContentClick(final View target) {

            target.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (itemClickListener != null) {
                        // getLayoutPosition reports the row as currently laid out, which is the
                        // position passed to the listener.
                        itemClickListener.onPhotoClick(target, getLayoutPosition());
                    }
                }
            });
        }

        private void bindItemClicks(final View target) {

            target.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(target, getLayoutPosition());
                    }
                }
            });

            target.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // The long press is consumed only when a listener handles it; otherwise false
                    // lets the system continue.
                    if (itemClickListener != null) {
                        itemClickListener.onItemLongClick(target, getLayoutPosition());
                        return true;
                    }

                    return false;
                }
            });
        }
    }
}
