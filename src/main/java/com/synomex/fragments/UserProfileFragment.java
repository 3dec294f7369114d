/*
 * Shows and edits the signed-in user's profile: picture, nickname, status, email, phone,
 * designation, web link and a list of extra info fields. Lifecycle calls drive the flow. onCreate
 * reads the initial-setup flag, onCreateView binds views and loads field tags on
 * ChatManager.dbQueue, and onActivityCreated sets up helpers, fills the text views from
 * AuthenticatedUser and loads the picture. Edits go to the server through chatService; on success
 * they update AuthenticatedUser and reach the views through uiHandler posts. A picked and cropped
 * image arrives in onActivityResult, is uploaded by ProfileUploadManager, and the outcome comes
 * back through the UploadListener2 callbacks.
 */
package com.synomex.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.UserProfileActivity;
import com.synomex.integration.UserTagStore;
import com.synomex.scroll.UploadListener2;
import com.synomex.image.AsyncImageLoader;
import com.synomex.image.ProfileUploadManager;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.FieldTagSync;
import com.synomex.model.UserContact;
import com.synomex.model.config.AppDefaults;
import com.synomex.network.Request;
import com.synomex.prefs.PreferenceStore;
import com.synomex.service.ChatManager;
import com.synomex.service.SettingsManager;
import com.synomex.service.UserService;
import com.synomex.utils.AppUtils;
import com.synomex.utils.BitmapUtils;
import com.synomex.utils.CameraManager;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FileUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThemeUtils;
import com.synomex.widgets.CustomTextViewWithImage;
import com.synomex.widgets.FieldViewFactory;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Several methods cast getActivity() to UserProfileActivity, so the fragment must be hosted by
 * that activity. It also passes itself as the selection listener to imagePicker and as the
 * listener to the upload manager.
 */
public class UserProfileFragment extends BaseFragment implements UploadListener2,
        BaseFragment.OnSelectionListener {

    public static final String TAG = "bb";
    private ImageView profileImage;
    private ProgressBar progressBar;
    private CustomTextViewWithImage editNameButton;
    private CustomTextViewWithImage editStatusButton;
    private CustomTextViewWithImage editEmailButton;
    private TextView webUrlView;
    private LinearLayout infoLayout, nameLayout, statusLayout;
    private ProgressWheel loadingWheel;
    private Uri imageUri;
    /**
     * Snapshot taken by loadProfileFields, with secondaryField holding the email. The update error
     * paths fall back to these values, and a successful edit does not refresh them, so they hold
     * whatever was loaded last.
     */
    private String statusText, nicknameText, secondaryField, imagePath,
            webUrl, phoneNumber, pictureUrl, designationId, designation;
    private ProfileUploadManager pictureUploader;
    private CameraManager imagePicker;
    /**
     * Created in onActivityCreated; each profile update reads the user id from it just before its
     * server call.
     */
    private PreferenceStore userIdProvider;
    /**
     * Read in onCreate from the arguments; when true, onCreateOptionsMenu hides two items and
     * shows the next item.
     */
    private boolean initialSetup;
    /**
     * Set by initChatService from onActivityCreated; updateField and saveTagValue both dereference
     * it, so they rely on that having run.
     */
    private UserService chatService;
    private TextView phoneView, nameView, statusView, designationView;

    /**
     * Always marks the fragment as not in initial setup, then hands it to
     * ChatUtils.replaceFragment under TAG for R.id.container, passing reload through unchanged.
     */
    public static UserProfileFragment newInstance(Context context, boolean reload) {

        UserProfileFragment fragment = new UserProfileFragment();
        setInitialSetupArgs(fragment, false);
        ChatUtils.replaceFragment(TAG, R.id.container, fragment, context, reload);
        return fragment;
    }

    /**
     * Replaces any existing arguments with a bundle holding only this flag. onCreate reads it
     * through getArguments(), which returns null for a fragment that never got arguments, so this
     * call is needed before the fragment is created.
     */
    public static void setInitialSetupArgs(Fragment fragment, boolean initialSetup) {

        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_initial_setup_profile", initialSetup);
        fragment.setArguments(bundle);
    }

    private View.OnClickListener onWebUrlClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Opens the profile link with whatever app handles ACTION_VIEW; webUrl comes from
            // loadProfileFields, and displayProfile hides this view when it is empty.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
            startActivity(i);
        }
    };

    private View.OnClickListener onPictureClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            LogUtils.trackAction(TAG + ", onClick(), Profile pic icon");
            // Passing this fragment lets imagePicker report the chosen source back to it; the
            // chosen picture then returns through onActivityResult.
            imagePicker.showImageSourceDialog(getActivity(), UserProfileFragment.this);
        }
    };

    private View.OnClickListener onNameEditClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            String screenTitle = getString(R.string.edit_profile_nickname_screen_title);
            LogUtils.trackAction(TAG + ", onClick(), " + screenTitle);
            // Mode 1 matches the nickname case of updateField. The current nameView text seeds the
            // editor, and making this fragment the target gives the editor a reference back to it.
            BaseFragment fragment = EditFieldFragment.newInstance(screenTitle,
                    nameView.getText().toString(), 1);
            fragment.setTargetFragment(UserProfileFragment.this, 0);
            ChatUtils.replaceFragment(EditFieldFragment.TAG, R.id.container,
                    fragment, getActivity(), true);
        }
    };

    private View.OnClickListener onEmailEditClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            String screenTitle = getString(R.string.edit_email_screen_title);
            LogUtils.trackAction(TAG + ", onClick(), " + screenTitle);
            // Mode 3 matches the email case of updateField; the editor is seeded from the email
            // button's current text.
            BaseFragment fragment = EditFieldFragment.newInstance(screenTitle,
                    editEmailButton.getText(), 3);
            fragment.setTargetFragment(UserProfileFragment.this, 0);
            ChatUtils.replaceFragment(EditFieldFragment.TAG, R.id.container,
                    fragment, getActivity(), true);
        }
    };

    private View.OnClickListener onStatusEditClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            String screenTitle = getString(R.string.edit_profile_status_screen_title);
            LogUtils.trackAction(TAG + ", onClick(), " + screenTitle);
            // Mode 2 matches the status case of updateField; this listener also serves taps on the
            // whole status row.
            BaseFragment fragment = EditFieldFragment.newInstance(screenTitle,
                    statusView.getText().toString(), 2);
            fragment.setTargetFragment(UserProfileFragment.this, 0);
            ChatUtils.replaceFragment(EditFieldFragment.TAG, R.id.container,
                    fragment, getActivity(), true);
        }
    };

    /**
     * It handles no messages and is only used for post(). Built with the no-argument constructor
     * while the fragment is constructed, it runs posted work on that thread's looper, so server
     * callbacks hand their view changes to that thread.
     */
    @SuppressLint("HandlerLeak")
    final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    View.OnClickListener onTagClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each row carries its FieldTagSync as its view tag, and updateTagView later finds the
            // same row by that object.
            final FieldTagSync tag = (FieldTagSync) v.getTag();
            final String displayTitle = tag.getValue();
            // Tags whose value equals AppDefaults.defaultUserId, ignoring case, open no editor.
            // Neither do tags without an owner, since both branches read the owner's kind and
            // name.
            if (AppDefaults.defaultUserId.equalsIgnoreCase(displayTitle))
                return;
            if (tag.getOwner() == null)
                return;
            // 1 = text field, 2 = date field
            switch (tag.getOwner().getKind()) {
                case 1: {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View edit = inflater.inflate(R.layout.input_dailog_layout, null);
                    final EditText input = (EditText) edit.findViewById(R.id.etInput);
                    TextView textView = (TextView) edit.findViewById(R.id.tvInputTitle);
                    textView.setText(tag.getOwner().getSortName());
                    // Prefilled from getCreatedOn(). updateTagView writes each successfully saved
                    // value there, so after a save the dialog reopens with that value.
                    input.setText(tag.getCreatedOn());
                    AppUtils.showInputDialog(getActivity(), edit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling saves nothing. The typed text is sent as is, and an empty
                            // string later shows as the none label.
                            saveTagValue(tag, input.getText().toString());
                        }
                    });

                    break;
                }
                case 2: {
                    AppUtils.showDatePicker(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Starts from the current instant and replaces only year, month and
                            // day, so the time of day stays at the moment of picking. monthOfYear
                            // is zero-based like Calendar.MONTH and is passed unchanged; picking
                            // the third month gives 2 in both.
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, monthOfYear);
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            // The same pattern as onUploadSuccess; for date rows, updateTagView
                            // parses this string back with AppUtils.parseDate before display.
                            String dateString = AppUtils.formatDate(calendar.getTimeInMillis(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            saveTagValue(tag, dateString);
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Must run before anything that touches these views. It wires the three edit buttons and the
     * picture and link taps, and colours the info heading with the current user's secondary accent
     * from ThemeUtils.
     */
    private void bindViews(View rootView) {

        profileImage = rootView.findViewById(R.id.user_profile_imageview);
        editNameButton = rootView.findViewById(R.id.edit_user_profile_view);
        editStatusButton = rootView.findViewById(R.id.edit_user_status_view);
        editEmailButton = rootView.findViewById(R.id.edit_user_email_view);
        progressBar = rootView.findViewById(R.id.progress_bar_view);
        webUrlView = rootView.findViewById(R.id.user_webUrl_text);
        infoLayout = rootView.findViewById(R.id.userInfoLayout);
        loadingWheel = rootView.findViewById(R.id.loading_wheel);
        editNameButton.setEditImageButtonListener(onNameEditClick);
        editStatusButton.setEditImageButtonListener(onStatusEditClick);
        editEmailButton.setEditImageButtonListener(onEmailEditClick);
        editNameButton.setTextColor(getResources().getColor(android.R.color.black));
        editStatusButton.setTextColor(getResources().getColor(android.R.color.black));
        editEmailButton.setTextColor(getResources().getColor(android.R.color.black));
        profileImage.setOnClickListener(onPictureClick);
        webUrlView.setOnClickListener(onWebUrlClick);
        nameLayout = rootView.findViewById(R.id.nameLayout);
        statusLayout = rootView.findViewById(R.id.statusLayout);
        nameView = rootView.findViewById(R.id.name);
        statusView = rootView.findViewById(R.id.status);
        phoneView = rootView.findViewById(R.id.phoneNumber);
        designationView = rootView.findViewById(R.id.designationTextView);
        // Tapping anywhere on the status row opens the same editor as the status edit button.
        statusLayout.setOnClickListener(onStatusEditClick);
        TextView tvTile = rootView.findViewById(R.id.infoTv);
        tvTile.setTextColor(ContextCompat.getColor(getActivity(), ThemeUtils.getSecondaryAccentColorRes(AuthenticatedUser.getInstance())));
    }

    private void addTagView(FieldTagSync fieldTag) {
        // FieldViewFactory is given the activity, so a detached fragment adds no row. A null view
        // returned by the factory is also skipped.
        if (getActivity() == null)
            return;
        View fieldView = FieldViewFactory.createUserFieldView(getActivity(), infoLayout, fieldTag, onTagClick);
        if (fieldView != null)
            infoLayout.addView(fieldView);
    }

    private void saveTagValue(final FieldTagSync fieldTag, final String value) {
        // Both checks run before any JSON is built. With no network a toast ends the call. With a
        // closed server connection a reconnect starts, but this edit is dropped and must be
        // submitted again.
        if (!AppUtils.isNetworkAvailable(getAppContext())) {
            AppUtils.showToast(getAppContext(), R.string.network_connection_not_available);
            return;
        }
        if (!chatService.isConnected()) {
            chatService.connect();
            AppUtils.showToast(getAppContext(), "Server connection error.");
            return;
        }
        // Null means building the JSON threw; the edit is then abandoned without a message.
        JSONArray jsonElements = buildTagJson(fieldTag, value);
        if (jsonElements == null)
            return;
        chatService.updateFieldTags(jsonElements, new ChatManager.ResponseCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                LogUtils.info(TAG + ":updateUserFieldTag :: onSuccess");
                // The reply is merged into the stored tags for the current user before the row
                // text changes. On error only a log line is written, and the row keeps its old
                // value.
                FieldTagSync.syncFieldTags(getAppContext(), AuthenticatedUser.getInstance().getUserId(), data);
                updateTagView(fieldTag, value);
            }

            @Override
            public void onError(JSONObject data) {
                LogUtils.info(TAG + ":updateUserFieldTag :: onError");
            }
        });
    }

    private void updateProfileStatus(final String status) {

        // The user id is read before the request and captured for updateProfile in the success
        // callback.
        String userId = userIdProvider.getUserId();
        chatService.fetchByPhone(status, new ChatManager.ResponseCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                LogUtils.info(TAG + ":updateProfileStatus :: onSuccess");
                // Only the status argument is non-null; the name and email parameters are passed
                // as null. setStatusText then posts the view change.
                AuthenticatedUser.getInstance().updateProfile(getAppContext(), userId, status, null, null);
                setStatusText(status);
            }

            @Override
            public void onError(JSONObject data) {
                LogUtils.info(TAG + ":updateProfileStatus :: onError");
                // Restores the status loaded by the last loadProfileFields, or an empty string,
                // then shows the failure toast.
                setStatusText(TextUtils.isEmpty(statusText) ? "" : statusText);
                AppUtils.showToast(getAppContext(), R.string.failed_update_profile);
            }
        });
    }

    /**
     * Rebuilds the cached picture under cacheKey. The old memory entry is dropped only when
     * targetView is non-null. The file is then decoded and cropped to 128 by 128, its orientation
     * is fixed from the file, and the result goes to the memory cache. The compressed file-cache
     * copy is made from the decoded bitmap rather than from orientedBitmap. An undecodable file
     * returns after the removal, so nothing new is stored.
     */
    public static void loadPicture(String cacheKey, String imagePath,
                                   ImageView targetView) {

        if (App.getInstance().isBitmapCached(cacheKey) && targetView != null) {
            App.getInstance().removeCachedBitmap(cacheKey);
        }
        Bitmap bitmap = BitmapUtils.decodeFileScaledMode(imagePath, 128, 128, BitmapUtils.ScaleMode.CROP);
        if (bitmap == null) {
            return;
        }
        Bitmap orientedBitmap = AppUtils.fixOrientation(bitmap, new File(imagePath));
        App.getInstance().cacheBitmap(cacheKey, orientedBitmap);
        Bitmap small_bitmap = AppUtils.compressBitmap(bitmap);
        FileUtils.saveToCache(small_bitmap, cacheKey);
    }

    private void showProgress(boolean flag) {

        // GONE rather than INVISIBLE, so the bar takes no layout space while hidden.
        progressBar.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the one-element array for updateFieldTags. tagID comes from the tag's value, value is
     * the new text, createdOn comes from the owner's notes and name from the owner's sort name.
     * Any exception, including a null owner, is printed and returns null, which saveTagValue
     * treats as nothing to send.
     */
    private JSONArray buildTagJson(FieldTagSync fieldTag, String value) {
        try {
            JSONArray jsonParams = new JSONArray();
            JSONObject jsonTag = new JSONObject();
            jsonTag.put("tagID", fieldTag.getValue());
            jsonTag.put("value", value);
            jsonTag.put("createdOn", fieldTag.getOwner().getNotes());
            jsonTag.put("name", fieldTag.getOwner().getSortName());
            jsonParams.put(jsonTag);
            return jsonParams;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private void setLoadingVisible(boolean visibility) {
        // Toggled by loadInfoTags around the tag query; hidden again once the rows have been
        // added.
        loadingWheel.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    private void updateTagView(final FieldTagSync currTag, final String value) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Date rows parse the stored ISO-style string and show it with the pattern MMM dd,
                // yyyy. Other rows show the raw text, or the none label when it is empty, and get
                // link mode reapplied to the value view.
                if (currTag.getOwner().getKind() == 2) {
                    TextView textView = (TextView) infoLayout.findViewWithTag(currTag).findViewById(R.id.valueTextView);
                    textView.setText(AppUtils.formatDate("MMM dd, yyyy", AppUtils.parseDate(value)));
                } else {
                    TextView textView = (TextView) infoLayout.findViewWithTag(currTag).findViewById(R.id.valueTextView);
                    textView.setText(TextUtils.isEmpty(value) ? App.getInstance().getApplicationContext().getString(R.string.label_none) : value);
                    FieldViewFactory.applyLinkMode((TextView) infoLayout.findViewWithTag(currTag).findViewById(R.id.valueTextView), true);
                }
                // Keeping the saved value in createdOn is what lets the next edit dialog open
                // prefilled with it.
                currTag.setCreatedOn(value);
            }
        });
    }

    private void updateProfileNickname(final String nickname) {

        // Same flow as the status update. The nickname goes out through chatService.fetchBySearch.
        // Success stores it as the only non-null updateProfile argument, and an error puts back
        // the last loaded nicknameText.
        String userId = userIdProvider.getUserId();
        chatService.fetchBySearch(nickname, new ChatManager.ResponseCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                LogUtils.info(TAG + ":updateProfileNickname :: onSuccess");
                AuthenticatedUser.getInstance().updateProfile(getAppContext(), userId, null, nickname, null);
                setNameText(nickname);
            }
            @Override
            public void onError(JSONObject data) {
                LogUtils.info(TAG + ":updateProfileNickname :: onError");
                setNameText(TextUtils.isEmpty(nicknameText) ? "" : nicknameText);
                AppUtils.showToast(getAppContext(), R.string.failed_update_profile);
            }
        });
    }

    private void updateProfileEmail(final String email) {

        // The email goes out through chatService.updateEmail. Success stores it as the only
        // non-null updateProfile argument and shows it, while an error restores secondaryField
        // from the last loadProfileFields.
        String userId = userIdProvider.getUserId();
        chatService.updateEmail(email, new ChatManager.ResponseCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                LogUtils.info(TAG + ":updateProfileEmailId :: onSuccess");
                AuthenticatedUser.getInstance().updateProfile(getAppContext(), userId, null,
                        null, email);
                setEmailText(email);
            }
            @Override
            public void onError(JSONObject data) {
                LogUtils.info(TAG + ":updateProfileEmailId :: onError");
                setEmailText(TextUtils.isEmpty(secondaryField) ? "" : secondaryField);
                AppUtils.showToast(getAppContext(), R.string.failed_update_profile);
            }
        });
    }

    private void setNameText(final String name) {

        // Only the view changes here. The stored name was already written by updateProfile on the
        // success path.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                nameView.setText(name);
            }
        });
    }

    private void setStatusText(final String status) {

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on both the success and error paths, so the in-memory status matches the
                // text shown after each update attempt.
                AuthenticatedUser.getInstance().setStatus(status);
                statusView.setText(status);
            }
        });
    }

    private void validateAndSave() {

        // Only an empty name blocks this. Otherwise the profile verification date is set to now;
        // no server call or navigation follows here.
        if (TextUtils.isEmpty(nameView.getText().toString())) {
            AppUtils.showToast(getActivity(), R.string.validation_name_empty);
            return;
        }
        AuthenticatedUser.getInstance().setProfileVerificationDate(ChatUtils.now());
    }

    private void setEmailText(final String email) {

        // Unlike the name and status, an empty email is shown as is, with no none label.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                editEmailButton.setText(email);
            }
        });
    }

    private void displayProfile() {

        try {
            // Must come first: it fills the fields read below, plus pictureUrl and nicknameText,
            // which onActivityCreated reads right after this returns.
            loadProfileFields();
            // Empty values show the none label, except the email, which is set as is.
            nameView.setText(TextUtils.isEmpty(nicknameText) ? getString(R.string.label_none) : nicknameText);
            statusView.setText(TextUtils.isEmpty(statusText) ? getString(R.string.label_none) : statusText);
            phoneView.setText(TextUtils.isEmpty(phoneNumber) ? getString(R.string.label_none) : phoneNumber);
            designationView.setText(TextUtils.isEmpty(designation) ? getString(R.string.label_none) : designation);
            editEmailButton.setText(secondaryField);
            // An empty link hides its view. Otherwise the text is read as HTML, web addresses in
            // it are linkified, and LinkMovementMethod passes taps on those links through.
            if (TextUtils.isEmpty(webUrl)) {
                webUrlView.setVisibility(View.GONE);
            } else {
                webUrlView.setTextColor(getResources().getColor(R.color.holo_blue_light));
                webUrlView.setAutoLinkMask(Linkify.WEB_URLS);
                webUrlView.setText(Html.fromHtml(webUrl));
                webUrlView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } catch (Exception ex) {
            // Any exception is logged, leaving the views not yet set as they were.
            LogUtils.logThrowable(TAG, ex);
        }
    }

    private void uploadPicture(String filePath) {

        try {
            // ProfileUploadManager is a shared instance, so a running upload blocks a new one. The
            // new file is then not submitted, and this fragment is not registered for that upload.
            // Each submitted upload gets a fresh key from AppUtils.generateId.
            pictureUploader = ProfileUploadManager.getInstance();
            if (!pictureUploader.isUploading()) {
                pictureUploader.setFilePath(filePath);
                pictureUploader.setProfileKey(AppUtils.generateId());
                // Registering through both addListener and setListener sends the result to
                // onUploadSuccess or onUploadFailed.
                pictureUploader.addListener(this);
                pictureUploader.setListener(this);
                pictureUploader.submit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initChatService() {

        // Uses the activity context, so it must run while attached; onActivityCreated calls it
        // before any edit can be made.
        chatService = UserService.getInstance(getActivity());
    }

    private void loadProfileFields() {

        // Copies the current AuthenticatedUser values into fields. designationId takes the profile
        // key, and designation comes from loadDesignation.
        AuthenticatedUser user = AuthenticatedUser.getInstance();
        imagePath = user.getProfilePhotoPath();
        statusText = user.getStatus();
        nicknameText = user.getName();
        secondaryField = user.getEmail();
        webUrl = user.getWebUrl();
        phoneNumber = user.getPhone();
        designationId = user.getProfileKey();
        pictureUrl = user.getProfileThumbUrl();
        designation = user.loadDesignation();
    }

    private void loadProfileImage(Context context, String pictureUrl,
                                  ImageView targetView, String nameText) {
        // Creates a new loader per call and passes the display name along with the URL and target
        // view.
        AsyncImageLoader imageLoader = new AsyncImageLoader(context);
        imageLoader.loadImage(pictureUrl, nameText, targetView);
    }

    private void loadInfoTags() {
        // Returns at once when SettingsManager reports configured, so no rows and no loading wheel
        // appear.
        if (SettingsManager.isConfigured())
            return;
        setLoadingVisible(true);
        // The store query runs on ChatManager.dbQueue. The activity is checked after it, because
        // the fragment can detach while the query runs, and the rows are then added on the UI
        // thread.
        ChatManager.dbQueue.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<FieldTagSync> tags = UserTagStore.listByUser
                            (getActivity(), AuthenticatedUser.getInstance().getUserId(), 1);
                    if (getActivity() == null)
                        return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (tags != null) {
                                if (!tags.isEmpty()) {
                                    for (final FieldTagSync fieldTag : tags) {
                                        // Null tags and tags with a null value are skipped; a null
                                        // or empty list just hides the wheel.
                                        if (fieldTag != null && fieldTag.getValue() != null)
                                            addTagView(fieldTag);
                                    }
                                }
                            }
                            setLoadingVisible(false);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });


    }

    public void setActionBarTitle() {

        // Requires a UserProfileActivity host; any other activity makes this cast throw
        // ClassCastException.
        UserProfileActivity activity = (UserProfileActivity) getActivity();
        activity.setToolbarTitle(getResources().getString(R.string.profile));
    }

    /**
     * Entry point for edited profile text. It runs the same network and connection checks as
     * saveTagValue, then the mode picks the update; a mode outside the three cases makes no call.
     */
    public void updateField(int mode, String value) {

        if (!AppUtils.isNetworkAvailable(getAppContext())) {
            AppUtils.showToast(getAppContext(), R.string.network_connection_not_available);
            return;
        }
        if (!chatService.isConnected()) {
            chatService.connect();
            // A closed connection starts a reconnect, but this edit is dropped.
            AppUtils.showToast(getAppContext(), R.string.error_msg_server_connection_error);
            return;
        }
        // 1 = nickname, 2 = status, 3 = email
        switch (mode) {
            case 1:
                updateProfileNickname(value);
                break;
            case 3:
                updateProfileEmail(value);
                break;
            case 2:
                updateProfileStatus(value);
                break;
        }
    }

    @Override
    public void onSessionUpdate(Request request, ApiError error) {
    }

    @Override
    public void onUploadSuccess() {

        // The picture is recorded at the fixed temp file from
        // CameraManager.getTempImageFile("me"), with the current time in the same ISO-style
        // pattern used for date tags. Both are stored and set on the in-memory user before
        // imagePath and pictureUrl are refreshed.
        LogUtils.info(TAG + ": " + "onUploadSuccess");
        final String absolutePath = CameraManager.getTempImageFile("me").getAbsolutePath();
        final AuthenticatedUser user = AuthenticatedUser.getInstance();
        final String date = AppUtils.formatDate(ChatUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        AuthenticatedUser.updatePhotoAndDownloadDate(getAppContext(), user.getUserId(), absolutePath, date);
        user.setProfilePhotoUpdateDate(date);
        imagePath = absolutePath;
        pictureUrl = user.getProfileThumbUrl();
        // Tells the host activity that the picture changed; skipped when the fragment is detached.
        if (getActivity() != null)
            ((UserProfileActivity) getActivity()).setProfileChanged(true);
        // View work runs only while the fragment is visible; otherwise the dimmed, unclickable
        // state set in onActivityResult is not undone here.
        if (isVisible()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showProgress(false);
                    // loadPicture refreshes the memory and file caches keyed by the thumb URL,
                    // then loadProfileImage puts it in the view. The alpha and clickability reset
                    // undoes what onActivityResult set before the upload.
                    loadPicture(user.getProfileThumbUrl(), imagePath, UserProfileFragment.this.profileImage);
                    loadProfileImage(getAppContext(), user.getProfileThumbUrl(),
                            profileImage, user.getName());
                    profileImage.setAlpha(1.0f);
                    profileImage.setClickable(true);
                }
            });
        }
    }

    @Override
    public void onUploadFailed() {

        LogUtils.info(TAG + ": " + "onUploadFailed");
        // Restores the view to the bitmap cached under the thumb URL, or the placeholder drawable
        // when none is cached, with full opacity and taps enabled again.
        if (isVisible()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showProgress(false);
                    profileImage.setAlpha(1.0f);
                    Bitmap cached_bitmap = App.getInstance().getCachedBitmap(AuthenticatedUser.getInstance().getProfileThumbUrl());
                    if (cached_bitmap == null)
                        profileImage.setImageResource(R.drawable.ic_people_picture);
                    else
                        profileImage.setImageBitmap(cached_bitmap);
                    profileImage.setClickable(true);
                }
            });
        }
    }

    /**
     * Reloads the profile fields and resets the picture to the contact placeholder, ending the
     * upload look. The text views are not updated by this.
     */
    public void refreshProfileImage() {

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                loadProfileFields();
                UserProfileFragment.this.profileImage.setImageResource(R.drawable.ic_contact_picture);
                profileImage.setAlpha(1.0f);
                profileImage.setClickable(true);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Order matters. imagePicker and userIdProvider serve the click handlers, chatService
        // serves every update, and displayProfile fills pictureUrl and nicknameText before
        // loadProfileImage reads them.
        super.onActivityCreated(savedInstanceState);
        imagePicker = CameraManager.getInstance(this);
        userIdProvider = new PreferenceStore(getAppContext());
        setActionBarTitle();
        initChatService();
        displayProfile();
        loadProfileImage(getAppContext(), pictureUrl, profileImage, nicknameText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK is ignored, whatever the request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            switch (requestCode) {
                // Code 100 uses the URI imagePicker already holds. Code 103 takes it from the
                // result intent and hands it to imagePicker first. Both then call
                // cropImage(false).
                case 100:
                    imageUri = imagePicker.getPhotoUri();
                    imagePicker.cropImage(false);
                    break;
                case 103:
                    if (data == null)
                        return;
                    imageUri = data.getData();
                    imagePicker.setPhotoUri(imageUri);
                    imagePicker.cropImage(false);
                    break;
                case 106: {

                    if (data == null)
                        return;

                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        try {
                            // The extras carry a URI under return-data for the preview and a file
                            // path under cropped-image-path for the upload.
                            Uri croppedUri = extras.getParcelable("return-data");
                            String filePath = extras.getString("cropped-image-path");
                            // The network is checked before the view changes, so an offline
                            // attempt leaves the current picture untouched.
                            if (!AppUtils.isNetworkAvailable(getAppContext())) {
                                AppUtils.showToast(getAppContext(),
                                        R.string.network_connection_not_available);
                                return;
                            }
                            if (croppedUri == null) {
                                AppUtils.showToast(getAppContext(),
                                        getString(R.string.picture_load_failed));
                                return;
                            }
                            // Dimming, showing the crop and disabling taps mark the upload as
                            // running. onUploadSuccess, onUploadFailed and refreshProfileImage
                            // each restore alpha and clickability.
                            profileImage.setAlpha(0.4f);
                            profileImage.setImageURI(croppedUri);
                            profileImage.setClickable(false);
                            showProgress(true);
                            uploadPicture(filePath);

                        } catch (Exception ex) {
                            LogUtils.logThrowable(TAG, ex);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as the loaded profile values across
        // configuration changes; the options menu is enabled so onCreateOptionsMenu gets called.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        initialSetup = getArguments().getBoolean("extra_initial_setup_profile");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.profile_menu, menu);
        // During initial setup the full-screen and linkdin items are hidden and next is shown;
        // otherwise the inflated menu is left as is.
        if (initialSetup) {
            menu.findItem(R.id.action_full_screen).setVisible(false);
            menu.findItem(R.id.menu_linkdin).setVisible(false);
            menu.findItem(R.id.menu_next).setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.user_profile_layout, container, false);
        // bindViews runs before loadInfoTags, because the tag rows go into infoLayout and the
        // wheel it toggles is bound there.
        bindViews(rootView);
        loadInfoTags();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        LogUtils.trackAction(TAG + ", onOptionsItemSelected(), " + AppUtils.describeMenuItem(item, true));
        switch (item.getItemId()) {
            case R.id.action_full_screen: {
                // Opens the full-screen photo only when a photo exists for pictureUrl; the item
                // counts as handled either way.
                if (UserContact.checkProfilePhotoExists(pictureUrl)) {
                    ProfilePhotoFragment.newInstance(getActivity(), imagePath,
                            userIdProvider.getUserId(), nicknameText,
                            designationId, pictureUrl, false,
                            false, null);
                }
                break;
            }
            // Handled with no action.
            case R.id.menu_linkdin:
                break;
            // Runs the name check and, when it passes, stamps the verification date.
            case R.id.menu_next: {
                validateAndSave();
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        // True marks the three listed items as handled; any other item was returned to super
        // above.
        return true;
    }

    /**
     * Notifies the host each time the fragment resumes; like setActionBarTitle, it assumes a
     * UserProfileActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((UserProfileActivity) getActivity()).onProfileFragmentResumed();
    }
}
