/*
 * Turns a list of chat messages into list rows for a chat screen, picking one of twelve row
 * layouts from the message type and from whether the current user sent it. getView inflates or
 * reuses a row, fills a ViewHolder, and hands media rows to helpers that show upload, download or
 * playback state and attach click, seek and transfer listeners. Taps go through bindAttachment,
 * bindIncomingAttachment, bindOutgoingMedia and bindMediaDownload, which end in openMessage, an
 * upload, a download or a cloud-drive web view. Adapter fields carry state between rows: the last
 * thumbnail loader, the row whose audio is playing, and the current search query. That query is
 * set by MessageFilter and read when text is bound.
 */
package com.synomex.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.synomex.App;
import com.synomex.UserCommunicationActivity;
import com.synomex.UserProfileActivity;
import com.synomex.WebActivity;
import com.synomex.fragments.ProfilePhotoFragment;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.model.MessageFile;
import com.synomex.model.RecentChat;
import com.synomex.model.UserContact;
import com.synomex.prefs.PreferenceStore;
import com.synomex.scroll.AudioProgressListener;
import com.synomex.scroll.UploadListener;
import com.synomex.service.AudioPlayer;
import com.synomex.service.ChatManager;
import com.synomex.image.MediaImageLoader;
import com.synomex.image.MediaUploadManager;
import com.synomex.image.MediaUploadManager2;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FileUtils;
import com.synomex.utils.FontUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThumbnailResolver;
import com.synomex.widgets.AttachmentView;
import com.synomex.widgets.PostOrNoteView;
import com.synomex.widgets.ReactionLayout;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter implements Filterable {
    /**
     * Created on first call to getFilter and reused after that.
     */
    Filter filter;
    private Context context;
    /**
     * Backing list for every position-based call. MessageFilter.publishResults replaces it.
     */
    private List<ChatMessage> messages;
    private LayoutInflater inflater;
    /**
     * Lower-cased search text stored by MessageFilter. When it is non-empty, bindMessageText
     * highlights matches instead of linkifying.
     */
    private String filterQuery;
    /**
     * Compared with a message's sender id by isFromCurrentUser. When it is empty or null, no row
     * counts as the current user's.
     */
    private String currentUserId;
    /**
     * Loader created by the most recent loadThumbnail call on any row. Download completion
     * callbacks reuse it to redraw a type 1 image once its file arrives.
     */
    private MediaImageLoader thumbnailTask;
    /**
     * Holder and message of the audio row last started with the play button. resetPreviousPlayer
     * reads them to stop that row when another row starts.
     */
    private ViewHolder playingHolder;
    private ChatMessage playingMessage;


    /**
     * Reads the image_size_250 dimension in pixels and converts it back with AppUtils.pixelsToDp.
     * The result is the size given to MediaImageLoader for image rows.
     */
    private int getImageSize() {
        return (int) AppUtils.pixelsToDp(context.getResources().getDimension(R.dimen.image_size_250), context);
    }

    /**
     * Uses the local path when there is one, so a downloaded or sent file is named from disk, and
     * falls back to the server file name. Returns null for a null attachment.
     */
    private String getAttachmentName(MessageFile attachment) {
        String attachmentName = null;
        if (attachment != null) {
            if (TextUtils.isEmpty(attachment.getPath())) {
                attachmentName = attachment.getFileName();
            } else {
                attachmentName = attachment.getPath();
            }
        }
        return attachmentName;
    }

    /**
     * Looks up serviceName in the provider JSON and builds a link from its viewLink. For
     * "googledrive", viewLink L and value V give L + "/" + V + "/view". For "onedrive" and
     * "dropbox", V is appended straight to L. Any other key returns viewLink unchanged. A missing
     * service object gives "", and a missing viewLink gives null.
     */
    private String buildViewLink(JSONObject json, String value, String serviceName) throws JSONException {
        String link = "";
        JSONObject serviceObject = (JSONObject) AppUtils.getJsonValue(json, serviceName);
        if (serviceObject != null) {
            link = (String) AppUtils.getJsonValue(serviceObject, "viewLink");
            if (link != null) {
                if (serviceName.equals("googledrive")) {
                    link = link + "/" + value + "/view";
                } else if (serviceName.equals("onedrive")) {
                    link = link + value;
                } else if (serviceName.equals("dropbox")) {
                    link = link + value;
                }
            }
        }
        return link;
    }

    /**
     * Entry point for callers outside the adapter. Passing true lets type 5 (audio) messages open
     * their file.
     */
    public static void openMessage(Context context, ChatMessage message) {
        openMessage(context, message, true);
    }

    /**
     * Sets profileThumbUrl to a display name before opening: the "you" label for the current user,
     * or the contact's name when targetType is 1. The receiver rows in getView then show that
     * text. Context must be an Activity for type 1.
     */
    public static void openMessage(Context context, ChatMessage message, boolean isPushMessage) {

        if (ChatUtils.isCurrentUser(message.senderId)) {
            message.profileThumbUrl = AppUtils.getString(R.string.label_you);
        } else if (message.getTargetType() == 1) {
            message.profileThumbUrl = UserContact.getName(context, message.senderId);
        }

        // Type 1 opens the profile photo screen. Types 2 and 7 open the local file. Type 5 opens
        // the local file only when isPushMessage is true. Every other type does nothing.
        switch (message.getMessageType()) {
            case 1: {
                // Works out which user the photo belongs to from sender, target and target type.
                // That id goes into the arguments for ProfilePhotoFragment.
                String friendUserId = RecentChat.resolveTargetId(message.senderId, message.targetId, message.targetType);
                Bundle extraBundle = ProfilePhotoFragment.createArguments(message.getAttachment().getPath(), friendUserId, message.profileThumbUrl, null, null, false, false, message.getAttachment().getMediaId());
                UserProfileActivity.open((Activity) context, extraBundle);
                return;
            }

            // Adapter taps pass false, so tapping a downloaded audio row opens nothing. Playback
            // for those rows goes through the play button.
            case 5:
                if (!isPushMessage) {
                    return;
                }
                // falls through to open the file

            case 2:
            case 7:

                // Checks that the file exists first, so a deleted local copy shows an alert
                // instead of handing a missing path to AppUtils.openFile.
                if (!FileUtils.exists(message.getAttachment().getPath())) {
                    AppUtils.showAlert(context, R.string.alert_media_file_does_not_exist);
                    return;
                }
                AppUtils.openFile(context, message.getAttachment().getPath());

                break;
        }
    }

    /**
     * Returns false when no current user id is set, so highlightRow then treats every message as
     * someone else's.
     */
    private boolean isFromCurrentUser(ChatMessage message) {

        if (TextUtils.isEmpty(currentUserId)) return false;

        return currentUserId.equals(message.getSenderId());
    }

    /**
     * Own messages get a fixed background color. Others get the theme's
     * activatedBackgroundIndicator drawable, so list selection state still shows on them. Does
     * nothing for a null view.
     */
    private void highlightRow(View view, ChatMessage message) {
        if (view != null) {

            if (isFromCurrentUser(message)) {
                view.findViewById(R.id.chatRootLayout).setBackgroundColor(0x10000000);
            } else {
                TypedValue value = new TypedValue();
                context.getTheme().resolveAttribute(android.R.attr.activatedBackgroundIndicator, value, true);
                view.findViewById(R.id.chatRootLayout).setBackgroundResource(value.resourceId);
            }
        }
    }

    /**
     * Despite its name, returns a short date string used as the day section title. It prefers the
     * server-received date and falls back to the sort date when the server date formats to empty.
     */
    public String getSenderName(ChatMessage chatMessage) {
        String dateFormat;
        dateFormat = ChatUtils.formatDateShort(chatMessage.getSortDate());
        String dateServer = ChatUtils.formatDateShort(chatMessage.getServerReceivedDate());

        return (TextUtils.isEmpty(dateServer)) ? dateFormat : dateServer;
    }

    /**
     * Quietly skips rows whose layout has no txtSectionHeaderDate view, or a null view. When
     * isUnreadSec is true it shows the title; otherwise it hides the header.
     */
    protected void setSectionHeader(View parentView, String sectionTitle, boolean isUnreadSec) {

        if (parentView == null) {
            return;
        }

        TextView txtSectionHeader = (TextView) parentView.findViewById(R.id.txtSectionHeaderDate);

        if (txtSectionHeader == null) {
            return;
        }

        if (isUnreadSec) {
            txtSectionHeader.setText(sectionTitle);
            txtSectionHeader.setVisibility(View.VISIBLE);
        } else {
            txtSectionHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a new loader on every bind and keeps it in thumbnailTask. A later bind of any row
     * replaces the stored loader.
     */
    private void loadThumbnail(ViewHolder holder, ChatMessage message, int size) {
        MediaImageLoader task = new MediaImageLoader(holder.photoView, size);
        this.thumbnailTask = task;
        task.displayMedia(holder.photoView, message, size);
    }

    /**
     * Only audio rows have a play button and seek bar, so both checks let the same call run on
     * image and file rows. Disabling also hides the play button, so it never shows before the
     * media is available.
     */
    private void setPlayControlsEnabled(ViewHolder holder, boolean enabled) {
        if (holder.playPauseButton != null) {
            holder.playPauseButton.setEnabled(enabled);
            holder.playPauseButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }

        if (holder.seekBar != null) {
            holder.seekBar.setEnabled(enabled);
        }
    }

    /**
     * Only image rows look up fileCaption. The caption is parsed as HTML; without one the view is
     * hidden so a recycled row drops an old caption. Exceptions are printed and the row keeps its
     * previous caption state.
     */
    private void bindFileCaption(ViewHolder holder, ChatMessage message) {
        try {

            MessageFile msgFile = message.getAttachment();

            if (msgFile != null && !AppUtils.isEmpty(msgFile.getCaption())) {
                holder.fileCaption.setVisibility(View.VISIBLE);
                holder.fileCaption.setText(AppUtils.fromHtml(msgFile.getCaption()));
            } else {
                holder.fileCaption.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Assumes the message has an attachment. The name comes from the local path, then the server
     * file name, then "". The size is the server content size when there is no local path,
     * otherwise the size of the local file; for example, an empty path with contentSize 2048 shows
     * formatFileSize(2048).
     */
    private void bindFileDetails(ViewHolder holder, ChatMessage message) {
        String fileName = FileUtils.getFileName(message.getAttachment().getPath());
        if (TextUtils.isEmpty(fileName)) {
            fileName = message.getAttachment().getFileName();
        }
        holder.fileName.setText(TextUtils.isEmpty(fileName) ? "" : fileName);

        long fileSize = TextUtils.isEmpty(message.getAttachment().getPath()) ? message.getAttachment().getContentSize() : FileUtils.getFileSize(message.getAttachment().getPath());

        // Types 1 and 7 replace the text the caller set with the size and clear any leftover video
        // icon. Type 2 keeps the caller's duration text and adds a video icon on the left. Other
        // types are left unchanged.
        switch (message.getMessageType()) {
            case 1:
            case 7:
                holder.videoIconAndTime.setVisibility(View.VISIBLE);
                holder.videoIconAndTime.setText(FileUtils.formatFileSize(fileSize));
                holder.videoIconAndTime.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;

            case 2:
                holder.videoIconAndTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_video, 0, 0, 0);
                break;

            default:
                break;
        }
    }

    /**
     * The starting 135 only matters when viaEmail is missing, and then the method returns with no
     * change. When the third argument is true the minimum is 135 dp with the via-email label and
     * 80 without; when false it is 126 or 60. The value goes through dpToPx. The label becomes
     * INVISIBLE rather than GONE, so it keeps its space.
     */
    private void setBubbleMinWidth(ViewHolder holder, boolean isVisible, boolean isReceiver) {
        int min_bubble_width = 135;
        if (holder.viaEmail == null) {
            return;
        }

        if (isReceiver) {
            min_bubble_width = isVisible ? 135 : 80;
        } else {
            min_bubble_width = isVisible ? 126 : 60;
        }

        holder.chatLayout.setMinimumWidth((int) AppUtils.dpToPx( (float) min_bubble_width,context));
        holder.viaEmail.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Compares calendar day and year in the device time zone. For position 0 the previous date is
     * 0, the epoch, so the first row shows a header for any ordinary date. Day 64 in two different
     * years matches on day of year, but the year check still returns true. Two messages on the
     * same calendar day return false.
     */
    public boolean isNewDay(int position) {
        long sortDate = ((ChatMessage) getItem(position)).getSortDate();

        int previousPosition = position - 1;
        long prevSortDate = previousPosition >= 0 ? ((ChatMessage) getItem(previousPosition)).getSortDate() : 0;

        Calendar calendarMessage = Calendar.getInstance();
        calendarMessage.setTimeInMillis(sortDate);

        Calendar calendarPrev = Calendar.getInstance();
        calendarPrev.setTimeInMillis(prevSortDate);


        if (calendarMessage.get(Calendar.DAY_OF_YEAR) == calendarPrev.get(Calendar.DAY_OF_YEAR)) {
            return calendarMessage.get(Calendar.YEAR) != calendarPrev.get(Calendar.YEAR);
        }

        return true;
    }

    /**
     * addedAction 2 formats the "added comment" string and 1 the "added like" string. Any other
     * value, including 0, falls to "created by". Each string is filled with the actor name.
     */
    private String getActivityText(ChatMessage message) {

        String actionText = "";

        Resources res = context.getResources();

        switch (message.getAddedAction()) {

            case 2:
                actionText = String.format(res.getString(R.string.post_added_comment_xx), message.getActorName());
                break;

            case 1:
                actionText = String.format(res.getString(R.string.post_added_like_xx), message.getActorName());
                break;
            default:
                actionText = String.format(res.getString(R.string.post_created_by_xx), message.getActorName());
        }

        return actionText;
    }

    /**
     * A type 9 message with an actor shows "created by" when updatedBy is empty and "last edit by"
     * otherwise. Type 8 always shows the activity line. A type 9 message without an actor name,
     * and any other type, hides the line.
     */
    private void bindNoteText(ViewHolder holder, ChatMessage message) {

        if ((message.getMessageType() == 9) && !TextUtils.isEmpty(message.getActorName())) {
            holder.noteUpdatedBy.setVisibility(View.VISIBLE);
            holder.noteUpdatedBy.setText(String.format(context.getResources().getString(AppUtils.isEmpty(message.getUpdatedBy()) ? R.string.note_create_by : R.string.note_last_edit_by), message.getActorName()));
        } else if (message.getMessageType() == 8) {
            holder.noteUpdatedBy.setVisibility(View.VISIBLE);
            holder.noteUpdatedBy.setText(getActivityText(message));
        } else {
            holder.noteUpdatedBy.setVisibility(View.GONE);
        }
    }

    /**
     * The content is parsed as HTML and flattened to plain text first, so getContent() must not be
     * null. The order of checks decides the display: action messages first, then notes and posts,
     * then search highlighting or linkified text.
     */
    private void bindMessageText(ViewHolder holder, ChatMessage message) {
        final String messageContent = AppUtils.fromHtml(message.getContent().getText()).toString();

        // Clears any LinkMovementMethod left by an action message shown earlier in this recycled
        // view. Only the branches that set it again keep links clickable.
        holder.chatContent.setMovementMethod(null);

        if (message.getActionTypeId() > 0) {
            holder.chatContent.setText(AppUtils.buildActionText(context, message));
            holder.chatContent.setMovementMethod(LinkMovementMethod.getInstance());
            return;
        }

        if (message.isNote() || message.isPost()) {
            // Notes and posts show at most 200 characters, passed through fromHtml again. Here the
            // method returns before linkifying or highlighting.
            holder.chatContent.setText(AppUtils.fromHtml(AppUtils.truncate(messageContent, 200)));
            return;
        }

        if (TextUtils.isEmpty(filterQuery)) {

            AppUtils.setLinkifiedText(context, holder.chatContent, messageContent);

        } else {
            AppUtils.highlightMatch(filterQuery, messageContent, holder.chatContent);
        }
    }

    /**
     * Tap handler for receiver media rows. A finished download opens the file through openMessage
     * with isPushMessage false. Anything else starts a download or opens the cloud drive. Any
     * exception, such as openMessage's cast to Activity, is printed and the tap does nothing.
     */
    protected void bindAttachment(ViewHolder holder, ChatMessage message) {
        try {
            if ((message.getAttachment() != null && message.getAttachment().getDownloadFinishDate() > 0)) {
                openMessage(context, message, false);
            } else {
                bindMediaDownload(holder, message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tap handler for sender media rows. Once uploaded, the local file opens, or is downloaded
     * again if it is gone. A message not yet uploaded goes to bindOutgoingMedia, which may start
     * the upload.
     */
    protected void bindIncomingAttachment(ViewHolder holder, ChatMessage message) {
        if (message.getAttachment().getUploadedDate() > 0) {
            if (!FileUtils.exists(message.getAttachment().getPath())) {
                bindMediaDownload(holder, message);
            } else {
                openMessage(context, message, false);
            }
        } else {
            bindOutgoingMedia(holder, message);
        }
    }

    /**
     * Stops with a toast when there is no network. A message that was never downloaded, or whose
     * local file still exists, uploads if not yet uploaded and downloads otherwise. A message
     * marked downloaded whose file has since been deleted shows an alert instead.
     */
    protected void bindOutgoingMedia(ViewHolder holder, ChatMessage message) {
        boolean networkAvaialble = AppUtils.isNetworkAvailable(App.getInstance().getApplicationContext());

        if (!networkAvaialble) {
            AppUtils.showToast(App.getInstance().getApplicationContext(), R.string.network_connection_not_available);
            return;
        }

        if (!(message.getAttachment().getDownloadFinishDate() > 0) || FileUtils.exists(message.getAttachment().getPath())) {
            if (message.getAttachment().getUploadedDate() > 0) {

                bindMediaDownload(holder, message);

            } else {
                startUpload(holder, message);
            }

        } else {
            AppUtils.showAlert(context, R.string.alert_media_file_does_not_exist);
        }
    }

    /**
     * Needs the network for both paths. When hasPendingFile finds a drive type name for the
     * message's bucket, the file opens in a web view instead of downloading.
     */
    protected void bindMediaDownload(ViewHolder holder, ChatMessage message) {

        boolean isNetworkAvaliale = AppUtils.isNetworkAvailable(App.getInstance().getApplicationContext());

        if (!isNetworkAvaliale) {
            AppUtils.showToast(App.getInstance().getApplicationContext(), R.string.network_connection_not_available);
            return;
        }

        if (!hasPendingFile(message)) {
            startDownload(holder, message);
        } else {
            openCloudFile(message);
        }
    }

    /**
     * Sets the upload state of a sender row. An uploaded message with no local file switches to
     * the download state and shows the server size. Otherwise the row shows completed, uploading
     * or failed. A message with no upload, no error and no running upload starts uploading as soon
     * as it is bound.
     */
    private void bindMediaState(ViewHolder holder, ChatMessage message) {

        boolean isUploadComplete = message.getAttachment().getUploadedDate() > 0;
        boolean isUploadError = message.getAttachment().getLastUploadError() > 0;

        MediaUploadManager2 uploadStatus = MediaUploadManager2.obtain(message);


        if (isUploadComplete && !FileUtils.exists(message.getAttachment().getPath())) {
            bindUploadButton(holder, message);
            holder.videoIconAndTime.setText(FileUtils.formatFileSize(message.getAttachment().getContentSize()));
        } else {
            holder.uploadOrDownloadButton.setImageResource(R.drawable.ic_media_upload);

            if (isUploadComplete) {

                holder.progressBarView.setVisibility(View.GONE);
                holder.uploadOrDownloadButton.setVisibility(View.GONE);
                setPlayControlsEnabled(holder, true);

            } else {
                if ((uploadStatus != null) && uploadStatus.isUploading()) {
                    holder.progressBarView.setVisibility(View.VISIBLE);
                    holder.uploadOrDownloadButton.setVisibility(View.GONE);

                } else {
                    // Inside this branch the upload is not complete, so only the error flag can be
                    // true. A failed upload shows the retry button rather than restarting on every
                    // bind.
                    if (isUploadError || isUploadComplete) {

                        holder.progressBarView.setVisibility(View.GONE);
                        holder.uploadOrDownloadButton.setVisibility(View.VISIBLE);

                    } else {
                        startUpload(holder, message);

                    }
                }
                // Playback stays disabled until the upload finishes.
                setPlayControlsEnabled(holder, false);
            }
        }

        if (uploadStatus != null) {
            // The listener keeps the holder and message from this bind. On completion it copies
            // the upload result, marks the local file as downloaded now, and stores a fresh
            // duration for audio or video. Then it shows the button only on error and enables
            // playback only on success.
            uploadStatus.setListener(new UploadListener() {
                @Override
                public void onProgress(int percent) {
                    holder.progressWheel.setProgress(percent);
                }

                @Override
                public void onComplete(ChatMessage chatmessage, ApiError apiError) {

                    if (message.getAttachment() != null) {
                        message.getAttachment().setLastUploadError(chatmessage.getAttachment().getLastUploadError());
                        message.getAttachment().setUploadedDate(chatmessage.getAttachment().getUploadedDate());
                        message.getAttachment().setDownloadFinishDate(ChatUtils.now());

                        Uri uri = Uri.fromFile(new File(message.getAttachment().getPath()));
                        String mimeType = FileUtils.getMimeType(uri);

                        if (FileUtils.isAudio(mimeType) || FileUtils.isVideo(mimeType)) {

                            long duration = ChatUtils.extractMediaDuration(context, uri, message.getMessageType());
                            message.getAttachment().setMediaDuration(duration);
                            holder.videoIconAndTime.setText(AppUtils.formatDuration(message.getAttachment().getMediaDuration()));
                        }
                    }

                    holder.progressBarView.setVisibility(View.GONE);
                    holder.uploadOrDownloadButton.setVisibility((apiError != null) ? View.VISIBLE : View.GONE);
                    setPlayControlsEnabled(holder, apiError == null);
                }

            });
        }
    }

    /**
     * Opens the message's file in a web view on its cloud drive. The embedded JSON maps service
     * keys to objects holding a viewLink. Bucket types 1, 2 and 3 pick a label and key; any other
     * value returns without opening anything. Context must be an Activity, and JSON or cast
     * failures are only printed.
     */
    private void openCloudFile(ChatMessage message) {
        String googleDriveFile = "{\"googledrive\":{\"_id\":\"5593e50dbf730202e5aaf4eb\",\"label\":\"Google Drive\",\"viewLink\":\"https://drive.google.com/file/d\",\"oauthUrl\":\"authGoogleDrive\"},\"onedrive\":{\"_id\":\"5593e83cbf730202e5aaf4fb\",\"label\":\"OneDrive\",\"viewLink\":\"https://onedrive.live.com/redir?resid=\",\"oauthUrl\":\"authOneDrive\"},\"dropbox\":{\"_id\":\"55a68a08a83f80f6b6d5c925\",\"label\":\"Dropbox\",\"viewLink\":\"https://www.dropbox.com/home/\",\"oauthUrl\":\"authDropbox\"},\"nomadesk\":{\"_id\":\"56bd918cefd226110debf17f\",\"label\":\"Nomadesk\",\"viewLink\":\"https://mynomadesk.com\",\"validateApi\":\"validateNomadeskApiKey\"}}";

        String titleLabel = null;
        String webLink = null;

        try {
            JSONObject providerJson = new JSONObject(googleDriveFile);

            if (providerJson != null) {

                switch (message.getFileBucketType()) {

                    case 1:
                        titleLabel = "Google Drive";
                        webLink = buildViewLink(providerJson, message.getAttachment().getMediaId(), "googledrive");
                        break;

                    case 2:
                        titleLabel = "OneDrive";
                        webLink = buildViewLink(providerJson, message.getAttachment().getMediaId(), "onedrive");
                        break;

                    case 3:
                        titleLabel = "Dropbox";
                        webLink = buildViewLink(providerJson, message.getAttachment().getMediaId(), "dropbox");
                        break;

                    default:
                        return;
                }

                WebActivity.start(webLink, titleLabel, (Activity) context);
            }
        } catch (JSONException jx) {
            jx.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Download-state counterpart of bindMediaState for sender rows whose uploaded file is no
     * longer on disk. It uses uploadOrDownloadButton with the download icon. Downloaded or
     * drive-held files hide the controls and enable playback. A running download shows progress;
     * otherwise the download button shows.
     */
    private void bindUploadButton(ViewHolder holder, ChatMessage message) {

        boolean isComplete = (message.getAttachment().getDownloadFinishDate() > 0);
        boolean isError = (message.getAttachment().getDownloadAbortAttempt() > 0);

        final MediaUploadManager downloadManager = MediaUploadManager.getOrCreate(message);

        holder.uploadOrDownloadButton.setImageResource(R.drawable.ic_media_download);

        if (isComplete || hasPendingFile(message)) {
            holder.progressBarView.setVisibility(View.GONE);
            holder.uploadOrDownloadButton.setVisibility(View.GONE);

            setPlayControlsEnabled(holder, true);

        } else if (downloadManager != null && downloadManager.isUploading()) {
            holder.progressBarView.setVisibility(View.VISIBLE);
            holder.uploadOrDownloadButton.setVisibility(View.GONE);

            setPlayControlsEnabled(holder, false);

        } else {

            holder.progressBarView.setVisibility(View.GONE);
            holder.uploadOrDownloadButton.setVisibility(View.VISIBLE);

            setPlayControlsEnabled(holder, false);
        }

        if (downloadManager != null) {
            // On success the callback copies the path, abort count, finish date and last error
            // from the callback's message, then refreshes the audio or video duration. On failure
            // it stores the callback's abort count plus one; for example, 2 becomes 3. It then
            // updates the controls and, for type 1, redraws the image with the shared
            // thumbnailTask.
            downloadManager.setListener(new UploadListener() {

                @Override
                public void onProgress(int percent) {
                    LogUtils.debug("DownloadTask:: Progress : " + percent);
                    holder.progressWheel.setProgress(percent);
                }

                @Override
                public void onComplete(ChatMessage chatMessage, ApiError error) {

                    try {
                        if (error == null) {
                            message.getAttachment().setPath(chatMessage.getAttachment().getPath());
                            message.getAttachment().setDownloadAbortAttempt(chatMessage.getAttachment().getDownloadAbortAttempt());
                            message.getAttachment().setDownloadFinishDate(chatMessage.getAttachment().getDownloadFinishDate());
                            message.getAttachment().setLastDownloadError(chatMessage.getAttachment().getLastDownloadError());

                            Uri uri = Uri.fromFile(new File(message.getAttachment().getPath()));
                            String mimeType = FileUtils.getMimeType(uri);

                            if (FileUtils.isAudio(mimeType) || FileUtils.isVideo(mimeType)) {

                                long duration = ChatUtils.extractMediaDuration(context, uri, message.getMessageType());
                                message.getAttachment().setMediaDuration(duration);
                                holder.videoIconAndTime.setText(AppUtils.formatDuration(message.getAttachment().getMediaDuration()));
                            }
                        } else {
                            message.getAttachment().setDownloadAbortAttempt(chatMessage.getAttachment().getDownloadAbortAttempt() + 1);
                            message.getAttachment().setLastDownloadError(chatMessage.getAttachment().getLastDownloadError());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    holder.progressBarView.setVisibility(View.GONE);
                    holder.uploadOrDownloadButton.setVisibility((error != null) ? View.VISIBLE : View.GONE);
                    setPlayControlsEnabled(holder, error == null);

                    if (thumbnailTask != null && context != null && message != null && message.getMessageType() == 1) {
                        thumbnailTask.displayMedia(holder.photoView, message, getImageSize());
                    }
                }
            });
        }
    }

    /**
     * Same state logic and completion listener as bindUploadButton, but for receiver rows, which
     * show downloadButton instead of uploadOrDownloadButton and keep their own icon.
     */
    private void bindDownloadState(ViewHolder holder, ChatMessage message) {
        boolean isComplete = (message.getAttachment().getDownloadFinishDate() > 0);
        boolean isError = (message.getAttachment().getDownloadAbortAttempt() > 0);

        final MediaUploadManager downloadManager = MediaUploadManager.getOrCreate(message);

        if (isComplete || hasPendingFile(message)) {
            holder.progressBarView.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);

            setPlayControlsEnabled(holder, true);

        } else if (downloadManager != null && downloadManager.isUploading()) {
            holder.progressBarView.setVisibility(View.VISIBLE);
            holder.downloadButton.setVisibility(View.GONE);

            setPlayControlsEnabled(holder, false);

        } else {
            holder.progressBarView.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.VISIBLE);

            setPlayControlsEnabled(holder, false);
        }

        if (downloadManager != null) {
            downloadManager.setListener(new UploadListener() {

                @Override
                public void onProgress(int percent) {
                    LogUtils.debug("DownloadTask:: Progress : " + percent);
                    holder.progressWheel.setProgress(percent);
                }

                @Override
                public void onComplete(ChatMessage chatMessage, ApiError error) {

                    try {
                        if (error == null) {
                            message.getAttachment().setPath(chatMessage.getAttachment().getPath());
                            message.getAttachment().setDownloadAbortAttempt(chatMessage.getAttachment().getDownloadAbortAttempt());
                            message.getAttachment().setDownloadFinishDate(chatMessage.getAttachment().getDownloadFinishDate());
                            message.getAttachment().setLastDownloadError(chatMessage.getAttachment().getLastDownloadError());

                            Uri uri = Uri.fromFile(new File(message.getAttachment().getPath()));
                            String mimeType = FileUtils.getMimeType(uri);

                            if (FileUtils.isAudio(mimeType) || FileUtils.isVideo(mimeType)) {

                                long duration = ChatUtils.extractMediaDuration(context, uri, message.getMessageType());
                                message.getAttachment().setMediaDuration(duration);
                                holder.videoIconAndTime.setText(AppUtils.formatDuration(message.getAttachment().getMediaDuration()));
                            }
                        } else {
                            message.getAttachment().setDownloadAbortAttempt(chatMessage.getAttachment().getDownloadAbortAttempt() + 1);
                            message.getAttachment().setLastDownloadError(chatMessage.getAttachment().getLastDownloadError());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    holder.progressBarView.setVisibility(View.GONE);
                    holder.downloadButton.setVisibility((error != null) ? View.VISIBLE : View.GONE);
                    setPlayControlsEnabled(holder, error == null);

                    if (thumbnailTask != null && context != null && message != null && message.getMessageType() == 1) {
                        thumbnailTask.displayMedia(holder.photoView, message, getImageSize());
                    }
                }
            });
        }
    }

    /**
     * Starts playback despite its name and switches the button to the pause icon. The "pause" tag
     * records that the row is playing, and resetPreviousPlayer reads it.
     */
    private void pauseAudioRow(AudioPlayer player, ViewHolder holder) {
        player.play();
        holder.playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
        holder.playPauseButton.setTag("pause");
    }

    /**
     * Pauses playback and shows the play icon. The "play" tag marks the row as not playing.
     */
    private void playAudioRow(AudioPlayer player, ViewHolder holder) {
        player.pause();
        holder.playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        holder.playPauseButton.setTag("play");
    }

    /**
     * Runs when a row's play button is pressed. If a different message (compared by id, with both
     * ids null counting as equal) was the playing row, its icon resets. If its tag says it was
     * playing, its seek bar, time text, player position and stored position go back to the start.
     * Its player is always paused.
     */
    private void resetPreviousPlayer(ChatMessage message) {
        if (playingHolder != null && (message.getMessageId() == null ? playingMessage.getMessageId() != null : !message.getMessageId().equals(playingMessage.getMessageId()))) {

            playingHolder.playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);

            if (playingHolder.playPauseButton.getTag().toString().equalsIgnoreCase("pause")) {

                playingHolder.seekBar.setProgress(0);

                long duration = ChatUtils.getMediaDuration(App.getInstance()
                        .getApplicationContext(), Uri.fromFile(new File(playingMessage.getAttachment().getPath())), playingMessage.getMessageType());

                playingHolder.videoIconAndTime.setText(AppUtils.formatDuration(duration));

                AudioPlayer.obtain(playingMessage).seekTo(0);
                playingMessage.setRetryCount(0);

            }
            AudioPlayer.obtain(playingMessage).pause();
        }
    }

    /**
     * Turns off the activity's pager swipe while the seek bar is dragged, so a horizontal drag
     * moves the seek bar instead of the page. Does nothing outside UserCommunicationActivity.
     */
    private void setSwipeEnabled(boolean isSwipeEnabled) {
        try {
            if (context instanceof UserCommunicationActivity) {
                ((UserCommunicationActivity) context).getPager().setEnabledSwipe(isSwipeEnabled);
            }
        } catch (Exception mpx) {
            mpx.printStackTrace();
        }
    }

    /**
     * Attaches a playback listener to this message's AudioPlayer. The current position is stored
     * in retryCount, and updateAudioProgress and the audio cases in getView read it back, so a
     * rebound row shows where playback stands. On completion the seek bar, icon, time text and
     * stored position reset to the start.
     */
    private void trackDownloadProgress(ViewHolder holder, ChatMessage message) {

        try {
            AudioPlayer player = AudioPlayer.obtain(message);

            if (player != null) {

                player.setListener(new AudioProgressListener() {

                    @Override
                    public void onProgress(int currentPosition) {
                        holder.seekBar.setProgress(currentPosition);

                        holder.videoIconAndTime.setText(AppUtils.formatDuration(currentPosition));

                        message.setRetryCount(currentPosition);

                    }

                    @Override
                    public void onCompleted(ChatMessage message) {

                        holder.seekBar.setProgress(0);
                        holder.playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);

                        long duration = ChatUtils.extractMediaDuration(context, Uri.fromFile(new File(message.getAttachment().getPath())), message.getMessageType());

                        holder.videoIconAndTime.setText(AppUtils.formatDuration(duration));
                        message.setRetryCount(0);
                    }

                    @Override
                    public void onStart(int currentPosition, int totalDuration) {
                        // Sets the seek bar range from the player's total duration once playback
                        // starts, replacing the estimate from updateAudioProgress.
                        holder.seekBar.setMax(totalDuration);
                        message.setRetryCount(currentPosition);
                    }
                });

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Before any playback the maximum is the stored media duration, or 100 when that is 0 or less.
     * Progress comes from the stored position in retryCount.
     */
    private void updateAudioProgress(ViewHolder holder, ChatMessage message) {
        if (holder.seekBar != null) {

            holder.seekBar.setMax((message.getAttachment().getMediaDuration() > 0) ? (int) message.getAttachment().getMediaDuration() : 100);
            holder.seekBar.setProgress(message.getRetryCount() == 0 ? 0 : message.getRetryCount());
        }
    }

    /**
     * Attaches the progress listener, then resets any other playing row, then toggles this one.
     * resetPreviousPlayer has to run before playingHolder and playingMessage point at this row,
     * because it compares against the previous row. Only starting playback records the row as the
     * playing one.
     */
    private void setPlayClickListener(final ViewHolder holder, final ChatMessage message) {
        holder.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                trackDownloadProgress(holder, message);
                resetPreviousPlayer(message);

                AudioPlayer player = AudioPlayer.obtain(message);

                if (player.isPlaying()) {
                    playAudioRow(player, holder);
                } else {
                    pauseAudioRow(player, holder);
                    playingHolder = holder;
                    playingMessage = message;
                }
            }
        });
    }

    /**
     * While the user drags, playback is paused. The seek bar's tagged flag, kept separate from the
     * button's tag, records whether to resume. On release the player seeks to the new position,
     * the position is stored in retryCount, and playback resumes only if it was running when the
     * drag started.
     */
    private void setSeekListener(final ViewHolder holder, final ChatMessage message) {
        if (holder.seekBar != null) {
            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                    try {
                        setSwipeEnabled(false);
                        seekBar.setTag(R.id.action_tag_play_pause, "pause");

                        AudioPlayer player = AudioPlayer.obtain(message);

                        if (player.isPlaying()) {
                            playAudioRow(player, holder);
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
                        int currentPostion = seekBar.getProgress();
                        AudioPlayer.obtain(message).seekTo(currentPostion);
                        message.setRetryCount(currentPostion);

                        if (seekBar.getTag(R.id.action_tag_play_pause).toString().equalsIgnoreCase("play")) {
                            pauseAudioRow(AudioPlayer.obtain(message), holder);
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
     * Starts only when an upload manager exists and is not already uploading, so repeated binds of
     * the same row do not start a second upload. Shows the progress view from 0 and hides the
     * button before starting or queueing.
     */
    private void startUpload(ViewHolder holder, ChatMessage chatMessage) {
        try {
            final MediaUploadManager2 uploadManager = MediaUploadManager2.obtain(chatMessage);

            if (uploadManager != null && !uploadManager.isUploading()) {

                holder.progressWheel.setProgress(0);
                holder.progressBarView.setVisibility(View.VISIBLE);
                holder.uploadOrDownloadButton.setVisibility(View.GONE);
                uploadManager.startOrQueue();
            }
        } catch (Exception ex) {
            LogUtils.logThrowable("MessageAdapter", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Guarded the same way as startUpload. Receiver rows have downloadButton. Sender rows have
     * only uploadOrDownloadButton, so their wheel is also set spinning. Failures are logged and
     * the row stays as it was.
     */
    private void startDownload(ViewHolder holder, ChatMessage chatMessage) {

        try {
            final MediaUploadManager downloadManager = MediaUploadManager.getOrCreate(chatMessage);

            if (downloadManager != null && !downloadManager.isUploading()) {

                holder.progressWheel.setProgress(0);
                holder.progressBarView.setVisibility(View.VISIBLE);

                if (holder.downloadButton != null) {
                    holder.downloadButton.setVisibility(View.GONE);
                } else if (holder.uploadOrDownloadButton != null) {
                    holder.progressWheel.spin();
                    holder.uploadOrDownloadButton.setVisibility(View.GONE);
                }
                downloadManager.startUpload();
            }
        } catch (Exception ex) {
            LogUtils.logThrowable("MessageAdapter", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Cancels only a download that is still running. It then hides progress and shows whichever
     * download or upload button this row's layout has.
     */
    private void setCancelClickListener(final ViewHolder holder, final ChatMessage chatMessage) {

        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final MediaUploadManager downloadManager = MediaUploadManager.getOrCreate(chatMessage);

                if (downloadManager != null && downloadManager.isUploading()) {
                    downloadManager.cancel();
                    holder.progressWheel.setProgress(0);
                    holder.progressBarView.setVisibility(View.GONE);

                    if (holder.downloadButton != null) {
                        holder.downloadButton.setVisibility(View.VISIBLE);
                    }

                    if (holder.uploadOrDownloadButton != null) {
                        holder.uploadOrDownloadButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * True when ChatManager gives a non-empty drive type name for the message's bucket type. Such
     * files are opened on the drive in a web view rather than downloaded.
     */
    private boolean hasPendingFile(ChatMessage message) {
        return !TextUtils.isEmpty(ChatManager.getInstance(context).driveTypeName(message.getFileBucketType()));
    }

    /**
     * Sets up the cancel button of a sender row. After upload it cancels a download, as receiver
     * rows do. Before upload it cancels a running upload and records error code 2003 with a new
     * attempt time. The stored error makes bindMediaState show the retry button on later binds
     * instead of uploading again.
     */
    private void setRetryClickListener(final ViewHolder holder, final ChatMessage chatMessage) {

        if (chatMessage.getAttachment().getUploadedDate() > 0) {
            setCancelClickListener(holder, chatMessage);
        } else {

            holder.cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final MediaUploadManager2 uploadManager = MediaUploadManager2.obtain(chatMessage);

                    if (uploadManager != null && uploadManager.isUploading()) {

                        uploadManager.cancelUpload();
                        holder.progressWheel.setProgress(0);
                        holder.progressBarView.setVisibility(View.GONE);
                        holder.uploadOrDownloadButton.setVisibility(View.VISIBLE);

                        if (chatMessage.getAttachment() != null) {
                            chatMessage.getAttachment().setLastUploadError(2003);
                            chatMessage.getAttachment().updateLastUploadAttempt(App.getInstance().getApplicationContext());
                        }
                    }
                }
            });
        }
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Matches the twelve values 0 to 11 that getItemViewType can return.
     */
    @Override
    public int getViewTypeCount() {
        return 12;
    }

    /**
     * Own messages get the even codes for text (0), image or video (2), map (4), file (7) and
     * audio (9). Others' messages get 1, 3, 5, 8 and 10. Section rows (type 6) get 6 for both. A
     * message type with no mapping gives 11 when isNew is set and -1 otherwise; for -1, getView's
     * switch matches no case.
     */
    @Override
    public int getItemViewType(int position) {

        ChatMessage message = (ChatMessage) getItem(position);

        // Built on each call to read the stored user id. This comparison, not currentUserId,
        // decides whether a row uses the sender or receiver layouts.
        PreferenceStore prefs = new PreferenceStore(context);

        int messageType = message.getMessageType();

        boolean isMemberMessages = !TextUtils.equals(message.getSenderId(), prefs.getUserId());

        if (isMemberMessages) {

            switch (messageType) {
                case 0:
                case 8:
                case 9:
                case 11:
                    return 1;

                case 1:
                case 2:
                    return 3;

                case 3:
                    return 5;

                case 5:
                    return 10;

                case 6:
                    return 6;

                case 7:
                    return 8;
                default:
                    break;
            }
        } else {

            switch (messageType) {

                case 0:
                case 8:
                case 9:
                case 11:
                    return 0;

                case 1:
                case 2:
                    return 2;

                case 3:
                    return 4;

                case 5:
                    return 9;

                case 6:
                    return 6;

                case 7:
                    return 7;

                default:
                    break;
            }
        }

        if (message.isNew) {
            return 11;
        }

        return -1;
    }

    @Override
    public Filter getFilter() {

        // One instance per adapter, so every search updates the same filterQuery.
        if (filter == null)
            filter = new MessageFilter();

        return filter;
    }

    @Override
    public int getCount() {

        // A null list counts as empty, so the list shows nothing instead of throwing before the
        // messages are set.
        if (messages == null)
            return 0;

        return messages.size();
    }

    /**
     * Works out the shared values first: the sort-date time for own rows, the server-received time
     * (or the sort time when that is empty) for others' rows, the day title and the image size. It
     * then binds the row type and adds the day header. Each case either inflates a layout and
     * fills a new holder, or reuses the holder stored in the recycled view's tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        ViewHolder holder = null;

        ChatMessage chatMessage = messages.get(position);

        final String timeText = ChatUtils.formatTime(chatMessage.getSortDate());
        final String dateText = ChatUtils.formatTime(chatMessage.getServerReceivedDate());
        final String serverReceivedText = (dateText == null || dateText.isEmpty()) ? timeText : dateText;
        final String senderName = getSenderName(chatMessage);
        final int width = getImageSize();

        switch (getItemViewType(position)) {
            case 0:

                if (view == null) {

                    view = inflater.inflate(R.layout.chat_message_row_sender, null, true);
                    holder = new ViewHolder();

                    // With chat layout id 2, own text rows use the receiver layout with a blue
                    // bubble. bubbleLayout is filled only in that case.
                    if (AuthenticatedUser.getInstance().getChatLayoutId() == 2) {
                        view = inflater.inflate(R.layout.chat_message_row_receiver, null, true);
                        holder.bubbleLayout = (RelativeLayout) view.findViewById(R.id.chatRowItemLayout);
                        holder.bubbleLayout.setBackgroundResource(R.drawable.bubble_blue);
                    }
                    holder.chatContent = (TextView) view.findViewById(R.id.chatContent);
                    holder.dateTime = (TextView) view.findViewById(R.id.dateTimeChatScreen);
                    holder.reactionLayout = (ReactionLayout) view.findViewById(R.id.reactionView);
                    holder.likeEmoji = (ImageView) view.findViewById(R.id.likeEmoji);
                    holder.separator = view.findViewById(R.id.seperator);
                    holder.resendButton = (ImageButton) view.findViewById(R.id.resend_button);
                    holder.chatLayout = (LinearLayout) view.findViewById(R.id.chatLayout);
                    holder.viaEmail = (TextView) view.findViewById(R.id.via_email);
                    // The post or note preview and the attachment preview are created in code and
                    // added to the bubble once per inflated view. bindMessageType shows or hides
                    // them on each bind.
                    holder.linkPreview = new PostOrNoteView(context);
                    holder.attachmentPreview = new AttachmentView(context);

                    holder.chatLayout.addView(holder.linkPreview);
                    holder.chatLayout.addView(holder.attachmentPreview);

                    holder.noteUpdatedBy = (TextView) view.findViewById(R.id.noteUpdateByName);
                    holder.applyFonts(context);
                    view.setTag(holder);

                } else {
                    holder = (ViewHolder) view.getTag();
                }
                // Binding order matters: the text is bound, then line limits are reset to
                // unlimited, then bindMessageType runs. A recycled row that was clamped to two
                // lines as a note can show full text again, and a note or post row still ends up
                // with two lines.
                setBubbleMinWidth(holder, chatMessage.isMail(), true);

                bindMessageText(holder, chatMessage);
                bindNoteText(holder, chatMessage);

                holder.dateTime.setText(timeText);

                // Own messages show a delivery tick icon, picked by ChatUtils, to the left of the
                // time.
                final Drawable tickDrawable = context.getResources().getDrawable(ChatUtils.getTickIconFor(chatMessage));
                holder.dateTime.setCompoundDrawablesWithIntrinsicBounds(tickDrawable, null, null, null);
                holder.chatContent.setMaxLines(Integer.MAX_VALUE);
                holder.chatContent.setMinLines(0);
                holder.chatContent.setEllipsize(null);

                holder.bindMessageType(chatMessage);
                holder.bindReactions(chatMessage);
                holder.hideLikeEmoji(chatMessage);
                highlightRow(view, chatMessage);
                break;

            case 1:
                if (view == null) {

                    view = inflater.inflate(R.layout.chat_message_row_receiver, null, true);
                    holder = new ViewHolder();

                    holder.displayName = (TextView) view.findViewById(R.id.displayName);
                    holder.chatContent = (TextView) view.findViewById(R.id.chatContent);
                    holder.dateTime = (TextView) view.findViewById(R.id.dateTimeChatScreen);
                    holder.reactionLayout = (ReactionLayout) view.findViewById(R.id.reactionView);
                    holder.separator = view.findViewById(R.id.seperator);
                    holder.chatLayout = (LinearLayout) view.findViewById(R.id.chatLayout);
                    holder.viaEmail = (TextView) view.findViewById(R.id.via_email);
                    holder.likeEmoji = (ImageView) view.findViewById(R.id.likeEmoji);
                    holder.linkPreview = new PostOrNoteView(context);
                    holder.attachmentPreview = new AttachmentView(context);

                    holder.chatLayout.addView(holder.linkPreview);
                    holder.chatLayout.addView(holder.attachmentPreview);

                    holder.noteUpdatedBy = (TextView) view.findViewById(R.id.noteUpdateByName);
                    holder.applyFonts(context);
                    view.setTag(holder);

                } else {
                    holder = (ViewHolder) view.getTag();
                }
                setBubbleMinWidth(holder, chatMessage.isMail(), false);

                bindMessageText(holder, chatMessage);
                bindNoteText(holder, chatMessage);

                holder.dateTime.setText(serverReceivedText);
                // profileThumbUrl is used as a display name, and openMessage fills it with one.
                // The sender name is the fallback, then an empty string. The name is hidden when
                // targetType is 1.
                holder.displayName.setText(TextUtils.isEmpty(chatMessage.profileThumbUrl) ? (TextUtils.isEmpty(chatMessage.senderName) ? "" : chatMessage.senderName) : chatMessage.profileThumbUrl);
                holder.displayName.setVisibility((chatMessage.targetType == 1) ? View.GONE : View.VISIBLE);
                holder.chatContent.setMaxLines(Integer.MAX_VALUE);
                holder.chatContent.setMinLines(0);
                holder.chatContent.setEllipsize(null);
                holder.bindMessageType(chatMessage);
                holder.bindReactions(chatMessage);
                holder.hideLikeEmoji(chatMessage);
                highlightRow(view, chatMessage);

                break;
            case 2:
                if (view == null) {

                    view = inflater.inflate(R.layout.chat_image_row_sender, null, true);
                    holder = new ViewHolder();

                    // Same layout swap as text rows: with chat layout id 2, the sender image
                    // layout is replaced before any view lookups, so every holder view comes from
                    // the layout actually returned.
                    if (AuthenticatedUser.getInstance().getChatLayoutId() == 2) {
                        view = inflater.inflate(R.layout.chat_image_row_sender_lft, null, true);
                    }
                    holder.dateTime = (TextView) view.findViewById(R.id.dateTimeChatScreen);
                    holder.deliveredStatus = (TextView) view.findViewById(R.id.deliveredStatus);
                    holder.photoView = (ImageView) view.findViewById(R.id.photo_view);
                    holder.progressBarView = view.findViewById(R.id.progress_bar_view);
                    holder.progressWheel = (ProgressWheel) holder.progressBarView.findViewById(R.id.progressBar);
                    holder.cancelButton = (ImageView) holder.progressBarView.findViewById(R.id.cancelButton);
                    holder.uploadOrDownloadButton = (ImageView) view.findViewById(R.id.uploadOrDownload_button);
                    holder.mediaLayout = (FrameLayout) view.findViewById(R.id.upload_photo_layout);
                    holder.videoIconAndTime = (TextView) view.findViewById(R.id.videoIconAndTime);
                    holder.fileName = (TextView) view.findViewById(R.id.file_name);
                    holder.fileCaption = (TextView) view.findViewById(R.id.file_caption);

                    holder.applyFonts(context);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }


                holder.dateTime.setText(timeText);

                final Drawable imgTickDrawable = this.context.getResources().getDrawable(ChatUtils.getTickIconFor(chatMessage));
                holder.deliveredStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, imgTickDrawable, null);
                holder.deliveredStatus.setVisibility(View.VISIBLE);
                // The duration text shows only for videos (type 2). bindFileDetails then runs
                // after it and, for an image (type 1), makes the same view visible with the file
                // size. bindMediaState may replace that with the server size when the local file
                // is missing.
                holder.videoIconAndTime.setVisibility((chatMessage.getMessageType() == 2) ? View.VISIBLE : View.GONE);
                holder.videoIconAndTime.setText(AppUtils.formatDuration(chatMessage.getAttachment().getMediaDuration()));

                bindFileDetails(holder, chatMessage);
                bindFileCaption(holder, chatMessage);
                bindMediaState(holder, chatMessage);

                final ViewHolder imageSenderHolder = holder;
                // Listeners are set again on every bind, so each one keeps the message this view
                // now shows rather than the one it was first inflated for.
                holder.uploadOrDownloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bindOutgoingMedia(imageSenderHolder, chatMessage);
                    }
                });

                holder.mediaLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bindIncomingAttachment(imageSenderHolder, chatMessage);
                    }
                });
                // The cancel button's action depends on whether the message has been uploaded yet.
                setRetryClickListener(holder, chatMessage);
                loadThumbnail(holder, chatMessage, width);
                break;

            case 3:

                if (view == null) {

                    view = inflater.inflate(R.layout.chat_image_row_receiver, null, true);
                    holder = new ViewHolder();

                    holder.displayName = (TextView) view.findViewById(R.id.displayName);
                    holder.userName = (TextView) view.findViewById(R.id.userName);
                    holder.dateTime = (TextView) view.findViewById(R.id.dateTimeChatScreen);
                    holder.photoView = (ImageView) view.findViewById(R.id.photo_view);
                    holder.downloadButton = (ImageView) view.findViewById(R.id.download_button);
                    holder.progressBarView = view.findViewById(R.id.progress_bar_view);
                    holder.progressWheel = (ProgressWheel) holder.progressBarView.findViewById(R.id.progressBar);
                    holder.cancelButton = (ImageView) holder.progressBarView.findViewById(R.id.cancelButton);
                    holder.mediaLayout = (FrameLayout) view.findViewById(R.id.download_photo_layout);
                    holder.videoIconAndTime = (TextView) view.findViewById(R.id.videoIconAndTime);
                    holder.fileName = (TextView) view.findViewById(R.id.file_name);
                    holder.fileCaption = (TextView) view.findViewById(R.id.file_caption);

                    holder.applyFonts(context);
                    view.setTag(holder);


                } else {
                    holder = (ViewHolder) view.getTag();
                }

                holder.dateTime.setText(serverReceivedText);
                // Receiver image rows never show userName; the sender appears only through
                // displayName.
                holder.userName.setVisibility(View.GONE);
                holder.displayName.setText(TextUtils.isEmpty(chatMessage.profileThumbUrl) ? (TextUtils.isEmpty(chatMessage.senderName) ? "" : chatMessage.senderName) : chatMessage.profileThumbUrl);
                holder.displayName.setVisibility((chatMessage.targetType == 1) ? View.GONE : View.VISIBLE);
                holder.videoIconAndTime.setVisibility((chatMessage.getMessageType() == 2) ? View.VISIBLE : View.GONE);
                holder.videoIconAndTime.setText(AppUtils.formatDuration(chatMessage.getAttachment().getMediaDuration()));

                bindFileDetails(holder, chatMessage);
                bindFileCaption(holder, chatMessage);
                // Receiver media rows use the download state, with its own completion listener,
                // rather than the upload logic in bindMediaState.
                bindDownloadState(holder, chatMessage);

                final ViewHolder imageReceiverHolder = holder;
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bindMediaDownload(imageReceiverHolder, chatMessage);
                    }
                });

                holder.mediaLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bindAttachment(imageReceiverHolder, chatMessage);
                    }
                });
                setCancelClickListener(holder, chatMessage);
                loadThumbnail(holder, chatMessage, width);
                break;

            case 4:
                if (view == null) {

                    view = inflater.inflate(R.layout.chat_map_row_sender, null, true);
                    holder = new ViewHolder();

                    holder.dateTime = (TextView) view.findViewById(R.id.dateTimeChatScreen);
                    holder.deliveredStatus = (TextView) view.findViewById(R.id.deliveredStatus);
                    holder.photoView = (ImageView) view.findViewById(R.id.photo_view);

                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                // Map rows show a fixed map drawable with no download state. The sender version
                // shows the delivery status view, and the receiver version hides it.
                holder.dateTime.setText(timeText);
                holder.deliveredStatus.setVisibility(View.VISIBLE);
                holder.photoView.setImageResource(R.drawable.map);
                break;

            case 5:

                if (view == null) {

                    view = inflater.inflate(R.layout.chat_map_row_receiver, null, true);
                    holder = new ViewHolder();

                    holder.dateTime = (TextView) view.findViewById(R.id.dateTimeChatScreen);
                    holder.deliveredStatus = (TextView) view.findViewById(R.id.deliveredStatus);
                    holder.photoView = (ImageView) view.findViewById(R.id.photo_view);

                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                holder.dateTime.setText(timeText);
                holder.deliveredStatus.setVisibility(View.GONE);
                holder.photoView.setImageResource(R.drawable.map);
                break;

            case 6:

                if (view == null) {

                    view = inflater.inflate(R.layout.chat_section_row_view, null, true);
                    holder = new ViewHolder();

                    holder.chatContent = (TextView) view.findViewById(R.id.section_text);

                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                // Section rows show the message text as a label. A null content keeps whatever
                // text the recycled view had.
                if (chatMessage.getContent() != null) {
                    holder.chatContent.setText(chatMessage.getContent().getText());
                }

                break;

            case 7:

                if (view == null) {

                    view = inflater.inflate(R.layout.chat_file_row_sender, null, true);
                    holder = new ViewHolder();

                    if (AuthenticatedUser.getInstance().getChatLayoutId() == 2) {
                        view = inflater.inflate(R.layout.chat_file_row_sender_lft, null, true);
                    }
                    holder.dateTime = (TextView) view.findViewById(R.id.dateTimeChatScreen);
                    holder.deliveredStatus = (TextView) view.findViewById(R.id.deliveredStatus);
                    holder.photoView = (ImageView) view.findViewById(R.id.photo_view);
                    holder.progressBarView = view.findViewById(R.id.progress_bar_view);
                    holder.progressWheel = (ProgressWheel) holder.progressBarView.findViewById(R.id.progressBar);
                    holder.cancelButton = (ImageView) holder.progressBarView.findViewById(R.id.cancelButton);
                    holder.uploadOrDownloadButton = (ImageView) view.findViewById(R.id.uploadOrDownload_button);
                    holder.mediaLayout = (FrameLayout) view.findViewById(R.id.upload_photo_layout);
                    holder.videoIconAndTime = (TextView) view.findViewById(R.id.videoIconAndTime);
                    holder.fileName = (TextView) view.findViewById(R.id.file_name);

                    holder.applyFonts(context);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                holder.dateTime.setText(timeText);

                final Drawable drawable = this.context.getResources().getDrawable(ChatUtils.getTickIconFor(chatMessage));
                holder.deliveredStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                holder.deliveredStatus.setVisibility(View.VISIBLE);
                // For file rows (type 7) this hides the text, and then bindFileDetails shows it
                // again with the file size.
                holder.videoIconAndTime.setVisibility((chatMessage.getMessageType() == 2 || chatMessage.getMessageType() == 5) ? View.VISIBLE : View.GONE);
                holder.videoIconAndTime.setText(AppUtils.formatDuration(chatMessage.getAttachment().getMediaDuration()));

                bindFileDetails(holder, chatMessage);
                bindMediaState(holder, chatMessage);

                final ViewHolder fileSenderHolder = holder;
                holder.uploadOrDownloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bindOutgoingMedia(fileSenderHolder, chatMessage);
                    }
                });

                holder.mediaLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bindIncomingAttachment(fileSenderHolder, chatMessage);
                    }
                });
                setRetryClickListener(holder, chatMessage);
                // The file-type icon comes from the local path when present and from the server
                // file name otherwise.
                holder.photoView.setImageResource(ThumbnailResolver.getThumbnailResource(getAttachmentName(chatMessage.getAttachment())));
                break;

            case 8:

                if (view == null) {

                    view = inflater.inflate(R.layout.chat_file_row_receiver, null, true);
                    holder = new ViewHolder();

                    holder.displayName = (TextView) view.findViewById(R.id.displayName);
                    holder.userName = (TextView) view.findViewById(R.id.userName);
                    holder.dateTime = (TextView) view.findViewById(R.id.dateTimeChatScreen);
                    holder.photoView = (ImageView) view.findViewById(R.id.photo_view);
                    holder.downloadButton = (ImageView) view.findViewById(R.id.download_button);
                    holder.progressBarView = view.findViewById(R.id.progress_bar_view);
                    holder.progressWheel = (ProgressWheel) holder.progressBarView.findViewById(R.id.progressBar);
                    holder.cancelButton = (ImageView) holder.progressBarView.findViewById(R.id.cancelButton);
                    holder.mediaLayout = (FrameLayout) view.findViewById(R.id.download_photo_layout);
                    holder.videoIconAndTime = (TextView) view.findViewById(R.id.videoIconAndTime);
                    holder.fileName = (TextView) view.findViewById(R.id.file_name);

                    holder.applyFonts(context);
                    view.setTag(holder);

                } else {
                    holder = (ViewHolder) view.getTag();
                }

                holder.dateTime.setText(serverReceivedText);
                holder.userName.setVisibility(View.GONE);
                holder.displayName.setText(TextUtils.isEmpty(chatMessage.profileThumbUrl) ? (TextUtils.isEmpty(chatMessage.senderName) ? "" : chatMessage.senderName) : chatMessage.profileThumbUrl);
                holder.displayName.setVisibility((chatMessage.targetType == 1) ? View.GONE : View.VISIBLE);
                holder.videoIconAndTime.setVisibility((chatMessage.getMessageType() == 2 || chatMessage.getMessageType() == 5) ? View.VISIBLE : View.GONE);
                holder.videoIconAndTime.setText(AppUtils.formatDuration(chatMessage.getAttachment().getMediaDuration()));

                bindFileDetails(holder, chatMessage);
                bindDownloadState(holder, chatMessage);

                final ViewHolder fileReceiverHolder = holder;
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bindMediaDownload(fileReceiverHolder, chatMessage);
                    }
                });

                holder.mediaLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bindAttachment(fileReceiverHolder, chatMessage);
                    }
                });
                setCancelClickListener(holder, chatMessage);
                // Receiver file rows take the icon from the server file name only.
                holder.photoView.setImageResource(ThumbnailResolver.getThumbnailResource(chatMessage.getAttachment().getFileName()));
                break;

            case 9:

                if (view == null) {

                    view = inflater.inflate(R.layout.chat_audio_file_row_sender, null, true);
                    holder = new ViewHolder();

                    if (AuthenticatedUser.getInstance().getChatLayoutId() == 2) {
                        view = inflater.inflate(R.layout.chat_audio_file_row_sender_lft, null, true);
                    }
                    holder.dateTime = (TextView) view.findViewById(R.id.dateTimeChatScreen);
                    holder.deliveredStatus = (TextView) view.findViewById(R.id.deliveredStatus);
                    holder.photoView = (ImageView) view.findViewById(R.id.photo_view);
                    holder.progressBarView = view.findViewById(R.id.progress_bar_view);
                    holder.progressWheel = (ProgressWheel) holder.progressBarView.findViewById(R.id.progressBar);
                    holder.cancelButton = (ImageView) holder.progressBarView.findViewById(R.id.cancelButton);
                    holder.uploadOrDownloadButton = (ImageView) view.findViewById(R.id.uploadOrDownload_button);
                    holder.mediaLayout = (FrameLayout) view.findViewById(R.id.upload_photo_layout);
                    holder.videoIconAndTime = (TextView) view.findViewById(R.id.videoIconAndTime);
                    holder.fileName = (TextView) view.findViewById(R.id.file_name);

                    holder.playPauseButton = (ImageButton) view.findViewById(R.id.playPauseButton);
                    holder.seekBar = (SeekBar) view.findViewById(R.id.seekBarPlayer);
                    // A new audio row starts in the "play" state that resetPreviousPlayer and the
                    // play button read.
                    holder.playPauseButton.setTag("play");

                    holder.applyFonts(context);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                holder.dateTime.setText(timeText);

                final Drawable audioTickDrawable = this.context.getResources().getDrawable(ChatUtils.getTickIconFor(chatMessage));
                holder.dateTime.setCompoundDrawablesWithIntrinsicBounds(audioTickDrawable, null, null, null);

                holder.videoIconAndTime.setVisibility((chatMessage.getMessageType() == 2 || chatMessage.getMessageType() == 5) ? View.VISIBLE : View.GONE);
                // The time shows the stored playback position when it is non-zero and the full
                // duration otherwise; for example, a stored position of 12000 shows
                // formatDuration(12000).
                holder.videoIconAndTime.setText(AppUtils.formatDuration((chatMessage.getRetryCount() == 0 ? chatMessage.getAttachment().getMediaDuration() : chatMessage.getRetryCount())));

                // The seek bar range and position are set from stored values before the upload
                // state may disable the controls.
                updateAudioProgress(holder, chatMessage);
                bindFileDetails(holder, chatMessage);
                bindMediaState(holder, chatMessage);

                final ViewHolder audioSenderHolder = holder;
                holder.uploadOrDownloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bindOutgoingMedia(audioSenderHolder, chatMessage);
                    }
                });

                holder.mediaLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bindIncomingAttachment(audioSenderHolder, chatMessage);
                    }
                });
                setRetryClickListener(holder, chatMessage);
                holder.photoView.setImageDrawable(this.context.getResources().getDrawable(ThumbnailResolver.getThumbnailResource(getAttachmentName(chatMessage.getAttachment()))));
                // Play and seek listeners are attached again on every bind, like the click
                // listeners, so they refer to this row's message.
                setPlayClickListener(holder, chatMessage);
                setSeekListener(holder, chatMessage);

                break;
            case 10:

                if (view == null) {

                    view = inflater.inflate(R.layout.chat_audio_file_row_receiver, null, true);
                    holder = new ViewHolder();

                    holder.displayName = (TextView) view.findViewById(R.id.displayName);
                    holder.userName = (TextView) view.findViewById(R.id.userName);
                    holder.dateTime = (TextView) view.findViewById(R.id.dateTimeChatScreen);
                    holder.photoView = (ImageView) view.findViewById(R.id.photo_view);
                    holder.downloadButton = (ImageView) view.findViewById(R.id.download_button);
                    holder.progressBarView = view.findViewById(R.id.progress_bar_view);
                    holder.progressWheel = (ProgressWheel) holder.progressBarView.findViewById(R.id.progressBar);
                    holder.cancelButton = (ImageView) holder.progressBarView.findViewById(R.id.cancelButton);
                    holder.mediaLayout = (FrameLayout) view.findViewById(R.id.download_photo_layout);
                    holder.videoIconAndTime = (TextView) view.findViewById(R.id.videoIconAndTime);
                    holder.fileName = (TextView) view.findViewById(R.id.file_name);

                    holder.applyFonts(context);

                    holder.playPauseButton = (ImageButton) view.findViewById(R.id.playPauseButton);
                    holder.seekBar = (SeekBar) view.findViewById(R.id.seekBarPlayer);
                    holder.playPauseButton.setTag("play");

                    view.setTag(holder);

                } else {
                    holder = (ViewHolder) view.getTag();
                }

                holder.dateTime.setText(serverReceivedText);
                holder.userName.setVisibility(View.GONE);
                holder.displayName.setText(TextUtils.isEmpty(chatMessage.profileThumbUrl) ? (TextUtils.isEmpty(chatMessage.senderName) ? "" : chatMessage.senderName) : chatMessage.profileThumbUrl);
                holder.displayName.setVisibility((chatMessage.targetType == 1) ? View.GONE : View.VISIBLE);
                holder.videoIconAndTime.setVisibility((chatMessage.getMessageType() == 2 || chatMessage.getMessageType() == 5) ? View.VISIBLE : View.GONE);
                // Before download the audio receiver row shows a size: the server content size
                // with no local path, otherwise the local file size. After download it shows the
                // stored position or the full duration, as the sender row does.
                holder.videoIconAndTime.setText((chatMessage.getAttachment().getDownloadFinishDate() > 0) ? AppUtils.formatDuration((chatMessage.getRetryCount() == 0 ? chatMessage.getAttachment().getMediaDuration() : chatMessage.getRetryCount())) : FileUtils.formatFileSize(TextUtils.isEmpty(chatMessage.getAttachment().getPath()) ? chatMessage.getAttachment().getContentSize() : FileUtils.getFileSize(chatMessage.getAttachment().getPath())));

                updateAudioProgress(holder, chatMessage);

                bindFileDetails(holder, chatMessage);
                bindDownloadState(holder, chatMessage);

                final ViewHolder audioReceiverHolder = holder;
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bindMediaDownload(audioReceiverHolder, chatMessage);
                    }
                });

                holder.mediaLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bindAttachment(audioReceiverHolder, chatMessage);
                    }
                });
                setCancelClickListener(holder, chatMessage);
                holder.photoView.setImageDrawable(this.context.getResources().getDrawable(ThumbnailResolver.getThumbnailResource(chatMessage.getAttachment().getFileName())));
                setPlayClickListener(holder, chatMessage);
                setSeekListener(holder, chatMessage);

                break;

            case 11:

                if (view == null) {

                    view = inflater.inflate(R.layout.chat_unread_count_row_view, null, true);
                    holder = new ViewHolder();

                    holder.chatContent = (TextView) view.findViewById(R.id.section_text);

                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                // The unread row sets its typeface on every bind because it never calls
                // applyFonts.
                holder.chatContent.setTypeface(FontUtils.getRegularTypeface(context));

                if (chatMessage.getContent() != null) {
                    holder.chatContent.setText(chatMessage.getContent().getText());
                }

                break;
        }

        // Runs for every row type, after the switch. It reads the view returned by the case, which
        // may be null when no case matched.
        setSectionHeader(view, senderName, isNewDay(position));

        return view;
    }

    /**
     * Section rows (type 6) and unread-count rows (isNew) cannot be tapped or selected. Other rows
     * use the BaseAdapter default.
     */
    @Override
    public boolean isEnabled(int position) {
        ChatMessage message = (ChatMessage) getItem(position);

        if ((message.messageType == 6) || message.isNew) {
            return false;
        } else {
            return super.isEnabled(position);
        }
    }

    /**
     * Caches the child views of one inflated row. Each layout fills only the fields it has and
     * leaves the rest null, which is why the binding helpers check for null views before use.
     */
    public static class ViewHolder {

        /**
         * Message passed to the image loader by imageHandler.
         */
        ChatMessage message;

        TextView displayName;
        TextView userName;
        TextView chatContent;
        TextView dateTime;
        TextView deliveredStatus;
        TextView fileName;
        TextView videoIconAndTime;
        ImageView photoView;
        TextView viaEmail;
        ImageView downloadButton;
        ImageView uploadOrDownloadButton;
        ImageView cancelButton;
        ProgressWheel progressWheel;
        View progressBarView;
        View separator;
        RelativeLayout bubbleLayout;
        LinearLayout chatLayout;
        FrameLayout mediaLayout;
        ImageButton resendButton;
        ImageButton playPauseButton;
        ReactionLayout reactionLayout;
        ImageView likeEmoji;
        PostOrNoteView linkPreview;
        SeekBar seekBar;

        TextView noteUpdatedBy;
        TextView fileCaption;


        AttachmentView attachmentPreview;

        /**
         * Hides both previews and the separator first, so a recycled row drops previews left from
         * an earlier message before bindMessageType shows the ones this message needs.
         */
        private void hideOptionalViews() {
            if (attachmentPreview != null) {
                attachmentPreview.setVisibility(View.GONE);
            }

            if (linkPreview != null) {
                linkPreview.setVisibility(View.GONE);
            }

            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
        }

        /**
         * On any message, starts a MediaImageLoader on its thread pool for this holder's message
         * field. The size comes from the image_size dimension converted to dp. The message's what
         * value is read but does not change what is loaded.
         */
        @SuppressLint("HandlerLeak")
        final Handler imageHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                int width = (int) AppUtils.pixelsToDp(App.getInstance().getApplicationContext().getResources().getDimension(R.dimen.image_size),
                        App.getInstance().getApplicationContext());

                new MediaImageLoader(photoView, width).executeOnExecutor(MediaImageLoader.THREAD_POOL_EXECUTOR, message);

                int what = msg.what;
            }
        };

        private void applyTypeface(Context context, TextView textView) {
            if (textView != null) {
                textView.setTypeface(FontUtils.getRegularTypeface(context));
            }
        }

        /**
         * Applies the regular font to the text views that may exist. Missing ones are skipped, so
         * the same call works for every layout.
         */
        public void applyFonts(Context context) {
            applyTypeface(context, displayName);
            applyTypeface(context, userName);
            applyTypeface(context, fileName);
            applyTypeface(context, videoIconAndTime);
            applyTypeface(context, viaEmail);
            applyTypeface(context, noteUpdatedBy);
            applyTypeface(context, fileCaption);
        }

        /**
         * Notes, posts and type 11 messages never show reactions. Other types let ReactionLayout
         * bind the message and the separator.
         */
        public void bindReactions(ChatMessage message) {

            if (reactionLayout == null) return;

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
         * Hides the like emoji whatever the message is. likeEmoji is found only in the text row
         * layouts, which are the only rows that call this.
         */
        public void hideLikeEmoji(ChatMessage message){
            likeEmoji.setVisibility(View.GONE);
        }

        /**
         * Resets every optional preview before choosing. Types 8 and 9 may show a post or note
         * preview, type 11 may show an attachment preview, and the rest show none.
         */
        public void bindMessageType(ChatMessage message) {
            hideOptionalViews();

            switch (message.getMessageType()) {

                case 8:
                case 9:
                    bindTextLink(message);
                    break;

                case 11:
                    bindAttachmentPreview(message);
                    break;

                default:
                    break;
            }
        }

        /**
         * Geo-lead messages show the attachment preview under a separator, with the text allowed
         * to wrap. Other messages hide both. When attachmentPreview exists, separator must also
         * exist.
         */
        public void bindAttachmentPreview(ChatMessage message) {
            if (attachmentPreview == null) return;

            if (message.isGeoLead()) {
                chatContent.setSingleLine(false);
                separator.setVisibility(View.VISIBLE);
                attachmentPreview.setVisibility(View.VISIBLE);
                attachmentPreview.setMessage(message);
            } else {
                separator.setVisibility(View.GONE);
                attachmentPreview.setVisibility(View.GONE);
            }
        }

        /**
         * Notes and posts show exactly two lines of text, ellipsized at the end, with no scrolling
         * and no link clicks, plus a preview filled from the message. Other messages hide the
         * preview and separator.
         */
        public void bindTextLink(ChatMessage message) {

            if (linkPreview == null) return;

            if (message.isNote() || message.isPost()) {
                chatContent.setSingleLine(false);
                chatContent.setEllipsize(TextUtils.TruncateAt.END);
                chatContent.setMaxLines(2);
                chatContent.setLines(2);
                chatContent.setVerticalScrollBarEnabled(false);
                chatContent.setMovementMethod(null);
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
     * Records the search text but never narrows the list: each row stays, and matches are
     * highlighted by bindMessageText.
     */
    private class MessageFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            final FilterResults results = new FilterResults();

            filterQuery = constraint.toString().toLowerCase();

            results.values = messages;
            results.count = messages.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            messages = (ArrayList<ChatMessage>) results.values;

            int count = results.count;

            notifyDataSetChanged();
            notifyDataSetInvalidated();
        }
    }
}
