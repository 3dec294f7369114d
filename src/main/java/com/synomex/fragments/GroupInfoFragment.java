/*
 * Shows and manages a single group or broadcast list: its name, creator and date line, icon,
 * member list and the actions on them. The group arrives as a Parcelable in the arguments, and
 * onCreate and onActivityCreated turn it into groupId and the bound views. A CursorLoader feeds
 * the member list, and GroupService callbacks return to onSuccess and onFailure, which post UI
 * work through mainHandler and check isVisible() first. Icon changes run from image pick, to crop,
 * to upload, to the upload callbacks. Tapping a member opens the nested MemberOptionsDialog, which
 * calls back into this fragment through its target fragment.
 */
package com.synomex.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.CloneGroupActivity;
import com.synomex.MainActivity;
import com.synomex.TermsAndConditionAppCompactActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.UserProfileActivity;
import com.synomex.ViewContactActivity;
import com.synomex.adapter.OptionsAdapter;
import com.synomex.adapter.ParticipantListAdapter2;
import com.synomex.broadcastreceiver.GroupUpdateEventReceiver;
import com.synomex.database.DatabaseContract;
import com.synomex.displayer.RoundedImageTransformer;
import com.synomex.image.AsyncImageLoader;
import com.synomex.image.ProfileUploadManager;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.model.config.AppDefaults;
import com.synomex.model.Group;
import com.synomex.model.GroupMember;
import com.synomex.model.UserContact;
import com.synomex.model.integration.FeatureGate;
import com.synomex.network.Request;
import com.synomex.network.Response;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.ClientEvent;
import com.synomex.request.ContactFavoriteEvent;
import com.synomex.scroll.CreateTeamListener;
import com.synomex.scroll.MemberChangeListener;
import com.synomex.scroll.ResponseListener;
import com.synomex.scroll.UploadListener2;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupService;
import com.synomex.service.IntegrationLoader;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.CameraManager;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FontUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThemeUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own loader, click, upload and GroupService callback, so every result comes
 * back to methods in this class. Progress dialogs and icon dimming set before a request are undone
 * in those callbacks.
 */
public class GroupInfoFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, AdapterView.OnItemClickListener, CreateTeamListener, MemberChangeListener, UploadListener2, ResponseListener, BaseFragment.OnSelectionListener, GroupService.GroupCallback {

    public static final String TAG = "";

    private TextView nameView;
    private ListView participantsList;
    private TextView createdView;

    private ImageView iconView;

    /**
     * Set in onCreate from the arguments or saved state, and reloaded from the database in
     * onResume and onGroupIconUpdated. Most methods dereference it without a null check, so
     * onActivityCreated finishes the activity when it is null.
     */
    private Group groupDetails;
    private Uri imageUri;
    private ProfileUploadManager imageUploader;
    private ParticipantListAdapter2 participantsAdapter;

    /**
     * Only refreshIcon assigns this, and only to true. It makes onIconClicked open the full photo
     * rather than the image source picker.
     */
    private boolean hasIconCached;
    private Button deleteButton;
    private Button messageButton;
    /**
     * Copied from groupDetails in onActivityCreated. Loader queries, member payloads and the
     * membership message filter all key on it.
     */
    private String groupId;
    private ProgressDialog progressDialog;

    private CameraManager imageHelper;

    private LinearLayout.LayoutParams messageButtonParams;
    /**
     * Read from the bundle key "extra_can_show_msg_button" in onCreate or onViewStateRestored, and
     * applied in onActivityCreated unless the user is a customer.
     */
    private boolean canShowMessageButton;
    private int orientation;
    private LinearLayout buttonLayout;
    private ImageButton editButton;
    private GroupUpdateEventReceiver chatReceiver;


    /**
     * Every callback that touches views posts through this handler. onPause clears all pending
     * posts, so queued UI work is dropped once the fragment pauses.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Recorded by addToContacts just before it launches the system contact insert screen.
     */
    private String pendingPhone;
    private String pendingMemberId;

    /**
     * Shared by the delete button's confirm dialog. An admin removes the whole group and anyone
     * else deletes it. Either way the outcome returns through onSuccess or onFailure with this
     * fragment as the GroupCallback.
     */
    private DialogInterface.OnClickListener confirmDeleteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (groupDetails.isAdmin()) {
                GroupService.getInstance().removeGroup(groupDetails.groupId, GroupInfoFragment.this);
            } else {
                GroupService.getInstance().deleteGroup(groupDetails.groupId, GroupInfoFragment.this);
            }
        }
    };

    /**
     * The list sits inside a scrolling parent. On finger down the parent is told not to intercept,
     * and on finger up interception is allowed again, so the inner list scrolls on its own. The
     * event is forwarded to the view's own onTouchEvent and always reported as consumed.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            v.onTouchEvent(event);
            return true;
        }

    };

    /**
     * GroupUpdateEventReceiver, registered in onResume, sends messages here. Codes 100 and 101 are
     * the only ones handled, and any other code is ignored.
     */
    private Handler membershipHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 100: // fall through
                    // A String payload is treated as a group id. A message for another group is
                    // ignored, while a non-String payload skips the filter and still raises the
                    // alert.
                    if(groupId == null) return;
                    if(msg.obj == null) return;
                    if(msg.obj instanceof String){
                        if((String)msg.obj == null) return;
                        if(groupId != null && !((String)msg.obj).equals(groupId)) {
                            return;
                        }
                    }
                    AppUtils.showAlert(getActivity(), groupDetails.isPublic ? R.string.no_longer_member_this_broadcast : R.string.no_longer_member_this_group, false,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MainActivity.launchGroupScreen(getActivity());
                                }
                            });
                case 101:

                    MainActivity.launchGroupScreen(getActivity());
                    break;
                default:
                    return;
            }
        }
    };

    /**
     * Picks the confirm text from two flags. For example, a public list where the user is admin
     * gives delete_and_exit_broadcast_alert_msg, and a private group where the user is not admin
     * gives leave_xx_group_alert_msg. The caller formats the string with the group name.
     */
    public static int getExitMessageRes(Group group) {
        int msgRes;
        if (group.isPublic) {
            if (group.isAdmin()) {
                msgRes = R.string.delete_and_exit_broadcast_alert_msg;
            } else {
                msgRes = R.string.leave_xx_broadcast_alert_msg;
            }
        } else {
            if (group.isAdmin()) {
                msgRes = R.string.delete_and_exit_group_alert_msg;
            } else {
                msgRes = R.string.leave_xx_group_alert_msg;
            }
        }
        return msgRes;
    }

    /**
     * The fragment is placed in R.id.container as part of creating it, so callers receive an
     * instance that is already being shown. The two extras set here are the keys onCreate reads
     * back.
     */
    public static GroupInfoFragment newInstance(
            Context context,
            Group group,
            boolean canShowMsgButton,
            boolean addToBackStack) {
        GroupInfoFragment iFragment = new GroupInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable("extra_group_details", group);
        args.putBoolean("extra_can_show_msg_button", canShowMsgButton);
        iFragment.setArguments(args);
        ChatUtils.replaceFragment(GroupInfoFragment.TAG, R.id.container, iFragment, context, addToBackStack);
        return iFragment;
    }

    /**
     * Copies the new image date from the server response onto the group. When the response has no
     * such date, it falls back to the current time as a string. Then it saves the profile image
     * fields and restores the icon to full opacity and makes it clickable again after the upload
     * dimmed it.
     */
    public static void updateGroupIcon(
            Activity activity,
            String tempPath,
            Response response,
            Group group,
            ImageView icon
    ) {
        group.imageUpdateDate = getImageUpdateDate(response);
        group.profilePic = tempPath;
        if (group.imageUpdateDate == null) {
            String epoch = String.valueOf(ChatUtils.now());
            group.imageUpdateDate = AppUtils.emptyIfNull(epoch);
        }
        group.updateProfileImage();
        if (activity != null) {
            if (activity instanceof Activity) {
                UserProfileFragment.loadPicture(group.groupId, tempPath, icon);
                icon.setAlpha(1f);
                icon.setClickable(true);
            }
        }
    }

    /**
     * Each call makes a new AsyncImageLoader. It passes the thumbnail URL together with the group
     * name, using "" when the name is empty, so a missing name never reaches the loader as null.
     */
    private void loadIcon(Context context, Group group, ImageView view) {
        if (group != null) {
            String groupName = AppUtils.isEmpty(group.groupName) ? "" : group.groupName;
            AsyncImageLoader imageLoader = new AsyncImageLoader(context);
            imageLoader.loadImage(group.profileThumbUrl, groupName, view);
        }
    }

    /**
     * Wraps one member under the extra key "Member" and sends it as a global broadcast with the
     * given action.
     */
    public static void sendMemberBroadcast(Context context, String action, GroupMember member) {
        Intent bIntent = new Intent(action);
        Bundle b = new Bundle();
        b.putParcelable("Member", member);
        bIntent.putExtras(b);
        context.sendBroadcast(bIntent);
    }

    /**
     * Caches the views that later methods use without looking them up again, and wires the clicks
     * to this fragment's onClick. The edit button and icon only get click listeners when
     * canEditGroup() is true; otherwise the edit button stays invisible and the icon does nothing.
     */
    private void bindViews(View v) {
        nameView = (TextView) v.findViewById(R.id.group_name_tv);
        createdView = (TextView) v.findViewById(R.id.group_created_at_tv);
        participantsList = (ListView) v.findViewById(R.id.participant_group_list);
        iconView = (ImageView) v.findViewById(R.id.group_iv_icon);
        nameView.setTypeface(FontUtils.getRegularTypeface(getAppContext()));
        createdView.setAlpha(0.5f);
        createdView.setTypeface(Typeface.DEFAULT);

        participantsList.setOnTouchListener(touchListener);
        participantsList.setOnItemClickListener(this);

        TextView view = (TextView) v.findViewById(R.id.add_participant_view);
        view.setOnClickListener(this);
        deleteButton = (Button) v.findViewById(R.id.delete_group_button);
        deleteButton.setOnClickListener(this);
        messageButton = (Button) v.findViewById(R.id.buttonMessage);
        buttonLayout = (LinearLayout) v.findViewById(R.id.button_layout);
        editButton = (ImageButton) v.findViewById(R.id.edit_button);
        editButton.setVisibility(View.INVISIBLE);
        if (canEditGroup()) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(this);
            iconView.setOnClickListener(this);
        }
        deleteButton.setBackgroundDrawable(ThemeUtils.getRoundRectDrawable(getActivity(), IntegrationLoader.pendingKey));
        messageButton.setBackgroundDrawable(ThemeUtils.getRoundRectDrawable(getActivity(), IntegrationLoader.pendingKey));

        setParticipantTextColor(v);
    }


    /**
     * Because && binds tighter than ||, the dialog opens when the member is in the stored user id
     * list, or when the member's privacy setting allows it. If neither holds, the tap does
     * nothing. The dialog gets this fragment as its target so its choices can call back here.
     */
    private void showMemberOptions(Contact2 member, String groupId) {
        FragmentManager manager = getFragmentManager();
        if (AppDefaults.hasStoredUserIds() && AppDefaults.getStoredUserIdsDedup().contains(member.getUserId())
                || UserContact.isPrivacyAllowed(member.getPrivacyAbout(), member.isWhiteListed())) {
            MemberOptionsDialog memberOptionsDialog = MemberOptionsDialog.newInstance(member, groupId);
            memberOptionsDialog.setTargetFragment(this, 0);
            memberOptionsDialog.show(manager, "dialog");
        }
    }

    /**
     * Loads the icon from the group's thumbnail URL, using the temp file named after the group as
     * the local path. It also undoes the dimming applied during an upload.
     */
    public static void showGroupIcon(Group group, ImageView iconView) {
        File temp = CameraManager.getTempImageFile(group.groupName);
        String icon = temp.getAbsolutePath();
        UserProfileFragment.loadPicture(group.profileThumbUrl, icon, iconView);
        iconView.setAlpha(1f);
        iconView.setClickable(true);
    }

    /**
     * Builds the single-member payload that addGroupMember and removeGroupMember expect. It takes
     * the name from the on-screen label rather than from groupDetails, so a rename shown by
     * setGroupNameLabel is already reflected.
     */
    private Group buildGroupWithMember(GroupMember member) {
        Group group = new Group();
        group.groupId = groupId;
        group.groupName = TextUtils.isEmpty(nameView.getText().toString()) ? "" : nameView.getText().toString();
        group.members = new ArrayList<>();
        group.members.add(member);
        return group;
    }

    private void setAddParticipantVisible(boolean visible) {
        View view = getView();
        if (view == null) {
            return;
        }
        view.findViewById(R.id.add_participant_view).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null when the body is not valid JSON. The caller, updateGroupIcon, then falls back
     * to the current time.
     */
    public static String getImageUpdateDate(Response resp) {
        String processed = null;
        try {
            JSONObject json = new JSONObject(resp.getResponseBody());
            String imageUpdateDate = (String) AppUtils.getJsonValue(json, "imageUpdateDate");
            processed = (imageUpdateDate);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return processed;
    }

    /**
     * The click listener is attached even when the button is hidden. The early return only guards
     * the case where the view has been destroyed.
     */
    private void setMessageButtonVisible(boolean visible) {
        View view = getView();
        if (view == null) {
            return;
        }
        view.findViewById(R.id.buttonMessage).setVisibility(visible ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.buttonMessage).setOnClickListener(this);
    }

    /**
     * The adapter starts with no cursor and receives one in swapParticipants once the loader
     * delivers.
     */
    private void setupParticipantsList() {
        participantsAdapter = new ParticipantListAdapter2(getActivity(), null, true);
        participantsList.setAdapter(participantsAdapter);
    }

    /**
     * Both participant labels take the primary color resource of the signed-in user's theme.
     */
    private void setParticipantTextColor(View v) {
        int stringRes = ThemeUtils.getPrimaryColorRes(AuthenticatedUser.getInstance());
        int color = ContextCompat.getColor(getActivity(), stringRes);
        ((TextView) v.findViewById(R.id.participants_tv)).setTextColor(color);
        ((TextView) v.findViewById(R.id.participants_count_tv)).setTextColor(color);
    }

    /**
     * The manager comes from ProfileUploadManager.forGroup. A new file is only submitted when no
     * upload is running, so a crop finished during an upload is dropped. Completion arrives
     * through onGroupIconUploaded, onUploadFailure or onIconUpdateFailed, and exceptions are only
     * printed.
     */
    private void uploadGroupIcon(String tempIcon) {
        try {
            imageUploader = ProfileUploadManager.forGroup(groupDetails);
            if (!imageUploader.isUploading()) {
                imageUploader.setFilePath(tempIcon);
                imageUploader.setProfileKey(AppUtils.generateId());
                imageUploader.addListener(this);
                imageUploader.setListener(this);
                imageUploader.submit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * State 1 marks the group as a favorite and 0 clears it, as sent by onOptionsItemSelected.
     * Errors are logged and shown as a toast with the exception message.
     */
    private void updateFavorite(int state) {
        try {
            ContactFavoriteEvent cEvent = new ContactFavoriteEvent(
                    getActivity(),
                    groupId,
                    state,
                    1);
            cEvent.setListener(this);
            cEvent.fire();
        } catch (Exception ex) {
            LogUtils.logThrowable(GroupInfoFragment.class.getSimpleName(), ex);
            AppUtils.showToast(getActivity(), ex.getMessage());
        }
    }

    private void hideParticipantsWidget() {
        View view = getView();
        if (view == null) {
            return;
        }
        view.findViewById(R.id.custom_group_participants_widget).setVisibility(View.GONE);
    }

    private void setDeleteText(int res) {
        deleteButton.setText(res);
    }

    /**
     * Starts the asynchronous load into iconView, then checks whether a bitmap for the thumbnail
     * URL can be loaded; only that check decides hasIconCached.
     */
    private void refreshIcon() {
        try {
            loadIcon(getAppContext(), groupDetails, iconView);
            Bitmap bitmap = App.getInstance().loadBitmap(groupDetails.profileThumbUrl);
            if (bitmap != null) {
                hasIconCached = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With an image already available, it opens the full photo screen with the group's picture
     * fields and the broadcast flag. Otherwise it offers camera or gallery, whose results come
     * back through onActivityResult.
     */
    private void onIconClicked() {
        if (hasIconCached) {
            Bundle args = ProfilePhotoFragment.createArguments(
                    groupDetails.profilePic,
                    groupId,
                    groupDetails.groupName,
                    groupDetails.profileKey,
                    groupDetails.profileThumbUrl,
                    true,
                    groupDetails.isPublic, null);
            UserProfileActivity.open(getActivity(), args);
        } else {
            imageHelper.showImageSourceDialog(getActivity(), this);
        }
    }

    /**
     * The creator shows as the "you" label when adminUserId matches the stored user id. Otherwise
     * the name is looked up, with "" when none is found. The created line formats that creator
     * together with createdAt, first parsed to milliseconds.
     */
    private void bindGroupInfo() {
        PreferenceStore prefs = new PreferenceStore(getActivity());
        String creator;
        if (groupDetails.adminUserId != null && groupDetails.adminUserId.equals(prefs.getUserId())) {
            creator = AppUtils.getString(R.string.label_you);
        } else {
            creator = UserContact.getName(getActivity(), groupDetails.adminUserId);
        }
        nameView.setText(TextUtils.isEmpty(groupDetails.groupName) ? "" : groupDetails.groupName);
        String createdDateStr = ChatUtils.formatLastSeenAt(AppUtils.parseDateToMillis(groupDetails.createdAt));
        creator = TextUtils.isEmpty(creator) ? "" : creator;
        createdView.setText(String.format(getString(R.string.created_on_xx), creator, createdDateStr));
    }

    /**
     * Stores the dialog so hideProgress can dismiss it later. Before Lollipop the window
     * background is made transparent.
     */
    private void showProgress() {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait_a_moment));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Safe to call when nothing is showing, so every callback can call it without tracking whether
     * a dialog was opened.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Skips the update when the list is empty, leaving the previous text in place.
     */
    private void updateParticipantCount() {
        int count = participantsAdapter.getCount();
        if (count > 0) {
            String countText = String.valueOf(count);
            TextView countView = (TextView) getView().findViewById(R.id.participants_count_tv);
            countView.setText(String.format("", countText));
        }
    }

    /**
     * Posted so navigation runs on the handler's thread. It is skipped when the fragment is no
     * longer visible or attached.
     */
    private void goToMain() {
        mainHandler.post(new Runnable() {
            public void run() {
                if (isVisible()) {
                    if (getActivity() != null) {
                        MainActivity.launchGroupScreen(getActivity());
                    }
                }
            }
        });
    }

    /**
     * Opens the contact picker for this group on the back stack, with this fragment as its target.
     */
    private void openAddParticipant() {
        SelectContactFragment3 fragment =
                SelectContactFragment3.newInstance(groupId, groupDetails.groupName);
        fragment.setTargetFragment(this, 0);
        ChatUtils.replaceFragment(GroupInfoFragment.TAG, R.id.container, fragment, getActivity(), true);
    }

    private boolean canEditGroup() {
        return FeatureGate.isCodeThreeAllowed();
    }

    public void updateTitle() {
        if (groupDetails.isPublic) {
            ((ViewContactActivity) getActivity()).setToolbarTitle(getAppContext().getResources().getString(R.string.broadcast_info));
        } else {
            ((ViewContactActivity) getActivity()).setToolbarTitle(getAppContext().getResources().getString(R.string.menu_group_info));
        }
    }

    /**
     * The config argument is not used. It reapplies the custom action bar and the back title,
     * which differs for broadcasts and groups. Exceptions, such as a missing action bar, are only
     * printed.
     */
    public void showCustomActionBar(int config) {
        try {
            getActivity().getActionBar().setCustomView(R.layout.action_bar_layout);
            setBackNavigation(groupDetails.isPublic ? R.string.broadcast_info : R.string.menu_group_info);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Selects the active members of this group, meaning isDelete stored as "false" and deletedDate
     * 0. For groupId "g1" the arguments are {"g1", "false"}. The projection and sort are null, so
     * all columns come back in the provider's default order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String selection = "groupRefId =? AND isDelete =? AND deletedDate = 0";
        String[] args = {String.valueOf(groupId), Boolean.toString(false)};

        return new CursorLoader(getActivity(),
                DatabaseContract.GroupMemberTables.groupMemberDetailsUri,
                null,
                selection,
                args,
                null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        swapParticipants(loader, (Cursor) data);
    }

    /**
     * Drops the cursor so the adapter no longer reads from a closed one.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        if (participantsAdapter != null) {
            participantsAdapter.swapCursor(null);
        }
    }

    /**
     * Stops early with a toast when there is no network. When GroupService is not connected it
     * also stops syncing. On success the name is written to the group table and the cached name,
     * and the label is updated through setGroupNameLabel.
     */
    public void updateGroupName(int gId, final String name) {
        if (!AppUtils.isNetworkAvailable(getAppContext())) {
            AppUtils.showToast(getAppContext(), R.string.network_connection_not_available);
            return;
        }
        if (!GroupService.getInstance().isConnected()) {
            GroupService.getInstance().stopSync();
            AppUtils.showToast(getAppContext(), R.string.error_msg_server_connection_error);
            return;
        }

        GroupService.getInstance().renameGroup(groupId, name, new ChatManager.ResponseCallback() {
            @Override
            public void onSuccess(Object result) {
                handleSuccess((JSONObject) result);
            }

            public void handleSuccess(JSONObject result) {
                LogUtils.info(TAG + ":updateGroupName :: onSuccess");
                Group.updateGroupName(groupId, name);
                setGroupNameLabel(name);
                AppUtils.updateCachedGroupName(groupId, name);
            }

            @Override
            public void onFailure(Object error) {
                handleError((JSONObject) error);
            }

            public void handleError(JSONObject error) {
                LogUtils.info(TAG + ":updateGroupName :: onError");
                setGroupNameLabel(TextUtils.isEmpty(name) ? "" : name);
                AppUtils.showToast(getAppContext(), R.string.failed_update_group);
            }
        });
    }

    /**
     * Also used as the loader's delivery path. It does nothing before setupParticipantsList has
     * created the adapter, which happens for private groups only.
     */
    public void swapParticipants(Loader<Cursor> loader, Cursor data) {
        if (participantsAdapter != null) {
            participantsAdapter.swapCursor(data);
            updateParticipantCount();
        }
    }

    /**
     * The progress dialog is shown only after the network check passes, so an offline tap leaves
     * no dialog to dismiss. It is hidden in onSuccess or onFailure for ADD_GROUP_MEMBER.
     */
    public void addParticipant(Contact2 user) {
        if (!AppUtils.isNetworkAvailable(getAppContext())) {
            AppUtils.showToast(getAppContext(), R.string.network_connection_not_available);
            return;
        }
        showProgress();

        GroupMember member = new GroupMember();
        member.memberId = user.userId;
        member.groupId = groupId;
        member.phone = user.phoneNumber;
        // A display mode of -1 is passed here and wherever member names are built in this class.
        member.name = user.getDisplayName(-1);

        Group group = buildGroupWithMember(member);
        GroupService.getInstance().addGroupMember(group, this);
    }

    @Override
    public void onGroupAction(ApiError error, Object response, ClientEvent event) {

    }

    /**
     * Asks for confirmation first, using the member's name and the group name from the on-screen
     * label. The removal itself reports back through onSuccess or onFailure.
     */
    public void removeMember(GroupMember member) {
        final Group group = buildGroupWithMember(member);
        AppUtils.showConfirmDialog(getActivity(), String.format(getString(R.string.remove_xx_from_xx_group), member.name, group.groupName), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GroupService.getInstance().removeGroupMember(group, GroupInfoFragment.this);
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onSessionUpdate(Request request, ApiError error) {
        if (error == null) {
            return;
        }
        AppUtils.showToast(
                getAppContext(),
                getAppContext().getResources().getString(
                        groupDetails != null && groupDetails.isPublic ?
                                R.string.broadcast_icon_update_failed : R.string.group_icon_update_failed));
    }

    @Override
    public void onIconUpdateFailed(Response response) {
        AppUtils.showToast(getAppContext(), getString(R.string.group_icon_update_failed));
        iconView.setAlpha(1f);
        iconView.setClickable(true);
        Drawable defaultBackground = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture));
        RoundedImageTransformer transformer = new RoundedImageTransformer(4);
        transformer.apply(((BitmapDrawable) defaultBackground).getBitmap(), iconView);
    }

    @Override
    public void onSuccess(GroupService.GroupAction action) {
        switch (action) {
            case ADD_GROUP_MEMBER: // fall through
            case REMOVE_GROUP_MEMBER: // fall through
            case ADD_REMOVE_GROUP_MEMBER:
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible()) {
                            hideProgress();
                            initOrRestartLoader(true, 17, GroupInfoFragment.this);
                            if (participantsAdapter != null) {
                                participantsAdapter.notifyDataSetChanged();
                                participantsAdapter.notifyDataSetInvalidated();
                            }
                        }
                    }
                });
                break;
            case REMOVE_GROUP: // fall through
            case LEAVE_BROADCAST:
                goToMain();
                break;
            case UPDATE_GROUP:
                break;
        }
    }

    /**
     * Callers may run on a network callback thread, so the update is posted through mainHandler
     * and skipped when the fragment is no longer visible.
     */
    protected void setGroupNameLabel(final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    nameView.setText(text);
                }
            }
        });
    }

    /**
     * On success both the in-memory group and the stored row get the new admin id. The
     * admin-dependent UI is then refreshed through onOwnershipTransferred.
     */
    protected void transferGroupOwnership(final String groupId, final GroupMember member) {
        GroupService.getInstance().updateGroupMember(groupId, member, new ChatManager.ResponseCallback() {
            @Override
            public void onSuccess(Object result) {
                handleSuccess((JSONObject) result);
            }

            public void handleSuccess(JSONObject result) {
                groupDetails.adminUserId = member.memberId;
                Group.updateAdminUserId(groupId, groupDetails.adminUserId);
                onOwnershipTransferred(true);
            }

            @Override
            public void onFailure(Object error) {
                handleError((JSONObject) error);
            }

            public void handleError(JSONObject error) {
                onOwnershipTransferred(false);
            }
        });
    }

    /**
     * Dismisses the dialog opened by confirmTransferOwnership. On success, the add-participant row
     * and the delete button text are recomputed from isAdmin(), since the admin id has just
     * changed, and the member list is reloaded.
     */
    protected void onOwnershipTransferred(final boolean success) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    hideProgress();
                    if (success) {
                        setAddParticipantVisible(groupDetails.isAdmin());
                        setDeleteText(groupDetails.isAdmin() ? R.string.delete_and_exit_group : R.string.leave_group);
                        initOrRestartLoader(true, 17, GroupInfoFragment.this);
                        participantsAdapter.notifyDataSetChanged();
                    } else {
                        AppUtils.showToast(getAppContext(), getAppContext().getString(R.string.failed_to_transfer_ownership));
                    }
                }
            }
        });
    }

    @Override
    public void onGroupIconUpdated() {
        if (!isVisible()) {
            return;
        }
        if(groupId == null) return;
        groupDetails = Group.findByGroupId(groupId);
        if (groupDetails == null) {
            return;
        }
        try {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showToast(getAppContext(), getString(groupDetails.isPublic ? R.string.broadcast_icon_updated : R.string.group_icon_updated));
                        showGroupIcon(groupDetails, iconView);
                        refreshIcon();
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logThrowable(GroupInfoFragment.TAG, e);
        }
    }

    /**
     * Prefills the system contact insert screen with the member's name and phone. The extra
     * "finishActivityOnSaveCompleted" asks the contacts app to return after saving. The result
     * comes back with request code 1.
     */
    public void addToContacts(Contact2 member) {
        pendingMemberId = member.userId;
        pendingPhone = member.phoneNumber;
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, member.name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, member.phoneNumber);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onGroupIconUploaded(Response response) {
        if (groupDetails == null) {
            return;
        }
        AppUtils.showToast(getAppContext(), getAppContext().getString(R.string.group_icon_updated));
        File temp = CameraManager.getTempImageFile(groupDetails.groupName);
        String icon = temp.getAbsolutePath();
        updateGroupIcon(getActivity(), icon, response, groupDetails, iconView);
        refreshIcon();
    }

    @Override
    public void onFailure(GroupService.GroupAction action) {
        Handler handler = mainHandler;
        switch (action) {
            case ADD_GROUP_MEMBER:  // fall through
            case REMOVE_GROUP_MEMBER: // fall through
            case ADD_REMOVE_GROUP_MEMBER:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible()) {
                            hideProgress();
                        }
                    }
                });
                break;
            case REMOVE_GROUP:  // fall through
            case LEAVE_BROADCAST:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible()) {
                            AppUtils.showToast(getAppContext(), R.string.failed_delete_group);
                        }
                    }
                });
                break;
            case UPDATE_GROUP:
                break;
        }
    }


    @Override
    public void onUploadFailure() {
        try {
            if (!isVisible()) {
                return;

            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showToast(getAppContext(), getString(R.string.group_icon_update_failed));
                    iconView.setAlpha(1f);
                    iconView.setClickable(true);
                    Bitmap cached = App.getInstance().getCachedBitmap(groupDetails.profileThumbUrl);
                    if (cached == null) {
                        Drawable defaultBackground = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture));
                        RoundedImageTransformer transformer = new RoundedImageTransformer(4);
                        transformer.apply(((BitmapDrawable) defaultBackground).getBitmap(), iconView);
                    } else {
                        iconView.setImageBitmap(cached);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.logThrowable(GroupInfoFragment.TAG, ex);
        }

    }

    /**
     * Looks up the stored GroupMember row before asking, because updateGroupMember needs that
     * record rather than the Contact2 from the list. The progress dialog opened on confirm is
     * closed in onOwnershipTransferred.
     */
    public void confirmTransferOwnership(final Contact2 member) {
        final GroupMember user = GroupMember.findMember(getAppContext(), groupId, member.userId);
        AppUtils.showConfirmDialog(
                getActivity(),
                String.format(getAppContext().getString(R.string.are_you_sure_to_transfer_xx_ownership_to_xx), groupDetails.groupName, member.name),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog = ProgressDialog.show(getActivity(), "", getAppContext().getString(R.string.please_wait_a_moment));
                        transferGroupOwnership(groupId, user);
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * Landscape places the buttons side by side with margins of 2, 4, 8, 4 pixels. Portrait stacks
     * them with margins of 8, 0, 8, 8. It reads messageButton and buttonLayout, so it must run
     * after bindViews.
     */
    public void updateButtonLayout(int orientation) {
        messageButtonParams = (LinearLayout.LayoutParams) messageButton.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            messageButtonParams.setMargins(2, 4, 8, 4);
            messageButton.setLayoutParams(messageButtonParams);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            messageButtonParams.setMargins(8, 0, 8, 8);
            messageButton.setLayoutParams(messageButtonParams);
            buttonLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imageHelper = new CameraManager(this);

        if (groupDetails == null) {
            getActivity().finish();
            return;
        }
        groupId = groupDetails.groupId;
        bindGroupInfo();
        refreshIcon();
        updateTitle();
        if (groupDetails.isPublic) {
            hideParticipantsWidget();
            setDeleteText(groupDetails.isAdmin() ? R.string.delete_broadcast_list : R.string.leave_broadcast);
        } else {
            setDeleteText(groupDetails.isAdmin() ? R.string.delete_and_exit_group : R.string.leave_group);
            setupParticipantsList();
            setAddParticipantVisible(groupDetails.isAdmin());
            LoaderManager manager = getLoaderManager();
            manager.initLoader(17, null, this);
        }

        // Customers lose the delete button and return here, so the message button visibility is
        // never applied for them.
        if (AuthenticatedUser.getInstance().isCustomer()) {
            deleteButton.setVisibility(View.GONE);
            return;
        } else {
            if (SettingsManager.getSettings().isFlagAh()) {
                deleteButton.setVisibility(View.GONE);
            }
        }

        setMessageButtonVisible(canShowMessageButton);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        String tempIcon;
        Bitmap pic;

        // The camera and gallery cases both hand the image to the cropper. Only the crop result,
        // code 106, dims the icon, shows the preview and starts the upload.
        switch (requestCode) {

            // camera capture
            case 100:
                try {
                    imageUri = imageHelper.getPhotoUri();
                    imageHelper.setUserName(groupDetails.groupName);
                    imageHelper.cropImage(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            // gallery pick
            case 103:
                if (data == null)
                    return;
                imageUri = data.getData();
                try {
                    imageHelper.setPhotoUri(imageUri);
                    imageHelper.setUserName(groupDetails.groupName);
                    imageHelper.cropImage(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            // cropped image
            case 106:

                try {
                    if (data == null) {
                        AppUtils.showToast(getAppContext(), getAppContext().getString(R.string.picture_load_failed));
                        return;
                    }
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // Both "return-data" and "cropped-image-path" come from the crop result. A
                        // missing return-data URI is treated as a failed load, and nothing is
                        // uploaded.
                        final Uri url = extras.getParcelable("return-data");
                        tempIcon = extras.getString("cropped-image-path");
                        if (!AppUtils.isNetworkAvailable(getAppContext())) {
                            AppUtils.showToast(getAppContext(), R.string.network_connection_not_available);
                            return;
                        }
                        if (url != null) {
                            // The icon stays dimmed and unclickable until an upload callback
                            // restores it, which blocks a second pick while one is in flight.
                            iconView.setAlpha(0.4f);
                            iconView.setClickable(false);
                            pic = extras.getParcelable("data");
                            iconView.setImageBitmap(pic);
                            RoundedImageTransformer transformer = new RoundedImageTransformer(4);
                            transformer.apply(pic, iconView);
                        } else {
                            AppUtils.showToast(getAppContext(), getAppContext().getString(R.string.picture_load_failed));
                            return;
                        }
                        uploadGroupIcon(tempIcon);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_iv_icon:
                LogUtils.trackAction(TAG + ", onClick(), Group icon");
                onIconClicked();
                break;
            case R.id.add_participant_view:
                LogUtils.trackAction(TAG + ", onClick(), Add participant view");
                openAddParticipant();
                break;
            case R.id.edit_button:
                LogUtils.trackAction(TAG + ", onClick(), EDIT GROUP IMAGE");
                // Opens the name editor with the current label text. The 1 passed here is the same
                // first argument as in updateGroupName, which is not used there.
                BaseFragment fragment = EditFieldFragment.newInstance(
                        getString(groupDetails.isPublic ?
                                R.string.edit_broadcast_name_screen_title : R.string.edit_group_name_screen_title),
                        nameView.getText().toString(),
                        1
                );
                fragment.setTargetFragment(this, 0);
                ChatUtils.replaceFragment(EditFieldFragment.TAG, R.id.container, fragment, getActivity(), true);
                break;
            case R.id.buttonMessage:
                LogUtils.trackAction(TAG + ", onClick(), Button message");
                // Builds a contact-like object from the group: name, group id as serverName, and
                // the allowed media. The chat screen opens with it and this activity finishes.
                Contact2 user = new Contact2();
                user.name = groupDetails.groupName;
                user.serverName = groupDetails.groupId;
                user.allowedTransmissionMediums = groupDetails.allowedMediumTypes;

                Bundle bundle = new Bundle();
                bundle.putParcelable("extra_user_details", user);
                UserCommunicationActivity.open(getActivity(), bundle);
                getActivity().finish();
                break;
            case R.id.delete_group_button:
                LogUtils.trackAction(TAG + ", onClick(), DELETE AND EXIT GROUP");
                AppUtils.showConfirmDialog(getActivity(), String.format(getResources().getString(getExitMessageRes(groupDetails)),
                        nameView.getText().toString()), confirmDeleteListener);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        showCustomActionBar(newConfig.orientation);
        orientation = newConfig.orientation;
        updateButtonLayout(orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        orientation = getResources().getConfiguration().orientation;
        if (savedInstanceState != null) {
            canShowMessageButton = savedInstanceState.containsKey("extra_can_show_msg_button")
                    && savedInstanceState.getBoolean("extra_can_show_msg_button");
        } else {
            canShowMessageButton = getArguments().containsKey("extra_can_show_msg_button")
                    && getArguments().getBoolean("extra_can_show_msg_button");
            savedInstanceState = getArguments();
        }
        groupDetails = savedInstanceState.getParcelable("extra_group_details");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_view_contact_info, menu);
        setFavoriteState(menu, groupDetails == null ? false : groupDetails.isFavorite);
        if (AuthenticatedUser.getInstance().isCustomer() || AuthenticatedUser.getInstance().isRole50()) {
            return;
        }
        if (groupDetails != null && groupDetails.isPublic) {
            return;
        }
        MenuItem menuItem = menu.findItem(R.id.action_clone_group);
        menuItem.setVisible(true);
        MenuItem fav = menu.findItem(R.id.action_favorite);
        fav.setVisible(SettingsManager.getSettings().isFeatureF());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.group_info_layout, container, false);
        bindViews(v);
        updateButtonLayout(orientation);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Cursor cursor = (Cursor) adapterView.getAdapter().getItem(position);
        if (cursor != null) {
            Contact2 selected = Contact2.fromCursor(cursor);
            if (selected == null || selected.userId == null) {
                selected.userId = cursor.getString(cursor.getColumnIndex("memberId"));
                selected.phoneNumber = cursor.getString(cursor.getColumnIndex("userPhone"));
                selected.name = cursor.getString(cursor.getColumnIndex("userName"));
                selected.profileThumbUrl = cursor.getString(cursor.getColumnIndex("groupProfileThumbURL"));
            }
            if (ChatUtils.isCurrentUser(selected.userId)) {
                return;
            }
            // isHidden carries whether the current user is the group admin.
            // MemberOptionsDialog.buildOptions reads it to decide whether to offer remove and
            // transfer.
            selected.isHidden = ChatUtils.isCurrentUser(groupDetails.adminUserId);
            showMemberOptions(selected, groupId);
            LogUtils.trackAction(TAG + ", onItemClick()");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.trackAction(TAG + ", onOptionsItemSelected(), " + AppUtils.describeMenuItem(item, true));
        switch (item.getItemId()) {
            case R.id.action_clone_group:
                CloneGroupActivity.start(getActivity(), groupDetails.groupId);
                return true;
            case R.id.action_favorite:
                if (groupDetails.isFavorite) {
                    groupDetails.isFavorite = false;
                    setFavoriteIcon(item, groupDetails.isFavorite);
                    updateFavorite(0);
                    return true;
                }
                groupDetails.isFavorite = true;
                setFavoriteIcon(item, groupDetails.isFavorite);
                updateFavorite(1);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        mainHandler.removeCallbacksAndMessages(null);
        membershipHandler.removeMessages(100);
        membershipHandler.removeMessages(101);
        super.onPause();
        getActivity().unregisterReceiver(chatReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(groupId)) {
            groupDetails = Group.findByGroupId(groupId);
            refreshIcon();
        }
        ((ViewContactActivity)getActivity()).setToolbarSubtitle("");
        ((ViewContactActivity)getActivity()).hideActionBar();
        chatReceiver = new GroupUpdateEventReceiver(membershipHandler);
        IntentFilter filter = new IntentFilter();
        filter.addAction("${applicationId}.ACTION_NAVIGATE_TO_RECENT_CHAT");
        filter.addAction("${applicationId}.ACTION_CLOSED_WINDOW");
        getActivity().registerReceiver(chatReceiver, filter);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            canShowMessageButton = savedInstanceState.getBoolean("extra_can_show_msg_button");
            groupDetails = savedInstanceState.getParcelable("extra_group_details");
        }
    }

    /**
     * A label paired with an action type, shown by OptionsAdapter in the member options dialog.
     */
    public static class OptionItem {
        public OptionType type;
        public String label;

        public OptionItem(OptionType type, String name) {
            this.type = type;
            this.label = name;
        }

        public enum OptionType {
            MESSAGE,
            CALL,
            VIEW,
            ADD_TO_CONTACT,
            REMOVE_MEMBER,
            TRANSFER_OWNER_SHIP,CLONE_GROUP

        }
    }

    /**
     * Lists the actions for one tapped member and carries them out. Actions that change the group
     * run on the target fragment when it is a GroupInfoFragment.
     */
    public static class MemberOptionsDialog extends DialogFragment implements AdapterView.OnItemClickListener {

        private Contact2 member;
        private String groupId;

        ListView optionsList;

        public static MemberOptionsDialog newInstance(Contact2 localUser, String groupId) {
            MemberOptionsDialog dialog = new MemberOptionsDialog();
            Bundle args = new Bundle();
            args.putParcelable("extra_user_details", localUser);
            args.putString("extra_group_unikey", groupId);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            member = getArguments().getParcelable("extra_user_details");
            groupId = getArguments().getString("extra_group_unikey");

            ArrayList<OptionItem> options = buildOptions(member);
            if (options == null) {
                return;
            }

            OptionsAdapter adapter = new OptionsAdapter(getActivity(), options);
            optionsList.setAdapter(adapter);
            optionsList.setOnItemClickListener(this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.list_content, container, false);
            optionsList = (ListView) v.findViewById(android.R.id.list);
            // The title feature has to be requested before the dialog's content is set, so it is
            // done while the view is created.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return v;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            dismiss();
            OptionItem selected = (OptionItem) adapterView.getAdapter().getItem(position);
            if (selected != null) {
                onOptionSelected(selected);
            }
        }

        /**
         * Message is always offered, call only with a phone number, and view unless flag Ai is
         * set. Customers and role 50 users stop there. Remove is added only when isHidden marks
         * the current user as admin. Transfer additionally needs the member to be neither admin
         * nor member, as reported by Contact2.
         */
        private ArrayList<OptionItem> buildOptions(Contact2 user) {

            ArrayList<OptionItem> options = new ArrayList<>();
            String name = user.getDisplayName(-1);

            options.add(new OptionItem(OptionItem.OptionType.MESSAGE, String.format(getString(R.string.message_xx), name)));
            if (!TextUtils.isEmpty(user.getPhoneNumber())) {
                options.add(new OptionItem(OptionItem.OptionType.CALL, String.format(getString(R.string.call_xx), name)));
            }
            if (!SettingsManager.getSettings().isFlagAi()) {
                options.add(new OptionItem(OptionItem.OptionType.VIEW, String.format(getString(R.string.view_xx), name)));
            }
            if (AuthenticatedUser.getInstance().isCustomer()) {
                return options;
            }

            if (AuthenticatedUser.getInstance().isRole50()) {
                return options;
            }
            if (user.isHidden) {
                options.add(new OptionItem(OptionItem.OptionType.REMOVE_MEMBER, String.format(getString(R.string.remove_xx_from_group), name)));

                if (!user.isAdmin()) {
                    if (!user.isMember()) {
                        options.add(new OptionItem(OptionItem.OptionType.TRANSFER_OWNER_SHIP, getString(R.string.transfer_group_ownership_to_xx)));
                    }
                }
            }
            return options;
        }

        /**
         * Does nothing without a member. For message, a stored user id list that lacks this member
         * blocks the chat. Otherwise two back-stack entries are popped before the chat opens.
         */
        public void onOptionSelected(OptionItem option) {
            if (member == null) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putParcelable("extra_user_details", member);
            Fragment f = getTargetFragment();

            LogUtils.trackAction(TAG + ", onContextSelectedItem()");
            switch (option.type) {
                case MESSAGE:
                    if (AppDefaults.hasStoredUserIds() && !AppDefaults.getStoredUserIdsDedup().contains(member.getUserId())) {
                        Toast.makeText(getActivity(), "User is not in your contact list", Toast.LENGTH_SHORT).show();
                    } else {
                        getActivity().getFragmentManager().popBackStack();
                        getActivity().getFragmentManager().popBackStack();
                        UserCommunicationActivity.open(getActivity(), bundle);
                    }
                    break;
                case CALL:
                    if (member.phoneNumber == null) {
                        return;
                    }
                    AppUtils.dialNumber(getActivity(), member.phoneNumber);
                    break;
                case VIEW:
                    // With a stored user id list, the profile opens as a local HTML page in a web
                    // screen, but only when the member's privacy allows it. Without such a list,
                    // the in-app contact info screen opens.
                    if (AppDefaults.hasStoredUserIds()) {
                        if (UserContact.isPrivacyAllowed(member.getPrivacyAbout(), member.isWhiteListed())) {
                            try {
                                JSONObject object = new JSONObject();
                                PreferenceStore store = new PreferenceStore(getActivity());
                                String link = Uri.fromFile(new File(AppUtils.getAppDirectory() + File.separator + "profiledetails_5b641c648597751469bdc640.html")).toString();
                                String url = link + "?queryMode=" + (TextUtils.isEmpty(AppUtils.getQueryValue("queryMode")) ? "mylist" : AppUtils.getQueryValue("queryMode")) + "&tokenKey=" + store.getString("authToken") + "&secretKey=" + store.getString("authSecretKey") + "&userID=" + member.getUserId();
                                object.put("url", url);
                                object.put("isHideText", true);
                                object.put("title", "View profile");
                                TermsAndConditionAppCompactActivity.startWithJson(getActivity(), true, object);
                                break;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        ContactInfoFragment.newInstance(getActivity(), bundle, true);
                    }
                    break;
                case ADD_TO_CONTACT:
                    if (f != null) {
                        if (f instanceof GroupInfoFragment) {
                            ((GroupInfoFragment) f).addToContacts(member);
                        }
                    }
                    break;
                case REMOVE_MEMBER:
                    // Converts the contact into a GroupMember for this dialog's group and hands it
                    // to the host fragment, which confirms before removing.
                    if (f != null) {
                        if (f instanceof GroupInfoFragment) {
                            GroupMember groupMember = new GroupMember();
                            groupMember.memberId = member.userId;
                            groupMember.groupId = groupId;
                            groupMember.name = member.getDisplayName(-1);
                            ((GroupInfoFragment) f).removeMember(groupMember);
                        }
                    }
                    break;
                case TRANSFER_OWNER_SHIP:
                    if (f != null) {
                        if (f instanceof GroupInfoFragment) {
                            ((GroupInfoFragment) f).confirmTransferOwnership(member);
                        }
                    }
                    break;
            }
        }
    }
}
