/*
 * Turns a list of ChatMessage objects into RecyclerView chat rows, choosing a row kind from each
 * message's type and from whether the stored user id sent it. getItemViewType maps a message to
 * one of the view-type constants, inflateViewHolder inflates the matching layout, the
 * MessageViewHolder constructor looks up only that kind's views, and bindViewHolder fills them and
 * wires taps that upload, download, open a cloud link or open the local file. Audio rows share
 * playback state through playingHolder and playingMessage, and each message's retry count doubles
 * as its saved playback position in milliseconds. Selection mode, the position-keyed selection
 * array, the highlight and selected ids and the search query are adapter fields that the holders'
 * click handlers and the bind helpers all read.
 */
package com.synomex.adapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alphabiov3.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.synomex.App;
import com.synomex.UserCommunicationActivity;
import com.synomex.UserProfileActivity;
import com.synomex.WebActivity;
import com.synomex.fragments.ProfilePhotoFragment;
import com.synomex.model.ChatMessage;
import com.synomex.prefs.PreferenceStore;
import com.synomex.service.ChatManager;
import com.synomex.widgets.ReactionLayout;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThumbnailResolver;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.FileUtils;
import com.synomex.utils.AppUtils;

/**
 * Implements Filterable only to capture a search query through MessageFilter; the list itself is
 * not narrowed, and the query drives highlighting in bindTextContent and the find*MatchIndex
 * searches.
 */
public class MessageAdapter2 extends RecyclerView.Adapter implements Filterable {

    /**
     * View types come in sender/receiver pairs. The same constants key the switches in
     * inflateViewHolder, bindViewHolder and the MessageViewHolder constructor, so a new type has
     * to be added to all three and to getItemViewType.
     */
    private static final int TEXT_SENDER_VIEW_TYPE = 0;
    private static final int TEXT_RECEIVER_VIEW_TYPE = 1;

    private static final int IMAGE_SENDER_VIEW_TYPE = 2;
    private static final int IMAGE_RECEIVER_VIEW_TYPE = 3;

    private static final int STATIC_LOCATION_SENDER_VIEW_TYPE = 4;
    private static final int STATIC_LOCATION_RECEIVER_VIEW_TYPE = 5;

    /**
     * Section headers use one type for both directions; getItemViewType returns it for message
     * type 6 whoever sent it.
     */
    private static final int SECTION_HEADER_VIEW_TYPE = 6;
    private static final int FILE_SENDER_VIEW_TYPE = 7;
    private static final int FILE_RECEIVER_VIEW_TYPE = 8;

    private static final int AUDIO_SENDER_VIEW_TYPE = 9;
    private static final int AUDIO_RECEIVER_VIEW_TYPE = 10;

    /**
     * Given only to messages whose type matches no mapped case but whose isNew flag is set; it
     * inflates the unread-count row and shows the message text in bold.
     */
    private static final int CONF_MESSAGE_VIEW_TYPE = 11;
    private static final int POST_SENDER_VIEW_TYPE = 12;
    private static final int POST_RECEIVER_VIEW_TYPE = 13;

    private static final int REPLY_SENDER_VIEW_TYPE = 14;
    private static final int REPLY_RECEIVER_VIEW_TYPE = 15;

    /**
     * Falls to the default branches, which inflate an empty View and bind nothing except the
     * shared section-header and background steps.
     */
    private static final int VIEW_TYPE_NONE = -1;


    /**
     * Replaced on every loadThumbnail call, so it holds the loader of the most recently bound
     * image row; the download completion callbacks reuse it to redisplay a finished image or
     * video.
     */
    private com.synomex.image.MediaImageLoader thumbnailLoader;
    /**
     * Holds the list passed to the constructor, not a copy, so the add and remove methods change
     * the caller's list; MessageFilter.publishResults can assign a new list here.
     */
    private List<ChatMessage> messages;
    private LayoutInflater inflater;

    private Context context;

    /**
     * Set together only when a play tap starts playback; stopPreviousPlayback, resetPlayback and
     * pauseCurrentPlayback read them, and they stay set after a pause.
     */
    private MessageViewHolder playingHolder = null;
    private ChatMessage playingMessage = null;
    /**
     * Keyed by adapter position, with true for each selected row; bindViewHolder reads it to
     * restore the selected look when a view is recycled.
     */
    private SparseBooleanArray selectedItems;
    /**
     * Turned on by a row long press or setSelectionMode; while on, taps on rows and media toggle
     * selection instead of opening attachments.
     */
    private boolean selectionMode = false;
    /**
     * Result of startActionMode in the holder's long-press handler; the holder's onClick only
     * toggles selection while this is non-null.
     */
    private ActionMode actionMode = null;
    private MessageSelectionListener selectionListener;
    /**
     * Starts empty; highlightRow sets it to null after flashing the matching row, so one
     * setSelectedId call yields a single flash.
     */
    private String selectedId = "";
    /**
     * Unlike selectedId, highlightRow never clears this, so the row flashes every time it is
     * rebound while the id stays set.
     */
    private String highlightedId;
    /**
     * Written by setFilterQuery and by MessageFilter, which lowercases it; bindTextContent
     * highlights it and both search methods need it non-null.
     */
    private String filterQuery;
    /**
     * Index of the last match returned by a search, or -1 before any search; each successful
     * search moves it to the match it returns.
     */
    int searchIndex = -1;
    private com.synomex.scroll.MessageListener mediaListener;
    /**
     * Created on the first getFilter call and reused afterwards.
     */
    Filter filter;

    /**
     * The context also serves as the Activity for screens opened from rows and as the source of
     * themes, resources and permission prompts, so it has to be an Activity context.
     */
    public MessageAdapter2(Context context, List<ChatMessage> messages) {
        this.context = context;
        this.messages = messages;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedItems = new SparseBooleanArray();
    }
    /**
     * Returns the local path when one is set, otherwise the server file name, and null when there
     * is no attachment; the result feeds ThumbnailResolver to choose a file-type icon.
     */
    private String getPreferredName(com.synomex.model.MessageFile attachment) {
        if(attachment != null) {
            if (TextUtils.isEmpty(attachment.getLocalPath()))
                return attachment.getFileName();
            else
                return attachment.getLocalPath();
        }
        return null;
    }
    /**
     * Looks up the cloudSite key in the bucket table and appends the file id to that entry's
     * viewLink in the key's format. Example with viewLink "V" and id "abc": "googledrive" gives
     * "V/abc/view", while "onedrive" and "dropbox" give "Vabc".
     */
    private String buildFileLink(JSONObject fileBucket, String fileID, String cloudSite) throws JSONException {

        String driveLink = "";
        // When getJsonValue gives null for the key, the empty initial link is returned unchanged.
        JSONObject bucket = (JSONObject) com.synomex.utils.AppUtils.getJsonValue(fileBucket, cloudSite);
        if (bucket != null) {
            driveLink = (String) com.synomex.utils.AppUtils.getJsonValue(bucket, "viewLink");

            // A null viewLink is returned as null; any key other than the three compared below
            // keeps the bare viewLink.
            if (driveLink != null) {
                if(cloudSite.equals("googledrive")) {
                    driveLink+="/"+fileID+"/view";
                } else if(cloudSite.equals("onedrive")) {
                    driveLink+=fileID;
                } else if(cloudSite.equals("dropbox")) {
                    driveLink+=fileID;
                }
            }
        }
        return driveLink;
    }

    /**
     * Static so it can be called without an adapter. It first rewrites profileThumbUrl as a
     * display name, then opens the profile-photo screen for type 1 and the local file for types 2
     * and 7, and for type 5 only when fromClick is true; every other type does nothing.
     */
    public static void openMessage(Context context, ChatMessage message, boolean fromClick) {
        // profileThumbUrl is given a display name here: the "you" label for the current user, or
        // the contact name for target type 1; bindSenderName later shows this field before
        // senderName.
        if (ChatUtils.isCurrentUser(message.senderId))
            message.profileThumbUrl = AppUtils.getString(R.string.label_you);
        else if (message.getTargetType() == 1) {
            message.profileThumbUrl = com.synomex.model.UserContact.getName(context, message.senderId);
        }

        switch (message.getMessageType()) {
            case 1: {
                // Uses the server received date when positive, else the sort date. Example:
                // received 0 and sort date 1700 give 1700; received 1800 gives 1800.
                String targetId = com.synomex.model.RecentChat.resolveTargetId(message.senderId, message.targetId, message.targetType);
                long timestamp = message.getServerReceivedDate() <= 0 ? message.getSortDate() : message.getServerReceivedDate();
                // targetType 2 is passed as the boolean flag after the two nulls, followed by
                // false, the file id, the chosen timestamp and the caption.
                Bundle bundle = ProfilePhotoFragment.createArgumentsWithTime(message.getAttachment().getLocalPath(), targetId, message.profileThumbUrl, null, null,
                        message.targetType == 2,
                        false, message.getAttachment().getFileId(), timestamp, message.getAttachment().getCaption());
                // The cast needs an Activity context, otherwise a ClassCastException is thrown.
                UserProfileActivity.open((Activity) context, bundle);
            }
            return;
            // Every call to openMessage in this adapter passes false, so audio rows stop here and
            // are played through the play button instead.
            case 5:
                if (!fromClick)
                    return;
                // falls through to open the file
            case 2:
            case 7: {
                // A file that was recorded locally but has since been removed shows an alert
                // instead of handing a dead path to the opener.
                if (!FileUtils.exists(message.getAttachment().getLocalPath())) {
                    com.synomex.utils.AppUtils.showAlert(context, R.string.alert_media_file_does_not_exist);
                    return;
                }
                com.synomex.utils.AppUtils.openFile(context, message.getAttachment().getLocalPath());
            }
            return;
        }
    }

    /**
     * A row counts as highlighted when its id equals highlightedId or selectedId. It then gets a
     * faint dark background on chatRootLayout that is replaced by the theme's activated-background
     * drawable one second later; other rows get that drawable at once.
     */
    private void highlightRow(final View view, ChatMessage message) {
        if (view == null)
            return;
        boolean highlighted = isHighlighted(message) || isSelectedRow(message);
        if (highlighted) {
            // 0x10000000 is black with alpha 0x10, a light grey tint over the bubble.
            view.findViewById(R.id.chatRootLayout).setBackgroundColor(0x10000000);
            view.findViewById(R.id.chatRootLayout).postDelayed(new Runnable() {// restore the default background after one second
                @Override
                public void run() {
                    // Exceptions raised by the delayed restore are printed rather than thrown,
                    // since it runs from the view's message queue after the bind has returned.
                    try {
                        TypedValue typedValue = new TypedValue();
                        context.getTheme().resolveAttribute(android.R.attr.activatedBackgroundIndicator, typedValue, true);
                        view.findViewById(R.id.chatRootLayout).setBackgroundResource(typedValue.resourceId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, 1000);
            // Clearing selectedId makes isSelectedRow false on later binds, so the selected
            // message flashes only once.
            selectedId = null;
        } else {
            // Recycled views may still carry a flash background from another message, so rows that
            // are not highlighted are reset explicitly.
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.activatedBackgroundIndicator, typedValue, true);
            view.findViewById(R.id.chatRootLayout).setBackgroundResource(typedValue.resourceId);
        }
    }

    /**
     * Selected rows get black at alpha 0x1A and the rest transparent. bindViewHolder calls this
     * after highlightRow on the same chatRootLayout view, so its color replaces the one
     * highlightRow set until the delayed restore runs.
     */
    private void setSelectedBackground(View view, boolean selected) {
        if (view != null) {
            view.setBackgroundColor(selected ? Color.parseColor("#1A000000") : Color.TRANSPARENT);
        }
    }

    /**
     * Builds a fresh loader for every bind and keeps it in thumbnailLoader, which the download
     * callbacks later use to refresh the picture.
     */
    private void loadThumbnail (MessageViewHolder holder, ChatMessage message, int size) {
        thumbnailLoader = new com.synomex.image.MediaImageLoader(holder.photoView, size);
        thumbnailLoader.displayMedia(holder.photoView, message, size);
    }

    /**
     * Sender rows resize chatLayout and receiver rows chatParentLayout. Posts, notes and geo leads
     * stretch to full width so their preview views fit, other messages wrap their content; errors
     * are printed and the width is left as it was.
     */
    private void setBubbleWidth(MessageViewHolder holder, ChatMessage message, boolean senderLayout) {
        try {
            View view = holder.itemView.findViewById(senderLayout ? R.id.chatLayout : R.id.chatParentLayout);
            if (view != null) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = (message.isPost() || message.isNote() || message.isGeoLead())
                        ? ViewGroup.LayoutParams.MATCH_PARENT
                        : ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(params);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Enables and shows or hides the play button, and enables the seek bar, so audio cannot be
     * played or scrubbed before the file is available; rows without these views are skipped.
     */
    private void setPlayButtonVisible(MessageViewHolder holder, boolean visible) {
        if (holder.playPauseButton != null) {
            holder.playPauseButton.setEnabled(visible);
            holder.playPauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (holder.audioSeekBar != null)
            holder.audioSeekBar.setEnabled(visible);
    }

    /**
     * Minimum bubble widths in dp: sender rows 135 with the via-email label or 80 without,
     * receiver rows 126 or 60. Example: a sender row with the label gets dpToPx(135). Rows with no
     * via-email view are left unchanged.
     */
    private void setBubbleMinWidth(MessageViewHolder holder, boolean hasViaEmail, boolean senderLayout) {
        if (holder.viaEmailText == null)
            return;
        int minWidth = senderLayout
                ? hasViaEmail ? 135 : 80
                : hasViaEmail ? 126 : 60;
        holder.bubbleLayout.setMinimumWidth((int) AppUtils.dpToPx(minWidth, context));
        holder.viaEmailText.setVisibility(hasViaEmail ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts playback and shows the pause icon; the "pause" tag marks the row as playing for
     * stopPreviousPlayback.
     */
    private void showPauseState(com.synomex.service.AudioPlayer player, MessageViewHolder holder) {
        player.play();
        holder.playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
        holder.playPauseButton.setTag("pause");
    }

    /**
     * The video overlay is shown only for type 2 messages and only when the caller says the media
     * is ready.
     */
    private void setVideoIconVisible(MessageViewHolder holder, ChatMessage message, boolean visible) {
        try {
            if (holder.videoPlayButton != null) {
                holder.videoPlayButton.setVisibility(message.getMessageType() == 2 && visible ? View.VISIBLE : View.GONE);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }
    /**
     * Both reply views are toggled together; reply rows must have them, as there is no null check.
     */
    private void setReplyImageVisible(MessageViewHolder holder, boolean visible) {
        holder.replyImageView.setVisibility(visible ? View.VISIBLE : View.GONE);
        holder.replyFileIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Pauses playback, shows the play icon and sets the "play" tag that tells stopPreviousPlayback
     * the row is not playing.
     */
    private void showPlayState(com.synomex.service.AudioPlayer player, MessageViewHolder holder) {
        player.pause();
        holder.playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        holder.playPauseButton.setTag("play");
    }

    /**
     * Only a UserCommunicationActivity context has a pager to change; the seek bar turns swiping
     * off when a drag begins and on again when it ends.
     */
    private void setSwipeEnabled(boolean enabled) {
        try {
            if(context instanceof UserCommunicationActivity) {
                ((UserCommunicationActivity) context).getPager().setEnabledSwipe(enabled);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only file rows look up pdfView, so other rows skip this.
     */
    private void setPdfViewerVisible(MessageViewHolder holder, boolean visible) {
        if (holder.pdfView != null)
            holder.pdfView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void bindEmptyState(MessageViewHolder holder, ChatMessage message) {

    }

    /**
     * This runs only for a different message than playingMessage. It always pauses that message's
     * player. If the old row still shows that message and its tag says "pause", meaning it was
     * playing, it also rewinds to 0, shows the full duration again and clears the saved position.
     */
    private void stopPreviousPlayback(ChatMessage message) {
        // Nothing happens before the first play tap, because playingHolder is still null.
        if (playingHolder != null) {
            if(!TextUtils.equals(message.getMessageId(), playingMessage.getMessageId())){
                // The holder may have been recycled to show another message, so its views are
                // touched only when its current row still shows playingMessage. Example: the
                // holder now shows a different message, so sameRow is false and only the player is
                // paused.
                int row = playingHolder.getAdapterPosition();
                boolean sameRow = row != RecyclerView.NO_POSITION && row < messages.size()
                        && TextUtils.equals(messages.get(row).getMessageId(), playingMessage.getMessageId());
                if (sameRow)
                    playingHolder.playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                if(sameRow && playingHolder.playPauseButton.getTag().toString().equalsIgnoreCase("pause")) {
                    playingHolder.audioSeekBar.setProgress(0);
                    playingHolder.videoTimeText.setText(com.synomex.utils.AppUtils.formatDuration(ChatUtils.getMediaDuration(App.getInstance().getApplicationContext(),
                            Uri.fromFile(new File(playingMessage.getAttachment().getLocalPath())), playingMessage.getMessageType())));
                    // The old message's player and its saved position are rewound together, so
                    // rebinding that row starts it from zero.
                    com.synomex.service.AudioPlayer.obtain(playingMessage).seekTo(0);
                    playingMessage.setRetryCount(0);
                }
                // Runs whether or not the old row is still on screen, so two messages never play
                // together.
                com.synomex.service.AudioPlayer.obtain(playingMessage).pause();
            }
        }
    }

    /**
     * Added action 1 uses the like template, 2 the comment template and any other value the
     * created-by template; each is filled with the actor name.
     */
    private String getPostDescription(ChatMessage message) {

        Resources resources = context.getResources();
        String template;

        switch (message.getAddedAction()) {
            case 1:
                template = resources.getString(R.string.post_added_like_xx);
                return String.format(template, message.getActorName());
            case 2:
                template = resources.getString(R.string.post_added_comment_xx);
                return String.format(template, message.getActorName());
            default:
                template = resources.getString(R.string.post_created_by_xx);
                return String.format(template, message.getActorName());
        }
    }

    /**
     * Shown when sharing or cloud storage is enabled; the tap opens ChatManager's option menu
     * anchored at the button for this message.
     */
    private void bindShareButton(MessageViewHolder holder, final ChatMessage message) {
        if (holder.shareButton != null) {
            holder.shareButton.setVisibility(com.synomex.utils.AppUtils.isShareEnabled() || com.synomex.utils.AppUtils.isCloudEnabled() ? View.VISIBLE : View.GONE);
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ChatManager.getInstance(context).showMessageOptions(v, message);
                }
            });
        }
    }

    /**
     * Takes the name from the local path and falls back to the server file name when that is
     * empty; the result can still be empty or null.
     */
    private String getDisplayText(ChatMessage message) {
        String fileName = com.synomex.utils.FileUtils.getFileName(message.getAttachment().getLocalPath());
        if (TextUtils.isEmpty(fileName))
            fileName = message.getAttachment().getFileName();
        return fileName;
    }

    /**
     * Shows profileThumbUrl first (openMessage may have stored a display name there), then
     * senderName, then an empty string; the name and its layout are hidden for target type 1.
     */
    private void bindSenderName(MessageViewHolder holder, ChatMessage message) {
        holder.senderName.setText(TextUtils.isEmpty(message.profileThumbUrl)
                ? TextUtils.isEmpty(message.senderName)
                ? ""
                : message.senderName
                : message.profileThumbUrl);
        holder.senderName.setVisibility(message.targetType == 1 ? View.GONE : View.VISIBLE);
        holder.senderInfoLayout.setVisibility(message.targetType == 1 ? View.GONE : View.VISIBLE);
    }

    /**
     * Scrubbing pauses a playing track and resumes it afterwards, using the
     * R.id.action_tag_play_pause tag to remember which. Trace while playing: touch start pauses
     * and sets "play", touch end seeks, saves the position and, seeing "play", restarts and sets
     * "pause". When not playing, only the seek happens.
     */
    private void bindSeekBar(final MessageViewHolder holder, final ChatMessage message) {

        if (holder.audioSeekBar != null) {

            holder.audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    try {
                        setSwipeEnabled(false);
                        // "pause" here means nothing to resume; it changes to "play" below only if
                        // the player was running.
                        seekBar.setTag(R.id.action_tag_play_pause, "pause");
                        com.synomex.service.AudioPlayer player = com.synomex.service.AudioPlayer.obtain(message);
                        if (player.isPlaying()) {
                            showPlayState(player, holder);
                            seekBar.setTag(R.id.action_tag_play_pause, "play");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        setSwipeEnabled(true);
                        int progress = seekBar.getProgress();
                        com.synomex.service.AudioPlayer.obtain(message).seekTo(progress);
                        // The position is kept in the message's retry count so a rebind restores
                        // the seek bar and time text.
                        message.setRetryCount(progress);
                        if(seekBar.getTag(R.id.action_tag_play_pause).toString().equalsIgnoreCase("play")) {
                            showPauseState(com.synomex.service.AudioPlayer.obtain(message), holder);
                            seekBar.setTag(R.id.action_tag_play_pause, "pause");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * True when ChatManager gives a drive name for the message's file bucket type; such
     * attachments count as available, and the permission flow opens their cloud link instead of
     * downloading.
     */
    private boolean hasLocalCopy(ChatMessage message) {
        String localSite = ChatManager.getInstance(context).driveTypeName(message.getFileBucketType());
        return !TextUtils.isEmpty(localSite);
    }



    /**
     * The dimension comes back in pixels and is truncated to an int.
     */
    private int getImageSize() {
        return (int) context.getResources().getDimension(R.dimen.image_size_250);
    }

    /**
     * A tap first attaches this row's progress listener to the message's player, then stops any
     * other message, then toggles. Pausing returns before playingHolder and playingMessage change;
     * starting playback records this row as the playing one.
     */
    private void bindPlayButton(final MessageViewHolder holder, final ChatMessage message) {

        holder.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                bindAudioPlayer(holder, message);
                stopPreviousPlayback(message);

                com.synomex.service.AudioPlayer player = com.synomex.service.AudioPlayer.obtain(message);
                if (player.isPlaying()) {
                    showPlayState(player, holder);
                    return;
                } else
                    showPauseState(player, holder);

                playingHolder = holder;
                playingMessage = message;
            }
        });
    }

    /**
     * Messages never match while highlightedId is null or empty.
     */
    private boolean isHighlighted(ChatMessage message) {
        if (TextUtils.isEmpty(highlightedId))
            return false;
        return highlightedId.equals(message.getMessageId());
    }

    /**
     * The bar's maximum is the attachment duration when positive, else 100, and its progress is
     * the saved position. Example: duration 42000 and saved 15000 put the thumb a little over a
     * third along.
     */
    private void bindAudioLength(MessageViewHolder holder, ChatMessage message) {
        if (holder.audioSeekBar != null) {
            holder.audioSeekBar.setMax(message.getAttachment().getDuration() > 0 ? (int) message.getAttachment().getDuration() : 100);
            holder.audioSeekBar.setProgress(message.getRetryCount() == 0 ? 0 : message.getRetryCount());
        }
    }

    /**
     * Null or empty selectedId matches nothing, which is the state highlightRow leaves after a
     * flash.
     */
    private boolean isSelectedRow(ChatMessage message) {
        if (TextUtils.isEmpty(selectedId))
            return false;
        return selectedId.equals(message.getMessageId());
    }

    /**
     * Points the message's player at this holder, so progress moves this row's seek bar and time
     * and saves the position in the retry count. On completion the bar returns to 0, the play icon
     * comes back and the time shows the file's full duration again.
     */
    private void bindAudioPlayer(final MessageViewHolder holder, final ChatMessage message) {
        try {
            com.synomex.service.AudioPlayer player = com.synomex.service.AudioPlayer.obtain(message);
            if (player == null)
                return;
            player.setListener(new com.synomex.scroll.AudioProgressListener() {
                @Override
                public void onProgress(int milliSeconds) {
                    holder.audioSeekBar.setProgress(milliSeconds);
                    holder.videoTimeText.setText(com.synomex.utils.AppUtils.formatDuration((long) milliSeconds));
                    message.setRetryCount(milliSeconds);
                }

                @Override
                public void onSeekProgress(int progress, int duration) {
                    // The bar's maximum is set from the player's reported duration, replacing the
                    // attachment's stored length used by bindAudioLength.
                    holder.audioSeekBar.setMax(duration);
                    message.setRetryCount(progress);
                }

                @Override
                public void onMessageComplete(ChatMessage message) {
                    holder.audioSeekBar.setProgress(0);
                    holder.playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);

                    // The duration is read again from the local file, using the message passed to
                    // the callback.
                    long duration = ChatUtils.extractMediaDuration(context, Uri.fromFile(new File(message.getAttachment().getLocalPath())), message.getMessageType());
                    holder.videoTimeText.setText(com.synomex.utils.AppUtils.formatDuration(duration));
                    message.setRetryCount(0);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bucket type picks a key: 1 is "googledrive", 2 "onedrive" and 3 "dropbox". The link
     * built from the table is opened in WebActivity with a matching title; other bucket types open
     * nothing, and JSON or other errors are printed.
     */
    private void openCloudFile(ChatMessage message) {
        try {
            // The inline table holds one entry per cloud key; buildFileLink reads only each
            // entry's viewLink.
            final JSONObject jFileBuckets = new JSONObject("{\"googledrive\":{\"_id\":\"5593e50dbf730202e5aaf4eb\",\"label\":\"Google Drive\",\"viewLink\":\"https://drive.google.com/file/d\",\"oauthUrl\":\"authGoogleDrive\"},\"onedrive\":{\"_id\":\"5593e83cbf730202e5aaf4fb\",\"label\":\"OneDrive\",\"viewLink\":\"https://onedrive.live.com/redir?resid=\",\"oauthUrl\":\"authOneDrive\"},\"dropbox\":{\"_id\":\"55a68a08a83f80f6b6d5c925\",\"label\":\"Dropbox\",\"viewLink\":\"https://www.dropbox.com/home/\",\"oauthUrl\":\"authDropbox\"},\"nomadesk\":{\"_id\":\"56bd918cefd226110debf17f\",\"label\":\"Nomadesk\",\"viewLink\":\"https://mynomadesk.com\",\"validateApi\":\"validateNomadeskApiKey\"}}");
            String driveLink;
            String driveName;
            if (jFileBuckets != null) {
                switch (message.getFileBucketType()) {
                    case 1: {
                        driveLink = buildFileLink(jFileBuckets, message.getAttachment().getFileId(), "googledrive");
                        driveName = "Google Drive";
                        WebActivity.start(driveLink, driveName, (Activity) context);
                    }
                    break;
                    case 2: {
                        driveLink = buildFileLink(jFileBuckets, message.getAttachment().getFileId(), "onedrive");
                        driveName = "OneDrive";
                        WebActivity.start(driveLink, driveName, (Activity) context);
                    }
                    break;
                    case 3: {
                        driveLink = buildFileLink(jFileBuckets, message.getAttachment().getFileId(), "dropbox");
                        driveName = "Dropbox";
                        WebActivity.start(driveLink, driveName, (Activity) context);
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Type 9 with an actor name shows the created-by text when no editor is recorded, otherwise
     * the last-edit text; type 8 shows the post description; everything else, including type 9
     * without an actor name, hides the line.
     */
    private void bindNoteText(final MessageViewHolder holder, final ChatMessage message) {
        if (message.getMessageType() == 9 && !TextUtils.isEmpty(message.getActorName())) {

            holder.noteUpdateByName.setVisibility(View.VISIBLE);
            holder.noteUpdateByName.setText(String.format(context.getResources().getString(
                    com.synomex.utils.AppUtils.isBlank(message.getUpdatedBy()) ? R.string.note_create_by : R.string.note_last_edit_by), message.getActorName()));
        } else if(message.getMessageType() == 8){
            holder.noteUpdateByName.setVisibility(View.VISIBLE);
            holder.noteUpdateByName.setText(getPostDescription(message));
        } else {
            holder.noteUpdateByName.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the attachment caption as HTML under the media and hides the view when the caption is
     * blank; errors are printed.
     */
    private void bindQuotedText(final MessageViewHolder holder, final ChatMessage message) {
        try {
            com.synomex.model.MessageFile fileOptions = message.getAttachment();
            if (fileOptions != null && !com.synomex.utils.AppUtils.isBlank(fileOptions.getCaption())) {
                holder.fileCaptionText.setVisibility(View.VISIBLE);
                holder.fileCaptionText.setText(AppUtils.fromHtml(fileOptions.getCaption()));
            } else
                holder.fileCaptionText.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the file name and builds the detail line. The size comes from the file on disk when a
     * local path is set, otherwise from the server size. Type 7 shows PDF page info or "size,
     * separator, EXTENSION"; type 1 shows the size; type 2 only adds the camera icon.
     */
    private void bindFileInfo(final MessageViewHolder holder, final ChatMessage message) {
        long fileSize;
        String extension;
        String displayText = getDisplayText(message);
        holder.fileNameText.setText(TextUtils.isEmpty(displayText) ? "" : displayText);
        fileSize = TextUtils.isEmpty(message.getAttachment().getLocalPath()) ? message.getAttachment().getFileSize() : FileUtils.getFileSize(message.getAttachment().getLocalPath());
        switch (message.getMessageType()) {
            case 7: {
                setPdfViewerVisible(holder, false);
                extension = com.synomex.utils.FileUtils.getExtension(displayText);
                holder.videoTimeText.setVisibility(View.VISIBLE);
                // Page details and the preview are used only on API 21 and up, with the file
                // present locally and a "pdf" extension in any case; otherwise the plain size line
                // is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && FileUtils.exists(message.getAttachment().getLocalPath())
                        && !TextUtils.isEmpty(extension)
                        && extension.toLowerCase().equalsIgnoreCase("pdf")) {
                    setPdfInfo(holder, message, fileSize, extension);
                } else {
                    holder.videoTimeText.setText(String.format("%s %s %s", com.synomex.utils.FileUtils.formatFileSize(fileSize), com.synomex.utils.AppUtils.getSeparator(), extension.toUpperCase()));
                }
            }
            break;
            case 1: {
                holder.videoTimeText.setVisibility(View.VISIBLE);
                holder.videoTimeText.setText(com.synomex.utils.FileUtils.formatFileSize(fileSize));
            }
            break;
            // The caller has already put the video duration in this view; this only adds the
            // camera icon and returns to keep it.
            case 2: {
                holder.videoTimeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_video, 0, 0, 0);
            }
            return;
            default:
                return;
        }
        // Only types 1 and 7 get here, and they clear any icon a recycled view kept from a video
        // row.
        holder.videoTimeText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * Converts the HTML body to plain text. Action messages get clickable action text; notes and
     * posts get the first 200 characters linkified; with a search query the match is highlighted;
     * otherwise the whole text is linkified.
     */
    private void bindTextContent(MessageViewHolder holder, ChatMessage message) {

        String text = AppUtils.fromHtml(message.getContent().getText()).toString();
        // A recycled view may still have the link movement method from an action row, so it is
        // cleared before the branches choose.
        holder.contentText.setMovementMethod(null);

        if(message.getActionTypeId() > 0) {
            holder.contentText.setText(AppUtils.buildActionText(context, message));
            holder.contentText.setMovementMethod(LinkMovementMethod.getInstance());
        } else if(message.isNote() || message.isPost()) {
            holder.contentText.setText(com.synomex.utils.AppUtils.linkify(com.synomex.utils.AppUtils.truncate(text, 200)));
        } else if(!TextUtils.isEmpty(filterQuery)) {
            AppUtils.highlightMatch(filterQuery, text, holder.contentText);
        } else {
            com.synomex.utils.AppUtils.setLinkifiedText(context, holder.contentText, text);
        }
    }

    /**
     * For sender rows. If the upload is done but the local file is gone, the row switches to the
     * download UI. Otherwise a finished upload hides progress and enables playback; an unfinished
     * one shows progress while uploading, starts the upload itself when no error is recorded, or
     * shows the retry button after an error.
     */
    private void bindUploadState(final MessageViewHolder holder, final ChatMessage message) {
        boolean uploaded = message.getAttachment().getUploadedDate() > 0 ;
        boolean uploadError = message.getAttachment().getLastUploadError() > 0;
        com.synomex.image.MediaUploadManager2 uploadManager = com.synomex.image.MediaUploadManager2.obtain(message);

        //Message sent but file deleted. downloadable from cloud.
        if (uploaded && !FileUtils.exists(message.getAttachment().getLocalPath())) {
            bindDownloadState(holder, message);
            String displayText = getDisplayText(message);
            // For a type 7 file without a local copy the line is built from the server size, with
            // the separator and uppercase extension added only when a name and extension exist.
            if(message.getMessageType() == 7)
                holder.videoTimeText.setText(com.synomex.utils.FileUtils.formatFileSize(message.getAttachment().getFileSize()) + (TextUtils.isEmpty(displayText)
                        || TextUtils.isEmpty(com.synomex.utils.FileUtils.getExtension(displayText)) ? "" : " " + com.synomex.utils.AppUtils.getSeparator() + " " + com.synomex.utils.FileUtils.getExtension(displayText).toUpperCase()));
        }else {
            holder.uploadDownloadButton.setImageResource(message.getMessageType() == 7 ? R.drawable.ic_file_bubble_upload : R.drawable.ic_media_upload);
            if (uploaded) {
                holder.progressBarView.setVisibility(View.GONE);
                holder.uploadDownloadButton.setVisibility(View.GONE);
                setPlayButtonVisible(holder, true);
                setVideoIconVisible(holder, message, true);
            } else {
                if(uploadManager != null && uploadManager.isUploading()) {
                    holder.progressBarView.setVisibility(View.VISIBLE);
                    holder.uploadDownloadButton.setVisibility(View.GONE);
                } else {
                    if (!uploadError && !uploaded) {
                        // Binding a pending row with no recorded error starts its upload, so
                        // scrolling such a row into view resumes it.
                        resumeUpload(holder, message);
                    } else {
                        holder.progressBarView.setVisibility(View.GONE);
                        holder.uploadDownloadButton.setVisibility(View.VISIBLE);
                    }
                }
                setPlayButtonVisible(holder, false);
                setVideoIconVisible(holder, message, false);
            }
        }

        if (uploadManager != null) {
            // The listener is attached on every bind, so progress and completion update whichever
            // holder bound this message last.
            uploadManager.setListener(new com.synomex.scroll.UploadListener() {
                @Override
                public void onProgress(int progress) {
                    holder.progressWheel.setProgress(progress);
                }

                @Override
                public void onComplete(ChatMessage resultMessage, com.synomex.model.ApiError exception) {
                    if (message.getAttachment() != null) {
                        // Copies the result's upload error into the status, its uploaded date, and
                        // today's date as the finish date before refreshing the duration or file
                        // line.
                        message.getAttachment().setUploadStatus(resultMessage.getAttachment().getLastUploadError());
                        message.getAttachment().setUploadedDate(resultMessage.getAttachment().getUploadedDate());
                        message.getAttachment().setDownloadFinishDate(ChatUtils.now());
                        Uri uri = Uri.fromFile(new File(message.getAttachment().getLocalPath()));
                        String mediaType  = com.synomex.utils.FileUtils.getMimeType(uri);
                        if (com.synomex.utils.FileUtils.isImage(mediaType) || com.synomex.utils.FileUtils.isVideo(mediaType)) {
                            message.getAttachment().setMediaDuration(ChatUtils.extractMediaDuration(MessageAdapter2.this.context, uri, message.getMessageType()));
                            holder.videoTimeText.setText(com.synomex.utils.AppUtils.formatDuration(message.getAttachment().getDuration()));
                        }  else {
                            bindFileInfo(holder, message);
                        }
                    }
                    holder.progressBarView.setVisibility(View.GONE);
                    // After completion the retry button shows only on failure, and playback
                    // controls are enabled only on success.
                    holder.uploadDownloadButton.setVisibility(exception != null ? View.VISIBLE : View.GONE);
                    setPlayButtonVisible(holder, exception == null);
                    setVideoIconVisible(holder, message, exception == null);
                }
            });
        }
    }

    /**
     * For receiver rows. Media is ready when it was downloaded or has a cloud bucket; otherwise
     * the progress view or the download button shows, depending on whether a transfer is running.
     * The listener then updates the row when the download finishes.
     */
    private void bindMediaState(final MessageViewHolder holder, final ChatMessage message) {
        boolean downloaded = message.getAttachment().getDownloadedDate() > 0;
        boolean downloadError = message.getAttachment().getDownloadRetryCount() > 0;
        com.synomex.image.MediaUploadManager downloadManager = com.synomex.image.MediaUploadManager.getOrCreate(message);
        if (!downloaded && !hasLocalCopy(message)) { //download incomplete/ in process
            if (downloadManager != null && downloadManager.isUploading()) {
                holder.progressBarView.setVisibility(View.VISIBLE);
                holder.downloadButton.setVisibility(View.GONE);
            } else {
                holder.progressBarView.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.VISIBLE);
            }
            setPlayButtonVisible(holder, false);
            setVideoIconVisible(holder, message, false);
        } else {
            holder.progressBarView.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);
            setPlayButtonVisible(holder, true);
            setVideoIconVisible(holder, message, true);
        }

        if (downloadManager != null) {
            downloadManager.setListener(new com.synomex.scroll.UploadListener() {
                @Override
                public void onProgress(int progress) {
                    LogUtils.debug("DownloadTask:: Progress : " + progress);
                    holder.progressWheel.setProgress(progress);
                }

                @Override
                public void onComplete(ChatMessage resultMessage, com.synomex.model.ApiError exception) {

                    try {
                        if (exception == null) {

                            // On success the local path, retry count, finish date and state are
                            // copied from the result, because later binds and the open actions
                            // read them from this message.
                            message.getAttachment().setLocalPath(resultMessage.getAttachment().getLocalPath());
                            message.getAttachment().setDownloadRetryCount(resultMessage.getAttachment().getDownloadRetryCount());
                            message.getAttachment().setDownloadFinishDate(resultMessage.getAttachment().getDownloadedDate());
                            message.getAttachment().setDownloadState(resultMessage.getAttachment().getDownloadState());
                            Uri uri = Uri.fromFile(new File(message.getAttachment().getLocalPath()));
                            String mediaType  = com.synomex.utils.FileUtils.getMimeType(uri);
                            if (com.synomex.utils.FileUtils.isImage(mediaType) || com.synomex.utils.FileUtils.isVideo(mediaType)) {
                                message.getAttachment().setMediaDuration(ChatUtils.extractMediaDuration(MessageAdapter2.this.context, uri, message.getMessageType()));
                                holder.videoTimeText.setText(com.synomex.utils.AppUtils.formatDuration(message.getAttachment().getDuration()));
                            }  else {
                                bindFileInfo(holder, message);
                            }
                        } else {
                            // On failure the download retry count becomes the result's count plus
                            // one.
                            message.getAttachment().setDownloadRetryCount(resultMessage.getAttachment().getDownloadRetryCount() + 1);
                            message.getAttachment().setDownloadState(resultMessage.getAttachment().getDownloadState());
                        }
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }

                    holder.progressBarView.setVisibility(View.GONE);
                    holder.downloadButton.setVisibility(exception != null ? View.VISIBLE : View.GONE);
                    setPlayButtonVisible(holder, exception == null);
                    setVideoIconVisible(holder, message, exception == null);

                    // Image and video rows reload their picture from the newly downloaded file
                    // through the most recently created thumbnail loader.
                    if (thumbnailLoader != null && context != null && message != null &&
                            (message.getMessageType() == 1 || message.getMessageType() == 2))
                        thumbnailLoader.displayMedia(holder.photoView, message, getImageSize());

                }
            });
        }
    }

    /**
     * The download counterpart for sender rows whose uploaded file is no longer on disk. It works
     * like bindMediaState but uses uploadDownloadButton, first switching its icon to the download
     * drawable.
     */
    private void bindDownloadState(final MessageViewHolder holder, final ChatMessage message) {

        boolean downloaded = message.getAttachment().getDownloadedDate() > 0;
        boolean downloadError = message.getAttachment().getDownloadRetryCount() > 0;
        com.synomex.image.MediaUploadManager downloadManager = com.synomex.image.MediaUploadManager.getOrCreate(message);
        // Type 7 files use the file-bubble drawable and media rows the media drawable.
        holder.uploadDownloadButton.setImageResource(message.getMessageType() == 7 ? R.drawable.ic_file_bubble_download : R.drawable.ic_media_download);
        if (!downloaded && !hasLocalCopy(message)) { //download incomplete/ in process
            if (downloadManager != null && downloadManager.isUploading()) {
                holder.progressBarView.setVisibility(View.VISIBLE);
                holder.uploadDownloadButton.setVisibility(View.GONE);
            } else {
                holder.progressBarView.setVisibility(View.GONE);
                holder.uploadDownloadButton.setVisibility(View.VISIBLE);
            }
            setPlayButtonVisible(holder, false);
            setVideoIconVisible(holder, message, false);
        } else {
            holder.progressBarView.setVisibility(View.GONE);
            holder.uploadDownloadButton.setVisibility(View.GONE);
            setPlayButtonVisible(holder, true);
            setVideoIconVisible(holder, message, true);
        }

        if (downloadManager != null) {
            downloadManager.setListener(new com.synomex.scroll.UploadListener() {
                @Override
                public void onProgress(int progress) {
                    LogUtils.debug("DownloadTask:: Progress : " + progress);
                    holder.progressWheel.setProgress(progress);
                }

                @Override
                public void onComplete(ChatMessage resultMessage, com.synomex.model.ApiError exception) {

                    try {
                        if (exception == null) {

                            message.getAttachment().setLocalPath(resultMessage.getAttachment().getLocalPath());
                            message.getAttachment().setDownloadRetryCount(resultMessage.getAttachment().getDownloadRetryCount());
                            message.getAttachment().setDownloadFinishDate(resultMessage.getAttachment().getDownloadedDate());
                            message.getAttachment().setDownloadState(resultMessage.getAttachment().getDownloadState());
                            Uri uri = Uri.fromFile(new File(message.getAttachment().getLocalPath()));
                            String mediaType  = com.synomex.utils.FileUtils.getMimeType(uri);
                            if (com.synomex.utils.FileUtils.isImage(mediaType) || com.synomex.utils.FileUtils.isVideo(mediaType)) {
                                message.getAttachment().setMediaDuration(ChatUtils.extractMediaDuration(MessageAdapter2.this.context, uri, message.getMessageType()));
                                holder.videoTimeText.setText(com.synomex.utils.AppUtils.formatDuration(message.getAttachment().getDuration()));
                            }  else {
                                bindFileInfo(holder, message);
                            }
                        } else {
                            message.getAttachment().setDownloadRetryCount(resultMessage.getAttachment().getDownloadRetryCount() + 1);
                            message.getAttachment().setDownloadState(resultMessage.getAttachment().getDownloadState());
                        }
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }

                    holder.progressBarView.setVisibility(View.GONE);
                    holder.uploadDownloadButton.setVisibility(exception != null ? View.VISIBLE : View.GONE);
                    setPlayButtonVisible(holder, exception == null);
                    setVideoIconVisible(holder, message, exception == null);

                    if (thumbnailLoader != null && context != null && message != null &&
                            (message.getMessageType() == 1 || message.getMessageType() == 2))
                        thumbnailLoader.displayMedia(holder.photoView, message, getImageSize());

                }
            });
        }
    }

    /**
     * Does nothing while an upload is already running, so repeated binds do not start a second
     * transfer; errors are logged and printed.
     */
    private void resumeUpload(final MessageViewHolder holder, final ChatMessage message) {
        try {
            com.synomex.image.MediaUploadManager2 uploadManager = com.synomex.image.MediaUploadManager2.obtain(message);
            if (uploadManager != null && !uploadManager.isUploading()) {
                holder.progressWheel.setProgress(0.0f);
                holder.progressBarView.setVisibility(View.VISIBLE);
                holder.uploadDownloadButton.setVisibility(View.GONE);
                uploadManager.startOrQueue();
            }
        } catch (Exception e) {
            LogUtils.logThrowable("MessageAdapter", e);
            e.printStackTrace();
        }
    }
    /**
     * Receiver rows hide their download button; sender rows, which have no download button, spin
     * the wheel and hide the shared upload/download button. Nothing starts while a transfer is
     * already running.
     */
    private void resumeDownload(final MessageViewHolder holder, final ChatMessage message) {
        try {
            com.synomex.image.MediaUploadManager downloadManager = com.synomex.image.MediaUploadManager.getOrCreate(message);
            if (downloadManager != null && !downloadManager.isUploading()) {

                holder.progressWheel.setProgress(0.0f);
                holder.progressBarView.setVisibility(View.VISIBLE);
                if (holder.downloadButton != null)
                    holder.downloadButton.setVisibility(View.GONE);
                else if (holder.uploadDownloadButton != null) {
                    holder.progressWheel.spin();
                    holder.uploadDownloadButton.setVisibility(View.GONE);
                }
                downloadManager.startUpload();
            }
        } catch (Exception e) {
            LogUtils.logThrowable("MessageAdapter", e);
            e.printStackTrace();
        }
    }

    /**
     * The cancel button acts only while a download is running; it resets the wheel, hides progress
     * and shows whichever download buttons the row has.
     */
    private void setCancelDownloadListener(final MessageViewHolder holder, final ChatMessage message) {
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.synomex.image.MediaUploadManager downloadManager = com.synomex.image.MediaUploadManager.getOrCreate(message);
                if (downloadManager != null && downloadManager.isUploading()) {
                    downloadManager.cancel();
                    holder.progressWheel.setProgress(0.0f);
                    holder.progressBarView.setVisibility(View.GONE);
                    if (holder.downloadButton != null)
                        holder.downloadButton.setVisibility(View.VISIBLE);
                    if (holder.uploadDownloadButton != null)
                        holder.uploadDownloadButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Once the upload is done, the cancel button can only be cancelling a download, so the
     * download handler is used instead.
     */
    private void setCancelUploadListener(final MessageViewHolder holder, final ChatMessage message) {

        if (message.getAttachment().getUploadedDate() > 0) {
            setCancelDownloadListener(holder, message);
            return;
        }

        // Cancelling a running upload resets the progress UI, shows the retry button, stores
        // status 2003 on the attachment and saves it.
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.synomex.image.MediaUploadManager2 uploadManager = com.synomex.image.MediaUploadManager2.obtain(message);
                if (uploadManager != null) {
                    if (uploadManager.isUploading()) {
                        uploadManager.cancelUpload();
                        holder.progressWheel.setProgress(0.0f);
                        holder.progressBarView.setVisibility(View.GONE);
                        holder.uploadDownloadButton.setVisibility(View.VISIBLE);
                        if (message.getAttachment() != null) {
                            message.getAttachment().setUploadStatus(2003);
                            message.getAttachment().save(App.getInstance().getApplicationContext());
                        }
                    }
                }
            }
        });
    }

    /**
     * The quoted message is looked up by reply id. When it is not found, the reply name and text
     * are cleared and the reply images hidden.
     */
    private void bindReplyMessage(MessageViewHolder holder, ChatMessage message) {

        if (holder != null) {
            // Looked up again on every bind, so edits to the quoted message show up the next time
            // the row is bound.
            ChatMessage replyMessage = ChatMessage.getMessageByMessageId(message.getReplyMessageId());

            if (replyMessage != null) {

                // The quoted sender shows as the "you" label when its id equals the stored user
                // id, otherwise as profileThumbUrl, senderName or an empty string, in that order.
                String name = replyMessage != null && replyMessage.getSenderId().equals(new PreferenceStore(App.getInstance().getApplicationContext()).getUserId())
                        ? AppUtils.getString(R.string.label_you)
                        : TextUtils.isEmpty(replyMessage.profileThumbUrl) ? TextUtils.isEmpty(replyMessage.senderName) ? "" : replyMessage.senderName : replyMessage.profileThumbUrl;
                holder.replyNameText.setText(name);


                // Text-like replies show their plain text and hide both reply images.
                if(replyMessage.isText() || replyMessage.isNote() || replyMessage.isPost() || replyMessage.isReply()) {
                    String replyMsg = AppUtils.fromHtml(replyMessage.getContent().getText()).toString();
                    holder.replyContentText.setText(replyMsg);
                    setReplyImageVisible(holder, false);
                } else if(replyMessage.isImage() || replyMessage.isVideo()) {
                    setReplyImageVisible(holder, true);
                    holder.replyContentText.setText(replyMessage.isImage() ? "Image" :  "Video");
                    holder.replyFileIcon.setImageResource(replyMessage.isImage() ? R.drawable.ic_photo_camera_gray_24dp : R.drawable.ic_videocam_black_24dp);

                    new com.synomex.image.MediaImageLoader(holder.replyImageView, (int) context.getResources().getDimension(R.dimen.image_size_50)).displayMedia(holder.replyImageView, replyMessage, (int) context.getResources().getDimension(R.dimen.image_size_50));
                } else if(replyMessage.isFile() || replyMessage.isAudio()) {
                    setReplyImageVisible(holder, true);
                    holder.replyContentText.setText(replyMessage.isAudio() ? "Audio" :  "File");
                    holder.replyFileIcon.setImageResource(replyMessage.isAudio() ? R.drawable.ic_audio_thumb: R.drawable.default_thumb);

                    holder.replyImageView.setImageResource(ThumbnailResolver.getThumbnailResource(getPreferredName(replyMessage.getAttachment())));
                }
                // Name and accent line use the user's primary color.
                holder.replyNameText.setTypeface(com.synomex.utils.FontUtils.getBoldTypeface(context));
                holder.replyContentText.setTypeface(com.synomex.utils.FontUtils.getRegularTypeface(context));
                holder.replyNameText.setTextColor(ContextCompat.getColor(context, ThemeUtils.getPrimaryColorRes(com.synomex.model.AuthenticatedUser.getInstance())));
                holder.replyLeftLine.setBackgroundColor(ContextCompat.getColor(context, ThemeUtils.getPrimaryColorRes(com.synomex.model.AuthenticatedUser.getInstance())));
                // A non-empty pendingKey replaces that color and must be a string Color.parseColor
                // accepts.
                if(!TextUtils.isEmpty(com.synomex.service.IntegrationLoader.pendingKey)) {
                    holder.replyNameText.setTextColor(Color.parseColor(com.synomex.service.IntegrationLoader.pendingKey));
                    holder.replyLeftLine.setBackgroundColor(Color.parseColor(com.synomex.service.IntegrationLoader.pendingKey));
                }
            } else {
                holder.replyNameText.setText("");
                holder.replyContentText.setText("");
                setReplyImageVisible(holder, false);
            }
        }
    }

    /**
     * Scans backward from searchIndex - 1, starting from the end when no search has run. Only
     * text, note, post and reply messages whose plain text contains the query, ignoring case,
     * match. Example: 10 messages and searchIndex -1 scan 9 down to 0; a hit at 6 stores and
     * returns 6, and the next call scans from 5. A miss returns -1 and keeps searchIndex.
     */
    public int findLastMatchIndex() {
        if(searchIndex == -1)
            searchIndex = messages.size();
        for (int cnt = searchIndex - 1; cnt >= 0; cnt--) {
            ChatMessage message = messages.get(cnt);
            if ((message.isText() || message.isNote() || message.isPost() || message.isReply())
                    && AppUtils.fromHtml(message.getContent().getText()).toString().toLowerCase().indexOf(filterQuery.toLowerCase()) != -1) {
                return searchIndex = cnt;
            }
        }
        return -1;
    }

    /**
     * Searches forward from the index after searchIndex. On a fresh search the scan begins at
     * index 0. The same match rules and non-null filterQuery apply as for
     * the backward search.
     */
    public int findNextMatchIndex() {
        // Example: searchIndex 6 starts at 7; a miss returns -1 and keeps 6.
        int start = searchIndex + 1;
        if(searchIndex == -1)
            start = 0;
        for (int cnt = start; cnt < messages.size(); cnt++) {
            ChatMessage message = messages.get(cnt);
            if((message.isText() || message.isNote() || message.isPost()|| message.isReply()) &&
                    AppUtils.fromHtml(message.getContent().getText()).toString().toLowerCase().indexOf(filterQuery.toLowerCase()) != -1) {
                return searchIndex = cnt;
            }
        }
        return -1;
    }

    /**
     * Chooses the layout for a view type. When the user's chat layout id is 2, text and post
     * sender rows use the receiver layout with the bubble_blue background, and image, file and
     * audio sender rows use their _lft layouts; all other types use fixed layouts.
     */
    public MessageViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TEXT_SENDER_VIEW_TYPE: {
                int resourceId = com.synomex.model.AuthenticatedUser.getInstance().getChatLayoutId() == 2
                        ? R.layout.chat_message_row_receiver
                        : R.layout.chat_message_row_sender;
                View view = inflater.inflate(resourceId, null, true);
                MessageViewHolder holder = new MessageViewHolder(view, viewType);
                // With any other layout id the sender layout already has its own bubble, so the
                // holder returns as is.
                if (com.synomex.model.AuthenticatedUser.getInstance().getChatLayoutId() != 2)
                    return holder;
                holder.rowLayout = (RelativeLayout) view.findViewById(R.id.chatRowItemLayout);
                holder.rowLayout.setBackgroundResource(R.drawable.bubble_blue);
                return holder;
            }
            case TEXT_RECEIVER_VIEW_TYPE: {
                View view = inflater.inflate(R.layout.chat_message_row_receiver, null, true);
                return new MessageViewHolder(view, viewType);
            }
            case IMAGE_SENDER_VIEW_TYPE: {
                int resourceId = com.synomex.model.AuthenticatedUser.getInstance().getChatLayoutId() == 2
                        ? R.layout.chat_image_row_sender_lft
                        : R.layout.chat_image_row_sender;
                View view = inflater.inflate(resourceId, null, true);
                return new MessageViewHolder(view, viewType);
            }
            case IMAGE_RECEIVER_VIEW_TYPE: {
                View view = inflater.inflate(R.layout.chat_image_row_receiver, null, true);
                return new MessageViewHolder(view, viewType);
            }
            case FILE_SENDER_VIEW_TYPE: {
                int resourceId = com.synomex.model.AuthenticatedUser.getInstance().getChatLayoutId() == 2
                        ? R.layout.chat_file_row_sender_lft
                        : R.layout.chat_file_row_sender;
                View view = inflater.inflate(resourceId, null, true);
                return new MessageViewHolder(view, viewType);
            }
            case FILE_RECEIVER_VIEW_TYPE: {
                View view = inflater.inflate(R.layout.chat_file_row_receiver, null, true);
                return new MessageViewHolder(view, viewType);
            }
            case STATIC_LOCATION_SENDER_VIEW_TYPE: {
                View view = inflater.inflate(R.layout.chat_map_row_sender, null, true);
                return new MessageViewHolder(view, viewType);
            }
            case STATIC_LOCATION_RECEIVER_VIEW_TYPE: {
                View view = inflater.inflate(R.layout.chat_map_row_receiver, null, true);
                return new MessageViewHolder(view, viewType);
            }
            case SECTION_HEADER_VIEW_TYPE: {
                View view = inflater.inflate(R.layout.chat_section_row_view, null, true);
                return new MessageViewHolder(view, viewType);
            }
            case AUDIO_SENDER_VIEW_TYPE: {
                int resourceId = com.synomex.model.AuthenticatedUser.getInstance().getChatLayoutId() == 2
                        ? R.layout.chat_audio_file_row_sender_lft
                        : R.layout.chat_audio_file_row_sender;
                View view = inflater.inflate(resourceId, null, true);
                return new MessageViewHolder(view, viewType);
            }
            case AUDIO_RECEIVER_VIEW_TYPE: {
                View view = inflater.inflate(R.layout.chat_audio_file_row_receiver, null, true);
                return new MessageViewHolder(view, viewType);
            }
            case CONF_MESSAGE_VIEW_TYPE: {
                View view = inflater.inflate(R.layout.chat_unread_count_row_view, null, true);
                return new MessageViewHolder(view, viewType);
            }
            case POST_SENDER_VIEW_TYPE: {
                int resourceId = com.synomex.model.AuthenticatedUser.getInstance().getChatLayoutId() == 2
                        ? R.layout.chat_post_message_row_receiver
                        : R.layout.chat_post_message_row_sender;
                View view = inflater.inflate(resourceId, null, true);
                MessageViewHolder holder = new MessageViewHolder(view, viewType);
                if (com.synomex.model.AuthenticatedUser.getInstance().getChatLayoutId() != 2)
                    return holder;
                holder.rowLayout = (RelativeLayout) view.findViewById(R.id.chatRowItemLayout);
                holder.rowLayout.setBackgroundResource(R.drawable.bubble_blue);
                return holder;
            }
            case POST_RECEIVER_VIEW_TYPE: {
                View view = inflater.inflate(R.layout.chat_post_message_row_receiver, null, true);
                return new MessageViewHolder(view, viewType);
            }

            case REPLY_SENDER_VIEW_TYPE: {
                View view = inflater.inflate(R.layout.chat_message_reply_row_sender, null, true);
                return new MessageViewHolder(view, viewType);
            }

            case REPLY_RECEIVER_VIEW_TYPE: {
                View view = inflater.inflate(R.layout.chat_message_reply_row_receiver, null, true);
                return new MessageViewHolder(view, viewType);
            }
            default:
                // VIEW_TYPE_NONE and any other unmapped type get an empty row.
                return new MessageViewHolder(new View(context), viewType);
        }
    }

    /**
     * Returns Object, so callers cast to ChatMessage.
     */
    public Object getItem(int position) {
        return messages.get(position);
    }

    /**
     * Prefers the short date of the server received time and falls back to the sort date's when
     * that formats to an empty string.
     */
    public String getTimeLabel(ChatMessage ml) {
        String newTime = ChatUtils.formatDateShort(ml.getSortDate());
        String oldTime = ChatUtils.formatDateShort(ml.getServerReceivedDate());
        return TextUtils.isEmpty(oldTime) ? newTime : oldTime;
    }

    public void setSelectionListener(MessageSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Formats the sent time from the sort date and the received time from the server date, falling
     * back to the sent time. Each view type then binds its views. Every row ends with the date
     * header decision and the selection background.
     */
    public void bindViewHolder(final MessageViewHolder holder, int position) {
        final ChatMessage message = messages.get(position);
        String sentTime = ChatUtils.formatTime(message.getSortDate());
        String receivedTime = ChatUtils.formatTime(message.getServerReceivedDate());
        if (receivedTime == null || receivedTime.isEmpty())
            receivedTime = sentTime;
        String timeLabel = getTimeLabel(message);
        int imageSize = getImageSize();
        int viewType = holder.getItemViewType();

        switch (viewType) {
            // Text and post sender rows.
            case TEXT_SENDER_VIEW_TYPE:
            case POST_SENDER_VIEW_TYPE: {
                setBubbleWidth(holder, message, true);
                setBubbleMinWidth(holder, message.isViaEmail(), true);
                bindNoteText(holder, message);
                bindTextContent(holder, message);
                holder.timeText.setText(sentTime);
                Drawable statusIcon = ContextCompat.getDrawable(context, ChatUtils.getTickIconFor(message));
                holder.timeText.setCompoundDrawablesWithIntrinsicBounds(null, null, statusIcon, null);
                // Line limits are reset before bindStatus, which sets two ellipsized lines only
                // for notes and posts, so a recycled view does not keep a post's truncation.
                holder.contentText.setMaxLines(Integer.MAX_VALUE);
                holder.contentText.setMinLines(0);
                holder.contentText.setEllipsize(null);
                holder.bindStatus(message);
                holder.bindReactions(message);
                holder.hideLikeEmoji(message);
                highlightRow(holder.itemView, message);
                // The selected state comes from the position-keyed array, so a recycled view shows
                // the selection of the row it now holds.
                holder.itemView.findViewById(R.id.chatRootLayout).setSelected(selectedItems.get(position, false));
                break;
            }
            // Receiver rows also show the sender name and the share button.
            case TEXT_RECEIVER_VIEW_TYPE:
            case POST_RECEIVER_VIEW_TYPE: {
                setBubbleWidth(holder, message, false);
                setBubbleMinWidth(holder, message.isViaEmail(), false);
                holder.timeText.setText(receivedTime);
                bindNoteText(holder, message);
                bindTextContent(holder, message);
                bindSenderName(holder, message);
                holder.contentText.setMaxLines(Integer.MAX_VALUE);
                holder.contentText.setMinLines(0);
                holder.contentText.setEllipsize(null);
                holder.bindStatus(message);
                holder.bindReactions(message);
                holder.hideLikeEmoji(message);
                highlightRow(holder.itemView, message);
                holder.itemView.findViewById(R.id.chatRootLayout).setSelected(selectedItems.get(position, false));
                bindEmptyState(holder, message);
                bindShareButton(holder, message);
                break;
            }
            // Image and video sender rows. The tick icon goes on deliveredStatus, the duration is
            // shown only for video, then file info, caption and upload state are bound before the
            // tap handlers.
            case IMAGE_SENDER_VIEW_TYPE: {
                holder.timeText.setText(sentTime);
                Drawable statusIcon = ContextCompat.getDrawable(context, ChatUtils.getTickIconFor(message));
                holder.deliveredStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, statusIcon, null);
                holder.deliveredStatus.setVisibility(View.VISIBLE);
                holder.videoTimeText.setVisibility(message.getMessageType() == 2 ? View.VISIBLE : View.GONE);
                holder.videoTimeText.setText(com.synomex.utils.AppUtils.formatDuration(message.getAttachment().getDuration()));
                bindFileInfo(holder, message);
                bindQuotedText(holder, message);
                bindUploadState(holder, message);
                holder.uploadDownloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The upload/download button either retries the upload or starts a
                        // download, depending on the attachment state.
                        handleAttachmentClick(holder, message);
                    }
                });
                holder.photoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Outside selection mode a tap opens or fetches the attachment; inside it
                        // the tap is passed to the row so selection toggles.
                        if (!selectionMode) {
                            resumeAttachment(holder, message);
                            return;
                        }
                        holder.itemView.performClick();
                    }
                });
                holder.photoLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Long presses go to the row so they start selection mode, as long presses
                        // on the text do.
                        holder.itemView.performLongClick();
                        return true;
                    }
                });
                // Bound after the upload state, so the cancel button matches whether this is an
                // upload or a download.
                setCancelUploadListener(holder, message);
                loadThumbnail(holder, message, imageSize);
                holder.itemView.findViewById(R.id.chatRootLayout).setSelected(selectedItems.get(position, false));
                highlightRow(holder.itemView, message);
                break;
            }
            // Image and video receiver rows. The download button and taps on undownloaded media go
            // through the storage permission prompt before downloading.
            case IMAGE_RECEIVER_VIEW_TYPE: {
                holder.timeText.setText(receivedTime);
                holder.userName.setVisibility(View.GONE);
                bindSenderName(holder, message);
                holder.videoTimeText.setVisibility(message.getMessageType() == 2 ? View.VISIBLE : View.GONE);
                holder.videoTimeText.setText(com.synomex.utils.AppUtils.formatDuration(message.getAttachment().getDuration()));
                bindFileInfo(holder, message);
                bindQuotedText(holder, message);
                bindMediaState(holder, message);
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestStoragePermission(holder, message);
                    }
                });
                holder.photoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!selectionMode) {
                            openDownloadedAttachment(holder, message);
                            return;
                        }
                        holder.itemView.performClick();
                    }
                });
                holder.photoLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        holder.itemView.performLongClick();
                        return true;
                    }
                });
                setCancelDownloadListener(holder, message);
                loadThumbnail(holder, message, imageSize);
                holder.itemView.findViewById(R.id.chatRootLayout).setSelected(selectedItems.get(position, false));
                highlightRow(holder.itemView, message);
                break;
            }
            // Location rows show a fixed map drawable, not a rendered map; only the sender row
            // shows the delivered status.
            case STATIC_LOCATION_SENDER_VIEW_TYPE: {
                holder.timeText.setText(sentTime);
                holder.deliveredStatus.setVisibility(View.VISIBLE);
                holder.photoView.setImageResource(R.drawable.map);
                holder.itemView.findViewById(R.id.chatRootLayout).setSelected(selectedItems.get(position, false));
                highlightRow(holder.itemView, message);
                break;
            }
            case STATIC_LOCATION_RECEIVER_VIEW_TYPE: {
                holder.timeText.setText(sentTime);
                holder.deliveredStatus.setVisibility(View.GONE);
                holder.photoView.setImageResource(R.drawable.map);
                holder.itemView.findViewById(R.id.chatRootLayout).setSelected(selectedItems.get(position, false));
                highlightRow(holder.itemView, message);
                break;
            }
            // Section headers only show their text; the content may be null.
            case SECTION_HEADER_VIEW_TYPE: {
                if (message.getContent() != null)
                    holder.contentText.setText(message.getContent().getText());
                break;
            }
            // File sender rows put the tick icon on the time text and hide deliveredStatus; the
            // icon comes from the local path or the file name.
            case FILE_SENDER_VIEW_TYPE: {
                holder.timeText.setText(sentTime);
                Drawable statusIcon = ContextCompat.getDrawable(context, ChatUtils.getTickIconFor(message));
                holder.timeText.setCompoundDrawablesWithIntrinsicBounds(null, null, statusIcon, null);
                holder.deliveredStatus.setVisibility(View.GONE);
                bindFileInfo(holder, message);
                bindUploadState(holder, message);
                holder.uploadDownloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleAttachmentClick(holder, message);
                    }
                });
                holder.photoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!selectionMode) {
                            resumeAttachment(holder, message);
                            return;
                        }
                        holder.itemView.performClick();
                    }
                });
                holder.photoLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        holder.itemView.performLongClick();
                        return true;
                    }
                });
                setCancelUploadListener(holder, message);
                holder.photoView.setImageResource(ThumbnailResolver.getThumbnailResource(getPreferredName(message.getAttachment())));
                holder.itemView.findViewById(R.id.chatRootLayout).setSelected(selectedItems.get(position, false));
                highlightRow(holder.itemView, message);
                break;
            }
            // File receiver rows pick their icon from the server file name only.
            case FILE_RECEIVER_VIEW_TYPE: {
                holder.timeText.setText(receivedTime);
                holder.userName.setVisibility(View.GONE);
                bindSenderName(holder, message);
                bindFileInfo(holder, message);
                bindMediaState(holder, message);
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestStoragePermission(holder, message);
                    }
                });
                holder.photoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!selectionMode) {
                            openDownloadedAttachment(holder, message);
                            return;
                        }
                        holder.itemView.performClick();
                    }
                });
                holder.photoLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        holder.itemView.performLongClick();
                        return true;
                    }
                });
                setCancelDownloadListener(holder, message);
                holder.photoView.setImageResource(ThumbnailResolver.getThumbnailResource(message.getAttachment().getFileName()));
                holder.itemView.findViewById(R.id.chatRootLayout).setSelected(selectedItems.get(position, false));
                highlightRow(holder.itemView, message);
                break;
            }
            // Audio sender rows show the saved position when it is non-zero, else the full
            // duration. Example: retry count 15000 shows formatDuration(15000). Type 5 is the only
            // type mapped here, so the time view is always visible.
            case AUDIO_SENDER_VIEW_TYPE: {
                holder.timeText.setText(sentTime);
                Drawable statusIcon = ContextCompat.getDrawable(context, ChatUtils.getTickIconFor(message));
                holder.timeText.setCompoundDrawablesWithIntrinsicBounds(null, null, statusIcon, null);
                holder.videoTimeText.setVisibility(message.getMessageType() == 2 || message.getMessageType() == 5 ? View.VISIBLE : View.GONE);
                holder.videoTimeText.setText(com.synomex.utils.AppUtils.formatDuration(message.getRetryCount() == 0 ? message.getAttachment().getDuration() : message.getRetryCount()));
                bindAudioLength(holder, message);
                bindFileInfo(holder, message);
                bindUploadState(holder, message);
                holder.uploadDownloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleAttachmentClick(holder, message);
                    }
                });
                holder.photoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike image and file rows, audio rows do not check selection mode
                        // before opening.
                        resumeAttachment(holder, message);
                    }
                });
                setCancelUploadListener(holder, message);
                holder.photoView.setImageDrawable(ContextCompat.getDrawable(context, ThumbnailResolver.getThumbnailResource(getPreferredName(message.getAttachment()))));
                // The play button and seek bar are wired after the upload state has enabled or
                // disabled them.
                bindPlayButton(holder, message);
                bindSeekBar(holder, message);
                holder.itemView.findViewById(R.id.chatRootLayout).setSelected(selectedItems.get(position, false));
                highlightRow(holder.itemView, message);
                break;
            }
            // Before download the time view shows the file size (from disk if a local path exists,
            // else from the server); after download it shows the saved position or the duration.
            case AUDIO_RECEIVER_VIEW_TYPE: {
                holder.timeText.setText(receivedTime);
                holder.userName.setVisibility(View.GONE);
                bindSenderName(holder, message);
                holder.videoTimeText.setVisibility(message.getMessageType() == 2 || message.getMessageType() == 5 ? View.VISIBLE : View.GONE);
                holder.videoTimeText.setText(message.getAttachment().getDownloadedDate() > 0
                        ? com.synomex.utils.AppUtils.formatDuration(message.getRetryCount() == 0 ? message.getAttachment().getDuration() : message.getRetryCount())
                        : com.synomex.utils.FileUtils.formatFileSize(TextUtils.isEmpty(message.getAttachment().getLocalPath())
                        ? message.getAttachment().getFileSize()
                        : FileUtils.getFileSize(message.getAttachment().getLocalPath())));
                bindAudioLength(holder, message);
                bindFileInfo(holder, message);
                bindMediaState(holder, message);
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestStoragePermission(holder, message);
                    }
                });
                holder.photoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDownloadedAttachment(holder, message);
                    }
                });
                setCancelDownloadListener(holder, message);
                holder.photoView.setImageDrawable(ContextCompat.getDrawable(context, ThumbnailResolver.getThumbnailResource(message.getAttachment().getFileName())));
                bindPlayButton(holder, message);
                bindSeekBar(holder, message);
                holder.itemView.findViewById(R.id.chatRootLayout).setSelected(selectedItems.get(position, false));
                highlightRow(holder.itemView, message);
                break;
            }
            // The unread-count row shows its text in the bold font.
            case CONF_MESSAGE_VIEW_TYPE: {
                holder.contentText.setTypeface(com.synomex.utils.FontUtils.getBoldTypeface(context));
                if (message.getContent() != null)
                    holder.contentText.setText(message.getContent().getText());
                break;
            }
            // Reply rows bind like text rows without the note line and then fill the quoted
            // message block.
            case REPLY_SENDER_VIEW_TYPE: {
                setBubbleWidth(holder, message, true);
                setBubbleMinWidth(holder, message.isViaEmail(), true);
                bindTextContent(holder, message);
                holder.timeText.setText(sentTime);
                Drawable statusIcon = ContextCompat.getDrawable(context, ChatUtils.getTickIconFor(message));
                holder.timeText.setCompoundDrawablesWithIntrinsicBounds(null, null, statusIcon, null);
                holder.contentText.setMaxLines(Integer.MAX_VALUE);
                holder.contentText.setMinLines(0);
                holder.contentText.setEllipsize(null);
                holder.bindStatus(message);
                holder.bindReactions(message);
                holder.hideLikeEmoji(message);
                highlightRow(holder.itemView, message);
                bindReplyMessage(holder, message);
                holder.itemView.findViewById(R.id.chatRootLayout).setSelected(selectedItems.get(position, false));
                break;
            }
            case REPLY_RECEIVER_VIEW_TYPE: {
                setBubbleWidth(holder, message, false);
                setBubbleMinWidth(holder, message.isViaEmail(), false);
                holder.timeText.setText(receivedTime);
                bindTextContent(holder, message);
                bindSenderName(holder, message);
                holder.contentText.setMaxLines(Integer.MAX_VALUE);
                holder.contentText.setMinLines(0);
                holder.contentText.setEllipsize(null);
                holder.bindStatus(message);
                holder.bindReactions(message);
                holder.hideLikeEmoji(message);
                highlightRow(holder.itemView, message);
                holder.itemView.findViewById(R.id.chatRootLayout).setSelected(selectedItems.get(position, false));
                bindEmptyState(holder, message);
                bindReplyMessage(holder, message);
                bindShareButton(holder, message);
                break;
            }
            default:
                break;
        }
        // Runs for every view type; rows without a date header view are skipped inside
        // setSectionHeader.
        setSectionHeader(holder, timeLabel, needsDateHeader(position));
        // Applied last, so it overrides any background set earlier in the bind.
        setSelectedBackground(holder.itemView.findViewById(R.id.chatRootLayout), selectedItems.get(position, false));
    }

    /**
     * A downloaded attachment is opened; otherwise the storage permission prompt leads to the
     * cloud link or a download.
     */
    protected void openDownloadedAttachment(MessageViewHolder holder, ChatMessage message) {
        try {
            if (message.getAttachment() != null && message.getAttachment().getDownloadedDate() > 0) {
                openMessage(context, message, false);
                return;
            }
            requestStoragePermission(holder, message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A page count of -1 means unknown and drops the page part. Example: 3 pages gives "3  pages",
     * a separator, the size, a separator and "PDF", with a double space before "pages" from the
     * format string. ThumbnailLoader then fills pdfView.
     */
    public void setPdfInfo(MessageViewHolder holder, ChatMessage message, long fileSize, String extension) {
        try {
            // The page count is stored on the attachment.
            int pageCount = message.getAttachment().getNumOfPdfPages();
            if (pageCount != -1) {
                holder.videoTimeText.setText(String.format("%s " + (pageCount > 1 ? " pages" : " page") + " %s %s %s %s",
                        String.valueOf(pageCount), com.synomex.utils.AppUtils.getSeparator(),
                        com.synomex.utils.FileUtils.formatFileSize(fileSize), com.synomex.utils.AppUtils.getSeparator(), extension.toUpperCase()));
            } else {
                holder.videoTimeText.setText(String.format("%s %s %s", com.synomex.utils.FileUtils.formatFileSize(fileSize),
                        com.synomex.utils.AppUtils.getSeparator(), extension.toUpperCase()));
            }
            // Called after the detail text is set, and handed both the preview view and the detail
            // text.
            com.synomex.image.ThumbnailLoader.loadImage(holder.pdfView, holder.videoTimeText, message);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rows without a date header view, such as section and unread rows, are left alone.
     */
    protected void setSectionHeader(MessageViewHolder holder, String label, boolean show) {
        if (holder == null)
            return;
        if (holder.sectionDateText == null)
            return;
        if (show) {
            holder.sectionDateText.setText(label);
            holder.sectionDateText.setVisibility(View.VISIBLE);
        } else {
            holder.sectionDateText.setVisibility(View.GONE);
        }
    }

    public void setMediaListener(com.synomex.scroll.MessageListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    /**
     * Appends the message and refreshes every row.
     */
    public void addMessage(ChatMessage message, int position) {
        messages.add(message);
        notifyItemInserted(position);
        notifyDataSetChanged();
    }

    public void setHighlightedId(String id) {
        this.highlightedId = id;
    }

    /**
     * Sorts the whole list by ChatMessage's natural order and refreshes every row.
     */
    public void addMessages(List<ChatMessage> newMessages) {
        messages.addAll(newMessages);
        Collections.sort(messages);
        notifyDataSetChanged();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Uses List.indexOf, so the match goes by ChatMessage.equals; null, an empty list or an absent
     * message give -1.
     */
    public long getPositionOf(ChatMessage message) {
        if (message != null && messages.size() != 0)
            return messages.indexOf(message);
        return -1;
    }

    /**
     * -1 is ignored; an index outside the list throws inside the try and is printed.
     */
    public void removeItem(int position) {
        if (position != -1) {
            try {
                messages.remove(position);
                notifyItemRemoved(position);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only uploaded attachments respond: a missing local file leads to the download flow, an
     * existing one opens. Attachments not yet uploaded are retried from the upload button instead.
     */
    protected void resumeAttachment(MessageViewHolder holder, ChatMessage message) {
        if (message.getAttachment().getUploadedDate() > 0) {
            if (!FileUtils.exists(message.getAttachment().getLocalPath()))
                requestStoragePermission(holder, message);
            else
                openMessage(context, message, false);
        }
    }

    public void setFilterQuery(String filterQuery) {
        this.filterQuery = filterQuery;
    }

    /**
     * The parameter hides the field, so the inserted-range size is the number of new messages. The
     * whole list is then sorted, and the notification covers positions 0 to that count minus 1.
     */
    public void prependMessages(List<ChatMessage> messages) {
        this.messages.addAll(0, messages);
        Collections.sort(this.messages);
        notifyItemRangeInserted(0, messages.size());
    }

    /**
     * Returns the first element's sort date, or 0 when the list is null or empty.
     */
    public long getNewestTimestamp() {
        if (messages == null || messages.isEmpty())
            return 0;
        return messages.get(0).sortDate;
    }

    /**
     * Checks the network before anything else. A downloaded attachment whose file is gone raises
     * an alert, an uploaded one goes to the download flow, and everything else retries the upload.
     */
    protected void handleAttachmentClick(MessageViewHolder holder, ChatMessage message) {

        if (!com.synomex.utils.AppUtils.isNetworkAvailable(App.getInstance().getApplicationContext())) {
            com.synomex.utils.AppUtils.showToast(App.getInstance().getApplicationContext(), R.string.network_connection_not_available);
            return;
        }

        if (message.getAttachment().getDownloadedDate() > 0 && !FileUtils.exists(message.getAttachment().getLocalPath())) {
            com.synomex.utils.AppUtils.showAlert(context, R.string.alert_media_file_does_not_exist);
        } else if (message.getAttachment().getUploadedDate() > 0) {
            requestStoragePermission(holder, message);
        } else{
            resumeUpload(holder, message);
        }
    }

    /**
     * Playback for the message is stopped even when the message is not in the list.
     */
    public void removeMessage(ChatMessage message) {
        if (getItemCount() > 0 && messages.contains(message)) {
            int position = (int) getPositionOf(message);
            messages.remove(message);
            notifyItemRemoved(position);
        }
        stopPlayback(message);
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }

    /**
     * A row needs a date header when its sort date falls on a different calendar day from the
     * previous row's, in the default time zone. Example: 23:59 on one day followed by 00:01 the
     * next gives true. Equal day-of-year in different years also gives true. Row 0 is compared
     * with time 0.
     */
    public boolean needsDateHeader(int position) {
        long timeStamp = ((ChatMessage) getItem(position)).getSortDate();
        long overrideTime = (position - 1) >= 0 ? ((ChatMessage) getItem(position - 1)).getSortDate() : 0;

        Calendar messageCal = Calendar.getInstance();
        messageCal.setTimeInMillis(timeStamp);

        Calendar prevThreadCal = Calendar.getInstance();
        prevThreadCal.setTimeInMillis(overrideTime);

        int day1 = messageCal.get(Calendar.DAY_OF_YEAR);
        int day2 = prevThreadCal.get(Calendar.DAY_OF_YEAR);

        if (day1 == day2)
            return messageCal.get(Calendar.YEAR) != prevThreadCal.get(Calendar.YEAR);
        return true;
    }

    /**
     * Returns the live list, so changes made through it bypass the adapter's notifications.
     */
    public List<ChatMessage> getMessages() {
        return messages;
    }

    /**
     * Asks for read and write storage access. When granted and online, cloud attachments open
     * their link and others start downloading; a denial does nothing.
     */
    protected void requestStoragePermission(final MessageViewHolder holder, final ChatMessage message) {
        new TedPermission(context).setPermissionListener(new PermissionListener() {
            @Override
            public void onPermissionGranted() {

                if (!com.synomex.utils.AppUtils.isNetworkAvailable(App.getInstance().getApplicationContext())) {
                    com.synomex.utils.AppUtils.showToast(App.getInstance().getApplicationContext(), R.string.network_connection_not_available);
                    return;
                }

                if (hasLocalCopy(message)) {
                    openCloudFile(message);
                    return;
                }

                resumeDownload(holder, message);
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {

            }
        }).setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).check();
    }

    /**
     * Only a playing player is stopped and then released for the message.
     */
    public void stopPlayback(ChatMessage message) {
        try {
            if (com.synomex.service.AudioPlayer.obtain(message).isPlaying()) {
                com.synomex.service.AudioPlayer.obtain(message).stop();
                com.synomex.service.AudioPlayer.obtain(message).release(message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sorts in place without notifying the RecyclerView, so callers have to refresh the rows
     * afterwards.
     */
    public void sortMessages() {
        Collections.sort(messages);
    }

    /**
     * Rewinds the current track to 0, shows its full duration and the play icon, clears the saved
     * position and pauses the player.
     */
    public void resetPlayback() {
        try {
            if (playingHolder != null && playingMessage != null) {
                playingHolder.audioSeekBar.setProgress(0);
                playingHolder.videoTimeText.setText(com.synomex.utils.AppUtils.formatDuration(ChatUtils.getMediaDuration(App.getInstance().getApplicationContext(),
                        Uri.fromFile(new File(playingMessage.getAttachment().getLocalPath())), playingMessage.getMessageType())));
                playingHolder.playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                com.synomex.service.AudioPlayer player = com.synomex.service.AudioPlayer.obtain(playingMessage);
                playingHolder.playPauseButton.setTag("play");
                playingMessage.setRetryCount(0);
                player.seekTo(0);
                player.pause();

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Calls stop on the recorded message's player and leaves the holder's views as they are.
     */
    public void pauseCurrentPlayback() {
        try {
            if (playingMessage != null)
                com.synomex.service.AudioPlayer.obtain(playingMessage).stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Filter getFilter() {
        // Built once and reused, so the filter keeps its state between calls.
        if (filter == null)
            filter = new MessageFilter();
        return filter;
    }

   @Override
    public int getItemCount() {
        // Guards against a null list, which publishResults could assign.
        if(messages == null) return 0;
        return messages.size();
    }

    @Override
    public long getItemId(int position) {
        // Keeps the default from RecyclerView.Adapter, which returns NO_ID unless stable ids are
        // set up.
        return super.getItemId(position);
    }

    /**
     * A message counts as sent by the user when its sender id equals the stored user id, read from
     * a new PreferenceStore on every call. Types map as 0 text, 1 and 2 image, 5 audio, 7 file, 8,
     * 9 and 11 post, 3 location, 12 reply and 6 section header. Example: type 9 from someone else
     * gives POST_RECEIVER_VIEW_TYPE.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMessage message = (ChatMessage) getItem(position);

        PreferenceStore store = new PreferenceStore(context);
        int messageType = message.getMessageType();
        boolean isSentByMe = TextUtils.equals(message.getSenderId(), store.getUserId());

        if (isSentByMe) {
            switch (messageType) {
                case 0:
                    return TEXT_SENDER_VIEW_TYPE;
                case 1:
                case 2:
                    return IMAGE_SENDER_VIEW_TYPE;
                case 5:
                    return AUDIO_SENDER_VIEW_TYPE;
                case 7:
                    return FILE_SENDER_VIEW_TYPE;
                case 8:
                case 9:
                case 11:
                    return POST_SENDER_VIEW_TYPE;
                case 3:
                    return STATIC_LOCATION_SENDER_VIEW_TYPE;
                case 12:
                    return REPLY_SENDER_VIEW_TYPE;
                case 6:
                    return SECTION_HEADER_VIEW_TYPE;
            }
        } else {
            switch (messageType) {
                case 0:
                    return TEXT_RECEIVER_VIEW_TYPE;
                case 1:
                case 2:
                    return IMAGE_RECEIVER_VIEW_TYPE;
                case 5:
                    return AUDIO_RECEIVER_VIEW_TYPE;
                case 7:
                    return FILE_RECEIVER_VIEW_TYPE;
                case 8:
                case 9:
                case 11:
                    return POST_RECEIVER_VIEW_TYPE;
                case 3:
                    return STATIC_LOCATION_RECEIVER_VIEW_TYPE;
                case 12:
                    return REPLY_RECEIVER_VIEW_TYPE;
                case 6:
                    return SECTION_HEADER_VIEW_TYPE;
            }
        }
        // Types that match no case get the unread row when isNew is set and the empty row
        // otherwise.
        return message.isNew ? CONF_MESSAGE_VIEW_TYPE : VIEW_TYPE_NONE;
    }

    /**
     * Clears the array without rebinding, so rows keep their selected look until they are bound
     * again.
     */
    public void clearSelection() {
        selectedItems.clear();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast is valid because onCreateViewHolder only ever builds MessageViewHolder
        // instances.
        bindViewHolder((MessageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Holds only the views of its own view type, and fields of other kinds stay null, which is why
     * the bind helpers null-check. As an inner class it reads and changes the adapter's selection
     * mode, selection array, action mode and listener.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView senderName, contentText, timeText, videoTimeText, noteUpdateByName;
        ImageView profilePic, videoPlayButton, shareButton, likeEmojiView;
        View progressBarView;
        View separator;
        ImageView photoView;
        ImageView downloadButton;
        ImageButton resendButton;
        FrameLayout photoLayout;
        RelativeLayout rowLayout;
        ProgressWheel progressWheel;
        ImageView cancelButton;
        ImageButton playPauseButton;
        TextView deliveredStatus;
        ImageView uploadDownloadButton;
        TextView sectionDateText;
        ImageView pdfView;
        TextView fileNameText;
        SeekBar audioSeekBar;
        TextView fileCaptionText;
        TextView userName;
        TextView viaEmailText;
        LinearLayout senderInfoLayout;
        ReactionLayout reactionLayout;
        LinearLayout bubbleLayout;
        com.synomex.widgets.PostOrNoteView linkPreview;
        com.synomex.widgets.AttachmentView attachmentView;
        TextView replyNameText;
        TextView replyContentText;

        ImageView replyImageView;
        ImageView replyFileIcon;
        View replyLeftLine;
        View replyLayout;

        ChatMessage message;

        /**
         * When a message arrives, it loads the holder's message into photoView on the image
         * loader's thread pool at the image_size dimension.
         */
        @SuppressLint("HandlerLeak")
        final Handler imageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int size = (int) App.getInstance().getApplicationContext().getResources().getDimension(R.dimen.image_size);
                new com.synomex.image.MediaImageLoader(photoView, size).executeOnExecutor(com.synomex.image.MediaImageLoader.THREAD_POOL_EXECUTOR, message);
                int viewType = msg.what;
            }
        };

        /**
         * Each case looks up only its own views. Media, location and header cases set click
         * handling and the row tag and return early, and the default sets up nothing; text, post
         * and reply cases break and continue to the shared setup at the end.
         */
        public MessageViewHolder(View itemView, int viewType) {

            super(itemView);

            switch (viewType) {
                case TEXT_SENDER_VIEW_TYPE:
                case POST_SENDER_VIEW_TYPE:
                case REPLY_SENDER_VIEW_TYPE:
                    contentText = (TextView) itemView.findViewById(R.id.chatContent);
                    timeText = (TextView) itemView.findViewById(R.id.dateTimeChatScreen);
                    reactionLayout = (ReactionLayout) itemView.findViewById(R.id.reactionView);
                    likeEmojiView = (ImageView) itemView.findViewById(R.id.likeEmoji);
                    separator = itemView.findViewById(R.id.seperator);
                    resendButton = (ImageButton) itemView.findViewById(R.id.resend_button);
                    bubbleLayout = (LinearLayout) itemView.findViewById(R.id.chatLayout);
                    viaEmailText = (TextView) itemView.findViewById(R.id.via_email);
                    // Each text-like holder creates its own preview and attachment views, which
                    // the shared setup adds to the bubble.
                    linkPreview = new com.synomex.widgets.PostOrNoteView(MessageAdapter2.this.context);
                    attachmentView = new com.synomex.widgets.AttachmentView(MessageAdapter2.this.context);
                    break;

                case TEXT_RECEIVER_VIEW_TYPE:
                case POST_RECEIVER_VIEW_TYPE:
                case REPLY_RECEIVER_VIEW_TYPE:
                    senderInfoLayout = (LinearLayout) itemView.findViewById(R.id.contactNameOrPhoneNumberLayoutId);
                    senderName = (TextView) itemView.findViewById(R.id.displayName);
                    contentText = (TextView) itemView.findViewById(R.id.chatContent);
                    timeText = (TextView) itemView.findViewById(R.id.dateTimeChatScreen);
                    reactionLayout = (ReactionLayout) itemView.findViewById(R.id.reactionView);
                    separator = itemView.findViewById(R.id.seperator);
                    bubbleLayout = (LinearLayout) itemView.findViewById(R.id.chatLayout);
                    viaEmailText = (TextView) itemView.findViewById(R.id.via_email);
                    likeEmojiView = (ImageView) itemView.findViewById(R.id.likeEmoji);
                    profilePic = (ImageView) itemView.findViewById(R.id.profile_pic);
                    linkPreview = new com.synomex.widgets.PostOrNoteView(MessageAdapter2.this.context);
                    attachmentView = new com.synomex.widgets.AttachmentView(MessageAdapter2.this.context);
                    break;

                case IMAGE_SENDER_VIEW_TYPE:
                    timeText = (TextView) itemView.findViewById(R.id.dateTimeChatScreen);
                    deliveredStatus = (TextView) itemView.findViewById(R.id.deliveredStatus);
                    photoView = (ImageView) itemView.findViewById(R.id.photo_view);
                    progressBarView = itemView.findViewById(R.id.progress_bar_view);
                    // The wheel and cancel button sit inside the progress view, so they are looked
                    // up from it.
                    progressWheel = (ProgressWheel) progressBarView.findViewById(R.id.progressBar);
                    cancelButton = (ImageView) progressBarView.findViewById(R.id.cancelButton);
                    uploadDownloadButton = (ImageView) itemView.findViewById(R.id.uploadOrDownload_button);
                    photoLayout = (FrameLayout) itemView.findViewById(R.id.upload_photo_layout);
                    videoTimeText = (TextView) itemView.findViewById(R.id.videoIconAndTime);
                    fileNameText = (TextView) itemView.findViewById(R.id.file_name);
                    fileCaptionText = (TextView) itemView.findViewById(R.id.file_caption);
                    sectionDateText = (TextView) itemView.findViewById(R.id.txtSectionHeaderDate);
                    videoPlayButton = (ImageView) itemView.findViewById(R.id.video_play_button);
                    applyTypefaces(MessageAdapter2.this.context);
                    setClickListeners(itemView);
                    itemView.setTag(this);
                    return;

                case IMAGE_RECEIVER_VIEW_TYPE:
                    senderInfoLayout = (LinearLayout) itemView.findViewById(R.id.contactNameOrPhoneNumberLayoutId);
                    senderName = (TextView) itemView.findViewById(R.id.displayName);
                    userName = (TextView) itemView.findViewById(R.id.userName);
                    timeText = (TextView) itemView.findViewById(R.id.dateTimeChatScreen);
                    photoView = (ImageView) itemView.findViewById(R.id.photo_view);
                    downloadButton = (ImageView) itemView.findViewById(R.id.download_button);
                    progressBarView = itemView.findViewById(R.id.progress_bar_view);
                    progressWheel = (ProgressWheel) progressBarView.findViewById(R.id.progressBar);
                    cancelButton = (ImageView) progressBarView.findViewById(R.id.cancelButton);
                    photoLayout = (FrameLayout) itemView.findViewById(R.id.download_photo_layout);
                    videoTimeText = (TextView) itemView.findViewById(R.id.videoIconAndTime);
                    fileNameText = (TextView) itemView.findViewById(R.id.file_name);
                    fileCaptionText = (TextView) itemView.findViewById(R.id.file_caption);
                    sectionDateText = (TextView) itemView.findViewById(R.id.txtSectionHeaderDate);
                    videoPlayButton = (ImageView) itemView.findViewById(R.id.video_play_button);
                    applyTypefaces(MessageAdapter2.this.context);
                    setClickListeners(itemView);
                    itemView.setTag(this);
                    return;

                case STATIC_LOCATION_SENDER_VIEW_TYPE:
                case STATIC_LOCATION_RECEIVER_VIEW_TYPE:
                    timeText = (TextView) itemView.findViewById(R.id.dateTimeChatScreen);
                    deliveredStatus = (TextView) itemView.findViewById(R.id.deliveredStatus);
                    photoView = (ImageView) itemView.findViewById(R.id.photo_view);
                    sectionDateText = (TextView) itemView.findViewById(R.id.txtSectionHeaderDate);
                    setClickListeners(itemView);
                    itemView.setTag(this);
                    return;

                case SECTION_HEADER_VIEW_TYPE:
                case CONF_MESSAGE_VIEW_TYPE:
                    contentText = (TextView) itemView.findViewById(R.id.section_text);
                    itemView.setTag(this);
                    return;

                case FILE_SENDER_VIEW_TYPE:
                    timeText = (TextView) itemView.findViewById(R.id.dateTimeChatScreen);
                    deliveredStatus = (TextView) itemView.findViewById(R.id.deliveredStatus);
                    photoView = (ImageView) itemView.findViewById(R.id.photo_view);
                    progressBarView = itemView.findViewById(R.id.progress_bar_view);
                    progressWheel = (ProgressWheel) progressBarView.findViewById(R.id.progressBar);
                    cancelButton = (ImageView) progressBarView.findViewById(R.id.cancelButton);
                    uploadDownloadButton = (ImageView) itemView.findViewById(R.id.uploadOrDownload_button);
                    photoLayout = (FrameLayout) itemView.findViewById(R.id.upload_photo_layout);
                    videoTimeText = (TextView) itemView.findViewById(R.id.videoIconAndTime);
                    fileNameText = (TextView) itemView.findViewById(R.id.file_name);
                    sectionDateText = (TextView) itemView.findViewById(R.id.txtSectionHeaderDate);
                    pdfView = (ImageView) itemView.findViewById(R.id.pdfViewer);
                    applyTypefaces(MessageAdapter2.this.context);
                    setClickListeners(itemView);
                    itemView.setTag(this);
                    return;

                case FILE_RECEIVER_VIEW_TYPE:
                    senderInfoLayout = (LinearLayout) itemView.findViewById(R.id.contactNameOrPhoneNumberLayoutId);
                    senderName = (TextView) itemView.findViewById(R.id.displayName);
                    userName = (TextView) itemView.findViewById(R.id.userName);
                    timeText = (TextView) itemView.findViewById(R.id.dateTimeChatScreen);
                    photoView = (ImageView) itemView.findViewById(R.id.photo_view);
                    downloadButton = (ImageView) itemView.findViewById(R.id.download_button);
                    progressBarView = itemView.findViewById(R.id.progress_bar_view);
                    progressWheel = (ProgressWheel) progressBarView.findViewById(R.id.progressBar);
                    cancelButton = (ImageView) progressBarView.findViewById(R.id.cancelButton);
                    photoLayout = (FrameLayout) itemView.findViewById(R.id.download_photo_layout);
                    videoTimeText = (TextView) itemView.findViewById(R.id.videoIconAndTime);
                    fileNameText = (TextView) itemView.findViewById(R.id.file_name);
                    sectionDateText = (TextView) itemView.findViewById(R.id.txtSectionHeaderDate);
                    pdfView = (ImageView) itemView.findViewById(R.id.pdfViewer);
                    applyTypefaces(MessageAdapter2.this.context);
                    setClickListeners(itemView);
                    itemView.setTag(this);
                    return;

                case AUDIO_SENDER_VIEW_TYPE:
                    timeText = (TextView) itemView.findViewById(R.id.dateTimeChatScreen);
                    deliveredStatus = (TextView) itemView.findViewById(R.id.deliveredStatus);
                    photoView = (ImageView) itemView.findViewById(R.id.photo_view);
                    progressBarView = itemView.findViewById(R.id.progress_bar_view);
                    progressWheel = (ProgressWheel) progressBarView.findViewById(R.id.progressBar);
                    cancelButton = (ImageView) progressBarView.findViewById(R.id.cancelButton);
                    uploadDownloadButton = (ImageView) itemView.findViewById(R.id.uploadOrDownload_button);
                    photoLayout = (FrameLayout) itemView.findViewById(R.id.upload_photo_layout);
                    videoTimeText = (TextView) itemView.findViewById(R.id.videoIconAndTime);
                    fileNameText = (TextView) itemView.findViewById(R.id.file_name);
                    playPauseButton = (ImageButton) itemView.findViewById(R.id.playPauseButton);
                    audioSeekBar = (SeekBar) itemView.findViewById(R.id.seekBarPlayer);
                    // Starts as "play", the not-playing state that stopPreviousPlayback reads.
                    playPauseButton.setTag("play");
                    sectionDateText = (TextView) itemView.findViewById(R.id.txtSectionHeaderDate);
                    applyTypefaces(MessageAdapter2.this.context);
                    setClickListeners(itemView);
                    itemView.setTag(this);
                    return;

                case AUDIO_RECEIVER_VIEW_TYPE:
                    senderInfoLayout = (LinearLayout) itemView.findViewById(R.id.contactNameOrPhoneNumberLayoutId);
                    senderName = (TextView) itemView.findViewById(R.id.displayName);
                    userName = (TextView) itemView.findViewById(R.id.userName);
                    timeText = (TextView) itemView.findViewById(R.id.dateTimeChatScreen);
                    photoView = (ImageView) itemView.findViewById(R.id.photo_view);
                    downloadButton = (ImageView) itemView.findViewById(R.id.download_button);
                    progressBarView = itemView.findViewById(R.id.progress_bar_view);
                    progressWheel = (ProgressWheel) progressBarView.findViewById(R.id.progressBar);
                    cancelButton = (ImageView) progressBarView.findViewById(R.id.cancelButton);
                    photoLayout = (FrameLayout) itemView.findViewById(R.id.download_photo_layout);
                    videoTimeText = (TextView) itemView.findViewById(R.id.videoIconAndTime);
                    fileNameText = (TextView) itemView.findViewById(R.id.file_name);
                    applyTypefaces(MessageAdapter2.this.context);
                    playPauseButton = (ImageButton) itemView.findViewById(R.id.playPauseButton);
                    audioSeekBar = (SeekBar) itemView.findViewById(R.id.seekBarPlayer);
                    playPauseButton.setTag("play");
                    sectionDateText = (TextView) itemView.findViewById(R.id.txtSectionHeaderDate);
                    setClickListeners(itemView);
                    itemView.setTag(this);
                    return;

                default:
                    return;
            }

            // text, post and reply rows
            bubbleLayout.addView(linkPreview);
            // Added after linkPreview, so the attachment view sits below the preview in the
            // bubble.
            bubbleLayout.addView(attachmentView);
            noteUpdateByName = (TextView) itemView.findViewById(R.id.noteUpdateByName);
            sectionDateText = (TextView) itemView.findViewById(R.id.txtSectionHeaderDate);
            // Reply views are looked up for text and post rows as well; they are null there, and
            // only reply rows bind them.
            replyNameText = (TextView) itemView.findViewById(R.id.textview_name);
            replyContentText = (TextView) itemView.findViewById(R.id.textview_message_reply_content);
            replyImageView = (ImageView) itemView.findViewById(R.id.image_message_content);
            replyFileIcon = (ImageView) itemView.findViewById(R.id.fileTypeIcon);
            replyLeftLine = itemView.findViewById(R.id.left_line);
            replyLayout = itemView.findViewById(R.id.message_reply_layout);
            applyTypefaces(MessageAdapter2.this.context);
            setClickListeners(itemView);
            itemView.setTag(this);
        }

        /**
         * Hides the optional parts so that a recycled view does not show another message's
         * preview, attachment or separator before bindStatus decides again.
         */
        private void hideExtras() {
            if(attachmentView != null)
                attachmentView.setVisibility(View.GONE);
            if(linkPreview != null)
                linkPreview.setVisibility(View.GONE);
            if(separator != null)
                separator.setVisibility(View.GONE);
        }

        private void applyTypeface(Context context, TextView textView) {
            if (textView != null)
                textView.setTypeface(com.synomex.utils.FontUtils.getBoldTypeface(context));
        }

        /**
         * Row taps and long presses go to the holder. Taps on the text count as row taps only in
         * selection mode with no text selected. Long presses on the text start selection outside
         * selection mode, and return false inside it so the TextView's own handling applies. A tap
         * on the quoted block reports the row's message to the listener.
         */
        private void setClickListeners(final View target) {
            target.setOnClickListener(this);
            target.setOnLongClickListener(this);
            if (contentText != null) {
                contentText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MessageAdapter2.this.selectionMode) {
                            TextView textView = (TextView) v;
                            // A start or end of -1 means no text is selected, so the tap is for
                            // the row, not for editing a selection.
                            if (textView.getSelectionStart() == -1 || textView.getSelectionEnd() == -1)
                                target.performClick();
                        }
                    }
                });

                contentText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!MessageAdapter2.this.selectionMode && MessageAdapter2.this.selectionListener != null) {
                            TextView textView = (TextView) v;
                            if (textView.getSelectionStart() == -1 || textView.getSelectionEnd() == -1)
                                target.performLongClick();
                            return true;
                        } else return false;
                    }
                });
            }

            if(replyLayout != null) {
                replyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(selectionListener != null)
                            selectionListener.onReplyClicked((ChatMessage) getItem(getAdapterPosition()), getAdapterPosition());
                    }
                });

            }

        }

        /**
         * Flips the entry for the position, updating the selected state and the background of
         * chatRootLayout; returns the new state, or false when the row has no chatRootLayout.
         */
        private boolean toggleSelection(View view, int position) {
            view = view.findViewById(R.id.chatRootLayout);
            if (view != null) {
                if (selectedItems.get(position, false)) {
                    selectedItems.delete(position);
                    view.setSelected(false);
                    setSelectedBackground(view, false);
                    return false;
                } else {
                    selectedItems.put(position, true);
                    view.setSelected(true);
                    setSelectedBackground(view, true);
                    return true;
                }
            }
            return false;
        }

        /**
         * Bold font for the text views this row kind has; missing ones are skipped.
         */
        public void applyTypefaces(Context context) {
            applyTypeface(context, senderName);
            applyTypeface(context, userName);
            applyTypeface(context, fileNameText);
            applyTypeface(context, videoTimeText);
            applyTypeface(context, viaEmailText);
            applyTypeface(context, noteUpdateByName);
            applyTypeface(context, fileCaptionText);
        }

        /**
         * Posts, notes and type 11 hide reactions; other messages hand the reaction view the
         * message and separator.
         */
        public void bindReactions(ChatMessage message) {
            if (reactionLayout != null)
                switch (message.getMessageType()) {
                    case 8:
                    case 9:
                    case 11:
                        reactionLayout.setVisibility(View.GONE);
                        break;
                    default:
                        reactionLayout.bindMessage(message, separator);
                        break;
                }
        }

        /**
         * Hides the like emoji for every message; rows bound with it must have the view.
         */
        public void hideLikeEmoji(ChatMessage message) {
            likeEmojiView.setVisibility(View.GONE);
        }

        /**
         * Resets the optional parts first, then types 8 and 9 bind the link preview and type 11
         * the attachment view.
         */
        public void bindStatus(ChatMessage message) {

            hideExtras();

            switch (message.getMessageType()) {
                case 8:
                case 9:
                    bindLink(message);
                    break;
                case 11:
                    bindAttachment(message);
                    break;
            }
        }

        /**
         * Type 11 messages that pass isGeoLead show the attachment view under a separator,
         * and the rest hide both.
         */
        public void bindAttachment(ChatMessage message) {
            if(attachmentView != null) {
                if (message.isGeoLead()) {
                    contentText.setSingleLine(false);
                    separator.setVisibility(View.VISIBLE);
                    attachmentView.setVisibility(View.VISIBLE);
                    attachmentView.setMessage(message);
                } else {
                    separator.setVisibility(View.GONE);
                    attachmentView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Notes and posts shrink the text to two ellipsized lines with no scrolling or link
         * handling and show the preview below a separator; other messages hide both.
         */
        public void bindLink(ChatMessage message) {
            if(linkPreview != null) {
                if(message.isNote() || message.isPost()) {
                    contentText.setSingleLine(false);
                    contentText.setEllipsize(TextUtils.TruncateAt.END);
                    contentText.setMaxLines(2);
                    contentText.setLines(2);
                    contentText.setVerticalScrollBarEnabled(false);
                    contentText.setMovementMethod(null);
                    separator.setVisibility(View.VISIBLE);
                    linkPreview.setVisibility(View.VISIBLE);
                    linkPreview.setPostOrNoteMessage(message);
                } else {
                    separator.setVisibility(View.GONE);
                    linkPreview.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Acts only in selection mode with a listener and an action mode; the layout position is
         * reported both as position and as id.
         */
        @Override
        public void onClick(View v) {
            if (MessageAdapter2.this.selectionMode && selectionListener != null && actionMode != null) {
                boolean isSelected = toggleSelection(itemView, getLayoutPosition());
                selectionListener.onSelectionChanged(actionMode, getLayoutPosition(), getLayoutPosition(), isSelected);
            }
        }

        /**
         * Outside selection mode, starts an action mode with the listener as its callback, turns
         * selection mode on and selects the pressed row; returns true so no click follows.
         */
        @Override
        public boolean onLongClick(View v) {
            if (!selectionMode && selectionListener != null) {
                actionMode = v.startActionMode(selectionListener);
                selectionMode = true;

                if (selectionListener != null && actionMode != null) {
                    boolean isSelected = toggleSelection(itemView, getLayoutPosition());
                    selectionListener.onSelectionChanged(actionMode, getLayoutPosition(), getLayoutPosition(), isSelected);
                }

                return true;
            }

            return false;
        }
    }

    /**
     * Runs the query through Filter: performFiltering lowercases it into filterQuery and returns
     * the full list and its size, and publishResults puts that list back and refreshes all rows,
     * so matches are highlighted rather than rows removed.
     */
    private class MessageFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();
            // Filter calls performFiltering on a worker thread, so filterQuery is written off the
            // UI thread.
            filterQuery = charSequence.toString().toLowerCase();
            results.values = messages;
            results.count = messages.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The cast requires the list to be an ArrayList.
            messages = (ArrayList<ChatMessage>) filterResults.values;
            int count = filterResults.count;
            notifyDataSetChanged();
        }
    }

    /**
     * Extends ActionMode.Callback so it can be passed to startActionMode; onSelectionChanged gets
     * the layout position as both position and id, and onReplyClicked gets the message of the
     * tapped reply row.
     */
    public interface MessageSelectionListener extends ActionMode.Callback{
        void onSelectionChanged(ActionMode actionMode, int position, long id, boolean selected);
        void onReplyClicked(ChatMessage message, int position);
    }
}
