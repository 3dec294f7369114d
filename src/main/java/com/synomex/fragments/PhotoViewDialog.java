/*
 * Shows a contact's name and profile photo in a small dialog with two buttons: one opens the
 * contact's details, the other opens a conversation. The static show() sets the contact and unread
 * count on a new instance. onCreate restores the contact from saved state only when none was set.
 * onCreateView inflates the layout and wires the click handlers. onViewCreated shows the name and
 * starts the photo load: first any cached thumbnail, then either a local file decoded on a
 * background LooperThread or, once storage permission is granted, a download through
 * ImageDownloadTask. The contact field is read by every handler, so it must be present before the
 * view is created.
 */
package com.synomex.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.alphabiov3.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.synomex.App;
import com.synomex.UserCommunicationActivity;
import com.synomex.UserProfileActivity;
import com.synomex.ViewContactActivity;
import com.synomex.config.Constants;
import com.synomex.emoji.EmojiconTextView;
import com.synomex.image.AsyncImageLoader;
import com.synomex.image.LooperThread;
import com.synomex.model.Contact2;
import com.synomex.network.ImageDownloadTask;
import com.synomex.network.MediaRequest;
import com.synomex.scroll.ImageLoadListener;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.BitmapUtils;
import com.synomex.utils.FileUtils;
import com.synomex.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

public class PhotoViewDialog extends DialogFragment implements ImageLoadListener {
    /**
     * Serves both as the fragment manager tag in show() and as the prefix of every tracked action
     * string.
     */
    public static final String TAG = "am";
    private EmojiconTextView nameText;
    private ImageView photoView;
    private Contact2 contact;
    private ImageButton messageButton;
    private ImageButton infoButton;
    private int unreadCount;
    private ImageDownloadTask photoTask;
    /**
     * The contact and count are set before show() so that onCreate finds a contact and skips
     * reading saved state.
     */
    public static void show(FragmentActivity activity, Contact2 user, int unreadCount) {
        PhotoViewDialog dialog = new PhotoViewDialog();
        dialog.setContact(user);
        dialog.setUnreadCount(unreadCount);
        dialog.show(activity.getSupportFragmentManager(), TAG);
    }
    @Override
    public void onProfileUpdated() {
        Context context = App.getInstance().getApplicationContext();
        Intent updateIntent = new Intent("${applicationId}.ACTION_UPDATE_PROFILE");
        context.sendBroadcast(updateIntent);
    }

    private void initViews(View rootView) {
        messageButton = (ImageButton) rootView.findViewById(R.id.buttonMessage);
        infoButton = (ImageButton) rootView.findViewById(R.id.buttonInfo);
        nameText = (EmojiconTextView) rootView.findViewById(R.id.name);
        photoView = (ImageView) rootView.findViewById(R.id.profileImage);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For contacts without a server name, the details screen is blocked while the
                // settings flag is on; contacts with a server name always get through.
                if (!contact.hasServerName()) {
                    if (SettingsManager.getSettings().isFlagAg()) {
                        return;
                    }
                }
                Intent showProfile = new Intent(getActivity(), ViewContactActivity.class);
                showProfile.putExtra("extra_user_details", getUserBundle());
                startActivity(showProfile);
                dismiss();
                // The logged label depends on hasServerName: group info when the contact has one,
                // contact info otherwise.
                LogUtils.trackAction(TAG+", onClick(), "+(contact != null && contact.hasServerName() ?
                   "Call GroupInfoFragment"
                  : "Call ContactInfoFragment"));
            }
        });
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each getUserBundle call builds a fresh bundle, so adding the unread count here
                // does not leak into the info button's extras.
                Bundle args = getUserBundle();
                args.putInt("extra_unread_msg_count", unreadCount);
                UserCommunicationActivity.open(getActivity(), args);
                dismiss();
                LogUtils.trackAction(TAG+",onClick() ,  button message");
            }
        });
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The full-size viewer opens only once a thumbnail for this contact is already in
                // the app's bitmap cache; otherwise the tap does nothing.
                if (App.getInstance().getCachedBitmap(contact.getProfileThumbUrl()) == null) {
                    return;
                }
                Bundle args = ProfilePhotoFragment.createArguments(contact.getPhotoUri(), getDisplayName(), contact.name, contact.getProfileKey(), contact.getProfileThumbUrl(), contact.hasServerName(), contact.isChecked,null);
                UserProfileActivity.open(getActivity(), args);
                dismiss();
            }
        });
    }

    @Override
    public void onStatusChanged(String status) {
        if (!TextUtils.isEmpty(status)) {
            contact.setPhotoUri(status);
        }
    }

    @Override
    public void onImageUpdated() {

    }

    /**
     * The second argument is the contact's server name or user id, passed from onViewCreated; when
     * it is null, nothing is loaded, not even the cached thumbnail. The cached thumbnail is shown
     * first, then replaced by a sharper image: a decoded local file if one exists, or a download
     * when the contact has a profile key. With neither, only the thumbnail stays.
     */
    private void loadProfilePhoto(String photoUrl,String thumbUrl) {
        if (thumbUrl == null) {
            return;
        }

        loadPhotoFromCache();

        if (photoUrl != null && FileUtils.exists(photoUrl)) {
            decodePhoto(photoUrl);
        } else if(!TextUtils.isEmpty(contact.profileKey)) {
            requestStoragePermission();
        }
    }
    /**
     * Decoding runs on a new LooperThread. The bitmap is handed to the UI thread only if the
     * fragment still has an activity and is visible, because the dialog may have been dismissed
     * while decoding ran.
     */
    private void decodePhoto(final String path) {
        try {
            final DisplayMetrics metrics = AppUtils.getDisplayMetrics(getActivity());
            Runnable decodeTask = new Runnable() {
                @Override
                public void run() {
                    // Converts 250 dp to pixels with the screen metrics; at a density of 2.0 this
                    // gives 500 px. That value bounds both width and height, and FIT scaling is
                    // used.
                    int dimension = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 250, metrics);

                    final Bitmap bitmap = BitmapUtils.decodeFileScaledMode(path, dimension, dimension, BitmapUtils.ScaleMode.FIT);

                    if (getActivity() != null && isVisible()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A failed decode yields null, and the view then keeps whatever
                                // thumbnail it already shows.
                                if (bitmap != null) {
                                    photoView.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                }
            };
            // The try/catch covers only the metrics lookup and the posting; errors thrown inside
            // run() occur on the looper thread and are not caught here.
            new LooperThread("getDecodedPhoto").post(decodeTask);
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadPhotoFromCache() {
        if (App.getInstance().getCachedBitmap(contact.getProfileThumbUrl()) != null) {
            new AsyncImageLoader(App.getInstance().getApplicationContext()).loadImage(contact.getProfileThumbUrl(), contact.name, photoView);
        }
    }

    /**
     * Uses the server name for contacts that have one, otherwise the user id; this name is passed
     * to the profile viewer.
     */
    private String getDisplayName() {
        if (contact.hasServerName()) {
            return contact.getServerName();
        }

        return contact.getUserId();
    }


    /**
     * The download starts only in the granted callback. On denial nothing happens, so the cached
     * thumbnail, if any, stays on screen.
     */
    private void requestStoragePermission() {
        new TedPermission(getActivity()).
                setPermissionListener(new PermissionListener() {

                    @Override
                    public void onPermissionGranted() {
                        MediaRequest request = createPhotoRequest();
                        photoTask = new ImageDownloadTask(photoView, PhotoViewDialog.this);
                        // From API 11 on, the task runs on the shared thread pool, so it is not
                        // queued behind other AsyncTasks on the default serial executor.
                        if (Build.VERSION.SDK_INT >= 11) {
                            photoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
                        } else {
                            photoTask.execute(request);
                        }
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {

                    }
                }).
                setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).
                check();
    }
    /**
     * Builds the request: the endpoint URL joined with File.separator, the app directory as the
     * target directory, and the contact's name as the file name. A contact with a server name is
     * addressed by storage id, any other by user id; the media id is the profile key.
     */
    public MediaRequest createPhotoRequest() {
        MediaRequest request = new MediaRequest();
        request.setUrl(Constants.ApiEndpoints.uploadFilesUrl+ File.separator+ Constants.ApiEndpoints.downloadPath);
        request.setDirectory(AppUtils.getAppDirectory().getPath());
        request.setFileName(contact.name);
        if (contact.hasServerName()) {
            request.setStorageId(contact.serverName);
        } else {
            request.setUserId(contact.getUserId());
        }

        request.setMediaId(contact.getProfileKey());

        return request;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A contact set through show() takes priority; saved state is read only when the system
        // has recreated the fragment with empty fields.
        if (contact == null && savedInstanceState != null) {
            contact = savedInstanceState.getParcelable("extra_user_details");
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back.
        outState.putParcelable("extra_user_details", contact);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // With the dim flag cleared, the screen behind stays undimmed; a touch outside the dialog
        // cancels it.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Activity activity = getActivity();
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        View rootView = inflater.inflate(R.layout.photo_view_fragment, container, false);

        initViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // Keeps the soft keyboard hidden while the dialog is shown.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onViewCreated(view, savedInstanceState);
        nameText.setText(getContact().getName());
        // Passes the server name when present, otherwise the raw userId field; loadProfilePhoto
        // treats a null here as "nothing to load".
        loadProfilePhoto(contact.getPhotoUri(), contact.hasServerName() ? contact.serverName : contact.userId);

    }
    private Bundle getUserBundle(){
        Bundle args = new Bundle();
        args.putParcelable("extra_user_details", contact);
        return args;
    }
    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
    public void setContact(Contact2 contact) {
        this.contact = contact;
    }

    public Contact2 getContact() {
        return contact;
    }
}
