/*
 * Shows a full-screen profile photo, group photo or media image, and lets the user replace their
 * own or a group's photo. onCreate reads the arguments packed by createArguments, and
 * onActivityCreated then takes one of three paths: open the media file, show a cached photo, or
 * show a dimmed thumbnail while an ImageDownloadTask fetches the full image and reports back to
 * this fragment. The edit menu goes through CameraManager, and its results arrive in
 * onActivityResult. The cropped image is copied into the app's "Profile Pictures" folder and
 * submitted through ProfileUploadManager, whose success callback saves the new path and date and
 * redraws through the shared Handler.
 */
package com.synomex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.BaseActivity;
import com.synomex.UserProfileActivity;
import com.synomex.ViewContactActivity;
import com.synomex.config.Constants;
import com.synomex.image.AsyncImageLoader;
import com.synomex.image.ProfileUploadManager;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.UserContact;
import com.synomex.network.ImageDownloadTask;
import com.synomex.network.MediaRequest;
import com.synomex.network.Request;
import com.synomex.prefs.PreferenceStore;
import com.synomex.scroll.ImageLoadListener;
import com.synomex.scroll.UploadListener2;
import com.synomex.service.UserService;
import com.synomex.utils.AppUtils;
import com.synomex.utils.BitmapUtils;
import com.synomex.utils.CameraManager;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FileUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ShareUtils;
import com.synomex.widgets.TouchImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;

/**
 * Serves as the download listener, the upload listener and the selection listener for the camera
 * dialog, so every asynchronous result for this screen comes back through its own overrides.
 */
public class ProfilePhotoFragment extends BaseFragment implements ImageLoadListener,
        UploadListener2, BaseFragment.OnSelectionListener {

    /**
     * Used both as the fragment transaction tag in newInstance and as the prefix of log lines.
     */
    public static final String TAG = "bc";

    UserService profileService;
    private TouchImageView profileImageView;
    private ProgressBar progressBar;
    private String photoUri;
    private Uri mediaUri;
    private String profileKey;
    private String phoneNumber;
    private String userId;
    private String userName;
    private String mediaId;
    private boolean isGroup;
    private boolean isPublic;
    private String thumbUrl;
    private ProfileUploadManager uploader;
    private TextView messageInfoView;
    private TextView captionView;
    private RelativeLayout bottomLayout;
    private long messageTime = 0;
    private String caption = null;
    private TextView targetNameView;
    /**
     * Holds the bitmap most recently decoded by showLocalPhoto so that onDestroyView can recycle
     * it.
     */
    Bitmap bitmap = null;

    ImageDownloadTask downloadTask;
    PreferenceStore session;
    CameraManager cameraManager;

    /**
     * A Handler created with no Looper binds to the thread that builds the fragment, so posted
     * Runnables run on that thread and can touch the views.
     */
    final Handler handler = new Handler();

    /**
     * Each key here must match a key read in onCreate. Because messageTime and caption are absent,
     * onCreate falls back to 0 and null, and onResume then hides the bottom bar and the caption.
     */
    public static Bundle createArguments(String uri, String userId, String userName,
            String profileKey, String thumbUrl, boolean isGroup, boolean isPublic, String mediaId) {
        Bundle args = new Bundle();
        args.putString("profilePhotoUri", uri);
        args.putString("extra_user_id", userId);
        args.putString("extra_user_name", userName);
        args.putString("extra_profile_key", profileKey);
        args.putString("extra_profile_thumb_url", thumbUrl);
        args.putBoolean("extra_is_group", isGroup);
        args.putBoolean("extra_is_public", isPublic);
        args.putString("extra_media_Id", mediaId);
        return args;
    }

    /**
     * Same as createArguments, plus a message time and a caption. A messageTime above 0 makes
     * onResume show the bottom info bar with the sender name and the formatted time.
     */
    public static Bundle createArgumentsWithTime(String uri, String userId, String userName,
            String profileKey, String thumbUrl, boolean isGroup, boolean isPublic, String mediaId, long messageTime, String caption) {
        Bundle args = new Bundle();
        args.putString("profilePhotoUri", uri);
        args.putString("extra_user_id", userId);
        args.putString("extra_user_name", userName);
        args.putString("extra_profile_key", profileKey);
        args.putString("extra_profile_thumb_url", thumbUrl);
        args.putBoolean("extra_is_group", isGroup);
        args.putBoolean("extra_is_public", isPublic);
        args.putString("extra_media_Id", mediaId);
        args.putLong("messageTime", messageTime);
        args.putString("caption", caption);
        return args;
    }

    /**
     * Builds the fragment, attaches the arguments and places it in R.id.container through
     * ChatUtils.replaceFragment under TAG.
     */
    public static ProfilePhotoFragment newInstance(Context context, String uri, String userId, String userName,
            String profileKey, String thumbUrl, boolean isGroup, boolean isPublic,
            String mediaId) {
        ProfilePhotoFragment fragment = new ProfilePhotoFragment();
        Bundle args = createArguments(uri, userId, userName, profileKey, thumbUrl, isGroup,
                isPublic, mediaId);
        fragment.setArguments(args);

        ChatUtils.replaceFragment(TAG, R.id.container, fragment, context, true);
        return fragment;
    }

    private void bindViews(View view) {
        profileImageView = (TouchImageView)view.findViewById(R.id.full_user_profile_image_view);
        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar_view);
        bottomLayout = (RelativeLayout)view.findViewById(R.id.bottomViewLayout);
        messageInfoView = (TextView)view.findViewById(R.id.messageInfo);
        captionView = (TextView)view.findViewById(R.id.captionTv);
        targetNameView = (TextView)view.findViewById(R.id.targetNameTv);
    }

    /**
     * Used for users, not groups. When the file exists, it reads the photo's update and download
     * dates, taking them from the signed-in account for the user's own profile and from the
     * contact record otherwise. For example, a photo updated at 10:05 and downloaded at 10:00
     * compares greater than 0, so the file is stale and is fetched again. Equal dates, a missing
     * date or a date that fails to parse all lead to the local file being shown.
     */
    private void loadProfilePhoto(String uri, String userId) {
        if (userId == null)
            return;

        if (uri != null && FileUtils.exists(uri)) {

            String photoUpdatedDate;
            String photoDownloadDateDate;
            if (isOwnProfile()) {
                AuthenticatedUser user = AuthenticatedUser.getInstance();
                photoUpdatedDate = user.getProfilePhotoUpdateDate();
                photoDownloadDateDate = user.getProfilePhotoDownloadDate();
            } else {
                photoUpdatedDate = UserContact.getProfilePhotoUpdatedDate(App.getInstance().getApplicationContext(), userId);
                photoDownloadDateDate = UserContact.getProfilePhotoDownloadDate(App.getInstance().getApplicationContext(), userId);
            }
            // The local copy is stale when the photo was updated after it was downloaded
            if (!TextUtils.isEmpty(photoUpdatedDate) && !TextUtils.isEmpty(photoDownloadDateDate)) {
                Date photoUpdatedTime = AppUtils.parseDate(photoUpdatedDate);
                Date photoDownloadDate = AppUtils.parseDate(photoDownloadDateDate);
                if (photoUpdatedTime != null
                        && photoDownloadDate != null
                        && photoUpdatedTime.compareTo(photoDownloadDate) > 0) {
                    LogUtils.info("photoUpdatedDate is greater than photoDownloadDateDate");
                    showPlaceholder();
                    startDownload();
                    return;
                }
            }
            showLocalPhoto(uri);
        } else {
            showPlaceholder();

            // With no profile key there is nothing to request, so the spinner that showPlaceholder
            // turned on is hidden and the dimmed thumbnail stays.
            if (TextUtils.isEmpty(profileKey)) {
                progressBar.setVisibility(View.GONE);
            } else {
                startDownload();
            }
        }
    }

    private void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false when opening or transferring fails, and onActivityResult then uploads from the
     * crop output path instead of the copy. Only a failure while closing in the finally block
     * escapes as an IOException.
     */
    private boolean copyFile(File src, File dest) throws IOException {
        FileChannel inChannel = null, outChannel = null;
        try {
            outChannel = new FileOutputStream(dest).getChannel();
            inChannel = new FileInputStream(src).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            inChannel.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
        return true;
    }

    /**
     * Same flow as loadProfilePhoto but with no date check, so an existing group photo file is
     * always shown as it is.
     */
    private void loadPhotoOrPlaceholder(String photoUri, String userId) {
        if (userId == null)
            return;

        if (photoUri != null && FileUtils.exists(photoUri)) {
            showLocalPhoto(photoUri);
        } else {
            showPlaceholder();
            if (TextUtils.isEmpty(profileKey)) {
                progressBar.setVisibility(View.GONE);
            } else {
                startDownload();
            }
        }
    }

    /**
     * Skipped when the fragment is not visible. The view work is posted to the Handler.
     * loadPicture runs first, and the showLocalPhoto decode that follows replaces its image
     * whenever the decode succeeds.
     */
    private void showDownloadedPhoto(final String outputFile, final String thumbUrl) {
        if (!isVisible())
            return;

        handler.post(new Runnable() {
            public void run() {
                setProgressVisible(false);
                UserProfileFragment.loadPicture(thumbUrl, outputFile, profileImageView);
                profileImageView.setAlpha(1f);
                profileImageView.setClickable(true);

                showLocalPhoto(outputFile);
            }
        });
    }

    /**
     * Decodes with sampling aimed at half the screen size, for example 540x960 on a 1080x1920
     * display. Any failure, including OutOfMemoryError, is caught, and the view keeps its previous
     * image.
     */
    private void showLocalPhoto(String photoUri) {
        try {
            DisplayMetrics metrics = AppUtils.getDisplayMetrics(getActivity());
            bitmap = BitmapUtils.decodeFileSampled(photoUri,
                    metrics.widthPixels / 2, metrics.heightPixels / 2);
            if (bitmap != null) {
                profileImageView.setImageBitmap(bitmap);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * ProfileUploadManager is shared. If an upload is already running, this file is dropped
     * without any notice. Each submission gets a freshly generated profile key. If an exception is
     * caught here, the 0.4 alpha preview and the spinner set in onActivityResult stay as they are.
     */
    private void uploadPhoto(String photoUri) {
        try {
            uploader = ProfileUploadManager.getInstance();
            if (uploader.isUploading()) {
                return;
            }
            uploader.setFilePath(photoUri);
            uploader.setProfileKey(AppUtils.generateId());
            uploader.addListener(this);
            uploader.setListener(this);
            uploader.submit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as uploadPhoto, but the manager is bound to the group found by userId, which holds the
     * group id whenever isGroup is true.
     */
    private void uploadGroupPhoto(String photoUri) {
        try {
            uploader = ProfileUploadManager.forGroup(Group.findByGroupId(userId));
            if (uploader.isUploading()) {
                return;
            }
            uploader.setFilePath(photoUri);
            uploader.setProfileKey(AppUtils.generateId());
            uploader.addListener(this);
            uploader.setListener(this);
            uploader.submit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both branches record the new file location and end in showDownloadedPhoto.
     */
    @Override
    public void onUploadSuccess() {
        LogUtils.info(TAG + ": onUploadSuccess");
        if (isGroup) {
            saveContactPhoto();
        } else {
            saveMyPhoto();
        }
    }

    /**
     * Replaces the cropped preview with the default contact drawable at full opacity and hides the
     * spinner.
     */
    @Override
    public void onUploadFailed() {
        LogUtils.info(TAG + ": onUploadFailed");

        handler.post(new Runnable() {
            public void run() {
                showDefaultPhoto();
            }
        });
    }

    @Override
    public void onSessionUpdate(Request request, ApiError error) {
        if (!isVisible())
            return;

        if (error != null && request.getStorageId() != null) {
            AppUtils.showToast(getAppContext(), getString(R.string.group_icon_update_failed));
        } else if (error != null && request.getContentType() != null) {
            AppUtils.showToast(getAppContext(), getString(R.string.failed_update_profile));
        }
    }

    /**
     * Only clears the spinner and the dimming; this method does not set the image itself.
     */
    @Override
    public void onDownloadSuccess() {
        if (!isVisible())
            return;

        progressBar.setVisibility(View.GONE);
        profileImageView.setAlpha(1f);
    }

    @Override
    public void onDownloadFailed() {
        if (!isVisible())
            return;

        // Hides the spinner and leaves the image dimmed to 0.8, as in the placeholder state.
        AppUtils.showToast(getAppContext(), R.string.failed_to_download_profile);
        progressBar.setVisibility(View.GONE);
        profileImageView.setAlpha(0.8f);
    }

    /**
     * Only records the path and neither shows nor uploads it. An empty path leaves the previous
     * photoUri in place.
     */
    @Override
    public void onPhotoSelected(String filePath) {
        if (TextUtils.isEmpty(filePath) == false) {
            this.photoUri = filePath;
        }
    }

    /**
     * Same result as showDefaultPhoto, but deferred to the Handler's thread so that it can be
     * called from anywhere.
     */
    public void postDefaultPhoto() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setProgressVisible(false);
                profileImageView.setImageResource(R.drawable.ic_contact_picture);
                profileImageView.setAlpha(1f);
                profileImageView.setClickable(true);
            }
        });
    }

    public void showDefaultPhoto() {
        setProgressVisible(false);
        profileImageView.setImageResource(R.drawable.ic_contact_picture);
        profileImageView.setAlpha(1f);
        profileImageView.setClickable(true);
    }

    /**
     * The text is set even when the bar is hidden. A messageTime of 0 hides the bar, which is the
     * case for arguments built by createArguments.
     */
    private void updateMessageInfo() {
        bottomLayout.setVisibility(messageTime > 0 ? View.VISIBLE : View.GONE);
        messageInfoView.setText(this.userName + " , " + ChatUtils.formatChatTimeDetailed(messageTime));
    }

    private void updateCaption() {
        captionView.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);
        captionView.setText(caption);
    }

    /**
     * For groups, userId holds the group id, so the group name is looked up from it. Non-groups
     * get an empty, hidden label.
     */
    private void updateTargetName() {
        targetNameView.setVisibility(isGroup ? View.VISIBLE : View.GONE);
        targetNameView.setText(isGroup ? Group.getGroupName(App.getInstance().getApplicationContext(), userId) : "");
    }

    /**
     * The user's own profile, with no media id, is titled with a fixed resource string instead of
     * the user's name. A null name becomes "" before it is used. Any host other than
     * ViewContactActivity is cast to UserProfileActivity.
     */
    private void updateActionBarTitle() {
        if (isOwnProfile() && !hasMediaId()) {
            this.userName = getResources().getString(R.string.profile_photo);
        }

        this.userName = this.userName == null ? "" : this.userName;
        if (getActivity() instanceof ViewContactActivity) {
            ((ViewContactActivity)getActivity()).setToolbarTitle(this.userName);
        } else {
            ((UserProfileActivity)getActivity()).setToolbarTitle(this.userName);
        }

    }

    /**
     * Reads the file from photoUri, not from mediaId. When the file is missing, the alert's button
     * goes back out of this screen.
     */
    private void openMediaFile() {
        if (!FileUtils.exists(this.photoUri)) {
            AppUtils.showAlert(getActivity(), R.string.alert_media_file_does_not_exist,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().onBackPressed();
                            dialog.dismiss();
                        }
                    });
            return;
        }
        showLocalPhoto(this.photoUri);
    }

    private void initService() {
        profileService = UserService.getInstance(getActivity());
    }

    /**
     * session, which isOwnProfile needs, is created in onCreate, so updateActionBarTitle can run
     * here. A media id takes priority over either profile flow.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        cameraManager = CameraManager.getInstance(this);

        initService();

        updateActionBarTitle();

        if (hasMediaId()) {
            openMediaFile();
        } else {
            if (this.isGroup) {
                loadPhotoOrPlaceholder(photoUri, userId);
            } else {
                loadProfilePhoto(photoUri, userId);
            }
        }
    }

    /**
     * Loads the thumbnail by URL and name, dims the image to 0.8 and shows the spinner. Callers
     * that cannot start a download hide the spinner again.
     */
    private void showPlaceholder() {
        new AsyncImageLoader(getAppContext()).loadImage(thumbUrl, userName, profileImageView);
        profileImageView.setAlpha(0.8f);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Each call creates a new task and replaces the downloadTask reference. From Honeycomb on, the
     * thread-pool executor is used so the fetch does not wait behind other AsyncTasks on the
     * default serial executor.
     */
    private void startDownload() {
        MediaRequest request = isGroup ? buildGroupUploadRequest() : buildUploadRequest();
        downloadTask = new ImageDownloadTask(profileImageView, this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else {
            downloadTask.execute(request);
        }
    }

    /**
     * Builds the request that fetches the user's full photo. The file is saved in the app
     * directory under the user name, with the owner given by userId and the media by profileKey.
     */
    private MediaRequest buildUploadRequest() {
        MediaRequest request = new MediaRequest();
        request.setUrl(Constants.ApiEndpoints.uploadFilesUrl + File.separator + Constants.ApiEndpoints.downloadPath);
        request.setDirectory(AppUtils.getAppDirectory().getPath());
        request.setFileName(this.userName);
        request.setUserId(this.userId);
        request.setMediaId(this.profileKey);
        return request;
    }

    /**
     * Differs from buildUploadRequest only in sending the group id as the storage id instead of a
     * user id.
     */
    private MediaRequest buildGroupUploadRequest() {
        MediaRequest request = new MediaRequest();
        request.setUrl(Constants.ApiEndpoints.uploadFilesUrl + File.separator + Constants.ApiEndpoints.downloadPath);
        request.setDirectory(AppUtils.getAppDirectory().getPath());
        request.setFileName(this.userName);
        request.setStorageId(this.userId);
        request.setMediaId(this.profileKey);
        return request;
    }

    /**
     * A media id is passed straight to shareImageFromPath. Otherwise the path comes from the group
     * or contact record, and nothing happens when no path is found.
     */
    private void sharePhoto() {
        if (hasMediaId()) {
            ShareUtils.shareImageFromPath(getActivity(), this.mediaId);
            return;
        }
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        String photoPath = null;
        if (isGroup) {
            photoPath = getGroupPhotoPath();
        } else {
            photoPath = getLocalPhotoPath();
        }

        if (TextUtils.isEmpty(photoPath)) {
            return;
        }

        ShareUtils.shareImage(getActivity(), photoPath);
    }

    /**
     * A null stored path falls back to photoUri. A stored empty string is not replaced and makes
     * the method return null, so "" never reaches photoUri.
     */
    private String getLocalPhotoPath() {
        String filePath = UserContact.getPhotoUri(getActivity(), userId);
        if (filePath == null) {
            filePath = photoUri;
        }
        return TextUtils.isEmpty(filePath) ? null : filePath;
    }

    private String getGroupPhotoPath() {
        String groupPhotoPath = Group.getGroupProfilePic(getActivity(), userId);
        if (groupPhotoPath == null) {
            groupPhotoPath = photoUri;
        }
        return TextUtils.isEmpty(groupPhotoPath)? null : groupPhotoPath;
    }

    /**
     * An empty userId never counts as the user's own profile, even when the session user id is
     * also empty.
     */
    private boolean isOwnProfile() {
        return !TextUtils.isEmpty(userId) && TextUtils.equals(session.getUserId(), userId);
    }

    /**
     * Saves the group's temp image path as its profilePic. It sets imageUpdateDate only when none
     * exists, so an existing date is kept, and then persists the change and redraws.
     */
    private void saveContactPhoto() {
        Group group = Group.findByGroupId(userId);
        File imageFile = CameraManager.getTempImageFile(group.groupName);
        String outputFile = imageFile.getAbsolutePath();
        group.profilePic = outputFile;
        if (group.imageUpdateDate == null) {
            group.imageUpdateDate = AppUtils.formatDate(ChatUtils.now(),
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        }
        group.updateProfileImage();
        showDownloadedPhoto(outputFile, group.profileThumbUrl);
    }

    /**
     * A single timestamp goes to the account record and to the in-memory update date. When the
     * stored download date equals it, the strict greater-than check in loadProfilePhoto treats the
     * file as current.
     */
    private void saveMyPhoto() {
        File imageFile = CameraManager.getTempImageFile("me");
        String outputFile = imageFile.getAbsolutePath();
        AuthenticatedUser user = AuthenticatedUser.getInstance();

        String dateUpdated = AppUtils.formatDate(ChatUtils.now(),
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        AuthenticatedUser.updatePhotoAndDownloadDate(getAppContext(), user.getUserId(),
                outputFile, dateUpdated);
        user.setProfilePhotoUpdateDate(dateUpdated);

        showDownloadedPhoto(outputFile, user.getProfileThumbUrl());
    }

    private boolean hasMediaId() {
        return !TextUtils.isEmpty(this.mediaId);
    }

    /**
     * With a retained instance, these fields survive configuration changes. "extra_phone_number"
     * is never written by createArguments, so it stays null unless the caller adds it. session
     * must exist before onActivityCreated calls isOwnProfile.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        photoUri = getArguments().getString("profilePhotoUri");
        userId = getArguments().getString("extra_user_id");
        phoneNumber = getArguments().getString("extra_phone_number");
        isGroup = getArguments().getBoolean("extra_is_group");
        userName = getArguments().getString("extra_user_name");
        profileKey = getArguments().getString("extra_profile_key");
        thumbUrl = getArguments().getString("extra_profile_thumb_url");
        isPublic = getArguments().getBoolean("extra_is_public");
        mediaId = getArguments().getString("extra_media_Id");
        messageTime = getArguments().containsKey("messageTime") ?
                getArguments().getLong("messageTime") : 0;
        caption = getArguments().containsKey("caption") ?
                getArguments().getString("caption") : null;

        session = new PreferenceStore(getAppContext());
    }

    /**
     * Edit is offered only outside media viewing, and only for the user's own profile or a group.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile_photo_menu, menu);

        MenuItem editItem = menu.findItem(R.id.action_edit);
        if (!hasMediaId() && ((isOwnProfile()) || isGroup)) {
            editItem.setVisible(true);
        } else {
            editItem.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_profile_photo_layout, container, false);
        bindViews(view);
        return view;
    }

    /**
     * The bitmap is released with the view, while the retained fields survive. The next
     * showLocalPhoto decodes a new bitmap.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Edit opens the image source dialog with this fragment as the selection listener. The chosen
     * image returns through onActivityResult.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.trackAction(TAG + ", onOptionsItemSelected(), " + AppUtils.describeMenuItem(item, true));
        switch (item.getItemId()) {
        case R.id.action_share:
            sharePhoto();
            return true;

        case R.id.action_edit:
            cameraManager.showImageSourceDialog(getActivity(), this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Any result other than RESULT_OK is ignored. Requests 100 and 103 both pass a source URI to
     * CameraManager and start cropping: 100 reads the URI back from the manager, and 103 takes it
     * from the returned intent and stores it in the manager. Request 106 carries the cropped
     * image, which is previewed at 0.4 alpha with the spinner showing, copied into "Profile
     * Pictures" and uploaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 100: {
                try {
                    mediaUri = cameraManager.getPhotoUri();
                    if (isGroup) {
                        cameraManager.setUserName(userName);
                    }
                    cameraManager.cropImage(isGroup);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }

            case 103: {
                try {
                    if (data == null) {
                        return;
                    }
                    mediaUri = data.getData();
                    cameraManager.setPhotoUri(mediaUri);
                    if (isGroup) {
                        cameraManager.setUserName(userName);
                    }
                    cameraManager.cropImage(isGroup);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }

            case 106: {
                if (data == null) {
                    return;
                }

                try {
                    final Bundle extras = data.getExtras();
                    if (extras == null) {
                        return;
                    }

                    try {
                        Uri imageUri = (Uri) extras.getParcelable("return-data");
                        String outputFile = extras.getString("cropped-image-path");

                        // The network is checked before anything changes on screen, so an offline
                        // attempt leaves the current photo untouched.
                        if (!AppUtils.isNetworkAvailable(getAppContext())) {
                            AppUtils.showToast(getAppContext(), R.string.network_connection_not_available);
                            return;
                        }

                        if (imageUri == null) {
                            AppUtils.showToast(getAppContext(), R.string.picture_load_failed);
                            return;
                        }

                        profileImageView.setAlpha(0.4f);
                        profileImageView.setImageURI(imageUri);
                        boolean copyFileToGallery = false;
                        profileImageView.setClickable(false);
                        setProgressVisible(true);
                        // This string is the same path as appGalleryPictureFile below, so a
                        // successful copy is uploaded from exactly where it was written.
                        String appGalleryDirPath = AppUtils.getAppDirectory().getPath() + File.separator + "Profile Pictures" + File.separator + FileUtils.getFileName(outputFile);
                        try {
                            File appGalleryPictureFile = new File(AppUtils.getAppDirectory().getPath() + File.separator + "Profile Pictures", FileUtils.getFileName(outputFile));
                            File srcPictureFile = new File(outputFile);
                            copyFileToGallery = copyFile(srcPictureFile, appGalleryPictureFile);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (isGroup) {
                            uploadGroupPhoto(copyFileToGallery? appGalleryDirPath : outputFile);
                        } else {
                            uploadPhoto(copyFileToGallery? appGalleryDirPath : outputFile);
                        }
                    } catch (Exception ex) {
                        LogUtils.logThrowable(TAG, ex);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }
        }
    }

    /**
     * Refreshes the menu so the edit item's visibility is re-evaluated, and rebuilds the bottom
     * bar, caption and group name on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity)getActivity()).refreshOptionsMenu();
        updateMessageInfo();
        updateCaption();
        updateTargetName();
    }
}
