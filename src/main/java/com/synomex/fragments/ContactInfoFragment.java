/*
 * Shows the details of one Contact2, passed in the arguments under "extra_user_details". From
 * there the user can block or unblock, message, call, view media and the profile photo, and toggle
 * favourite. onCreate reads the user, and onCreateView binds views and uses that user for
 * visibility rules. onActivityCreated shows the name and hides the detail rows. It then loads
 * field tags on ChatManager.dbQueue and starts loader 7, which queries the user table by userId.
 * When the loader finishes, populateFields fills status, phone, address-book name, blocked state
 * and photo. Blocking updates local state and the button label before the server answers and
 * reverts both on failure. A broadcast receiver registered in onResume and removed in onPause
 * feeds messageHandler.
 */
package com.synomex.fragments;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.BaseActivity;
import com.synomex.MainActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.ViewContactActivity;
import com.synomex.adapter.SelectContactAdapter;
import com.synomex.broadcastreceiver.GroupUpdateEventReceiver;
import com.synomex.database.DatabaseContract;
import com.synomex.image.AsyncImageLoader;
import com.synomex.integration.UserTagStore;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.model.config.AppDefaults;
import com.synomex.model.FieldTagSync;
import com.synomex.model.UserContact;
import com.synomex.request.ClientEvent;
import com.synomex.request.ContactFavoriteEvent;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.ApiService;
import com.synomex.service.ChatManager;
import com.synomex.service.ContactManager;
import com.synomex.service.IntegrationLoader;
import com.synomex.service.SettingsManager;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.FontUtils;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ShareUtils;
import com.synomex.utils.ThemeUtils;
import com.synomex.widgets.CustomHeaderWithTextView;
import com.synomex.widgets.FieldViewFactory;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfoFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener,
        ResponseListener {

    public static final String TAG = "j";
    private Button blockButton, messageButton;
    private Contact2 user;
    private TextView lastSeenTextView, profileNameTextView, phoneNumberTextView, statusTextView;
    private LinearLayout phoneWidget;
    private LinearLayout statusWidget;
    private LinearLayout mediaWidget;
    private CustomHeaderWithTextView designationWidget;
    private ListView groupContactList;
    private LinearLayout tagLayout;
    private RelativeLayout makeCallLayout;
    private RelativeLayout allMediaLayout;
    private ImageView profilePicImageView;
    private SelectContactAdapter groupContactAdapter;
    /**
     * Stays null until populateFields reads the cursor's photoUri column, and is then passed to
     * ProfilePhotoFragment when the picture is tapped.
     */
    public String photoUri;
    /**
     * Set in onCreateView before bindViews reads it. While it is false, bindViews hides the block
     * button.
     */
    private boolean showLinkedIm = false;
    /**
     * A new receiver is made in each onResume and unregistered in the matching onPause, so
     * registrations stay paired one to one.
     */
    private GroupUpdateEventReceiver closeWindowReceiver;

    /**
     * Arguments are set before replaceFragment commits the fragment, so onCreate can read the user
     * from them.
     */
    public static ContactInfoFragment newInstance(Context context, Bundle data, boolean backStack) {
        ContactInfoFragment fr = new ContactInfoFragment();
        fr.setArguments(data);
        ChatUtils.replaceFragment(TAG, R.id.container, fr, context, backStack);
        return fr;

    }

    /**
     * Status 1 marks the contact as favourite and 0 clears it, matching onOptionsItemSelected. The
     * result comes back through onEvent, and a thrown exception is logged and its message shown as
     * a toast.
     */
    private void requestStatus(int status) {
        try {
            ContactFavoriteEvent c = new ContactFavoriteEvent(getActivity(),
                    user.getUserId(), status, 0);
            c.setListener(ContactInfoFragment.this);
            c.fire();
        } catch (Exception ex) {
            LogUtils.logThrowable(ContactInfoFragment.class.getSimpleName(), ex);
            AppUtils.showToast((Context) getActivity(), ex.getMessage());
            return;
        }
    }

    /**
     * Needs user set by onCreate and showLinkedIm set by onCreateView, since both decide which
     * buttons stay visible.
     */
    private void bindViews(View view) {
        phoneWidget = (LinearLayout) view.findViewById(R.id.custom_phone_widget);
        statusWidget = (LinearLayout) view.findViewById(R.id.custom_status_widget);
        mediaWidget = (LinearLayout) view.findViewById(R.id.custom_media_widget);
        designationWidget = (CustomHeaderWithTextView) view.findViewById(R.id.custom_designation_widget);
        designationWidget.setHeader(getString(R.string.designation));
        makeCallLayout = (RelativeLayout) view.findViewById(R.id.make_call_layout);
        makeCallLayout.setOnClickListener(this);
        allMediaLayout = (RelativeLayout) view.findViewById(R.id.all_media_layout);
        allMediaLayout.setOnClickListener(this);
        phoneNumberTextView = (TextView) view.findViewById(R.id.phone_number_text_view);
        profileNameTextView = (TextView) view.findViewById(R.id.profile_name_textview);
        lastSeenTextView = (TextView) view.findViewById(R.id.last_seen_time);
        statusTextView = (TextView) view.findViewById(R.id.status_textview);
        profilePicImageView = (ImageView) view.findViewById(R.id.profile_pic_img_view);
        profilePicImageView.setOnClickListener(this);
        groupContactList = (ListView) view.findViewById(R.id.group_contact_list);
        blockButton = (Button) view.findViewById(R.id.buttonBlock);
        messageButton = (Button) view.findViewById(R.id.buttonMessage);
        tagLayout = (LinearLayout) view.findViewById(R.id.userFieldTagLayout);
        // The message button is limited to whitelisted users only when stored user ids exist.
        // Otherwise it keeps its layout visibility.
        if(AppDefaults.hasStoredUserIds()) {
            messageButton.setVisibility(user.isWhiteListed() ? View.VISIBLE : View.GONE);
        }

        blockButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);

        messageButton.setBackgroundDrawable(ThemeUtils.getRoundRectDrawable(getActivity(), IntegrationLoader.pendingKey));
        // A user without a userId cannot be blocked, because blockUser and the loader both key on
        // that id.
        if (user.userId == null || !showLinkedIm) {

            blockButton.setVisibility(View.GONE);
        }
        ImageView linkedIm = ((ImageView) view.findViewById(R.id.linkedImImageButton));
        linkedIm.setOnClickListener(this);
        profileNameTextView.setTypeface(FontUtils.getBoldTypeface(getAppContext()));
        statusTextView.setTypeface(FontUtils.getRegularTypeface(getAppContext()));
        lastSeenTextView.setTypeface(Typeface.DEFAULT);

        TextView currentStatusTitle = (TextView) view.findViewById(R.id.current_status_title);
        currentStatusTitle.setTextColor(getResources().getColor(ThemeUtils.getPrimaryColorRes(AuthenticatedUser.getInstance())));
    }


    /**
     * Runs before the loader starts, so the detail rows stay hidden until a cursor row arrives,
     * and stay hidden for good if none does.
     */
    private void hideWidgets() {
        phoneWidget.setVisibility(View.GONE);
        statusWidget.setVisibility(View.GONE);
        mediaWidget.setVisibility(View.GONE);
        designationWidget.setVisibility(View.GONE);
    }

    /**
     * The media row stays GONE in both the hidden and shown states.
     */
    private void showWidgets() {
        phoneWidget.setVisibility(View.VISIBLE);
        statusWidget.setVisibility(View.VISIBLE);
        designationWidget.setVisibility(View.VISIBLE);
        mediaWidget.setVisibility(View.GONE);
    }


    /**
     * The receiver created in onResume hands its messages to this handler. The group screen opens
     * only when the shown user is an admin.
     */
    final Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            // 101: close-window message delivered by the broadcast receiver
            if (msg.what == 101 && user != null && user.isAdmin())
                MainActivity.launchGroupScreen(getActivity());
            super.handleMessage(msg);
        }
    };

    /**
     * Skipped entirely when SettingsManager.isConfigured() is true. Otherwise the read runs on
     * dbQueue and the views are built on the UI thread. A null or empty list hides the tag row.
     */
    private void loadUserTags() {
        if(SettingsManager.isConfigured()) return;

        ChatManager.dbQueue.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<FieldTagSync> fields = UserTagStore.listByUser(getActivity(), user.getUserId(), 1);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(fields == null || fields.isEmpty()){
                                tagLayout.setVisibility(View.GONE);
                                return;
                            }
                            tagLayout.setVisibility(View.VISIBLE);
                            for (FieldTagSync fieldTag : fields) {
                                // Null tags and tags without an owner are skipped. With filtering
                                // enabled, tags whose value is one of AppDefaults.presetUserIds
                                // are skipped too.
                                if(fieldTag == null || fieldTag.getOwner() == null) continue;
                                if(AppUtils.isFilteringEnabled() && AppDefaults.presetUserIds.contains(fieldTag.getValue())) continue;
                                View userFieldView = FieldViewFactory.createUserFieldView(getActivity(), tagLayout, fieldTag, null);
                                userFieldView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                                tagLayout.addView(userFieldView);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Casts the host to ViewContactActivity, so any other host throws ClassCastException.
     */
    public void setTitle() {
        ((ViewContactActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.menu_contact_info));
    }

    private void setupGroupList() {
        groupContactAdapter = new SelectContactAdapter(getActivity(), null, true);
        groupContactList.setAdapter(groupContactAdapter);
    }

    /**
     * Uses only the parcelled user, so the name and last-seen text appear before the loader has
     * returned.
     */
    private void showUserInfo() {
        if (user == null) return;
        profileNameTextView.setText(user.getDisplayName(-1));
        String lastSeen = AppUtils.getFormattedLastSeen(user.emailAddress);
        lastSeenTextView.setText(lastSeen);
        LogUtils.debug(String.valueOf(lastSeenTextView.getText()));
    }

    /**
     * Blocking asks for confirmation first, but unblocking from onClick goes straight to
     * blockUser(false).
     */
    private void confirmBlock() {
        AppUtils.showConfirmDialog(getActivity(), R.string.block_user_alert_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                blockUser(true);
            }
        });
    }

    @Override
    public void onEvent(ApiError error, Object requestParams, ClientEvent requestEvent) {
    }

    /**
     * The phone number stands in for an empty name. The viewer opens only when the thumbnail URL
     * refers to an existing photo, otherwise the tap does nothing.
     */
    private void openProfilePic() {
        String userName = user.name;
        if (TextUtils.isEmpty(userName))
            userName = user.phoneNumber;

        if (UserContact.checkProfilePhotoExists(user.getProfileThumbUrl())) {
            ProfilePhotoFragment.newInstance(getActivity(), photoUri, user.getUserId(), userName, user.getProfileKey(), user.getProfileThumbUrl(), false, false, null);
        }
    }

    /**
     * Returns early with a toast when there is no network or the contact service is disconnected.
     * In the second case it also starts refreshContacts, and the user has to tap again.
     */
    public void blockUser(final boolean isBlock) {

        if (!AppUtils.isNetworkAvailable(getAppContext())) {
            AppUtils.showToast(getAppContext(), R.string.you_need_to_have_network_access_to_block_unlock_a_user);
            return;
        }

        if (!ContactManager.getInstance().isConnected()) {
            AppUtils.showToast(getAppContext(), R.string.error_msg_server_connection_error);
            ContactManager.getInstance().refreshContacts();
            return;
        }


        // Optimistic update: for isBlock=true the local record becomes blocked and the label
        // "unblock" at once, and handleFailure reverts both to "block".
        UserContact.updateBlocked(getAppContext(), user.userId, isBlock);
        blockButton.setText(isBlock ? R.string.unblock : R.string.block);

        ContactManager.getInstance().setUserBlocked(user.userId, isBlock, new ChatManager.ResponseCallback() {
            @Override
            public void onSuccess(Object response) {
                handleSuccess((JSONObject) response);
            }

            @Override
            public void onFailure(Object response) {
                handleFailure((JSONObject) response);
            }

            public void handleFailure(JSONObject responseJSON) {
                UserContact.updateBlocked(getAppContext(), user.userId, !isBlock);
                // The label change is posted to the button because the server callback may not
                // arrive on the UI thread.
                blockButton.post(new Runnable() {
                    @Override
                    public void run() {
                        blockButton.setText(isBlock ? R.string.block : R.string.unblock);
                    }
                });
                AppUtils.showToast(getAppContext(), R.string.error_msg_server_connection_error);
            }

            public void handleSuccess(JSONObject responseJSON) {
                try {
                    // The toast text comes from the response's statusCode. A response without that
                    // key is caught and shows nothing.
                    int statusCode = responseJSON.getInt("statusCode");
                    AppUtils.showToast(getAppContext(), ApiService.getStatusMessage(statusCode));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle();
        showUserInfo();
        setupGroupList();
        hideWidgets();
        loadUserTags();

        // Loader id 7 with this fragment as callbacks, so onCreateLoader, onLoadFinished and
        // onLoaderReset below serve it.
        initOrRestartLoader(true, 7, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.facebookImageButton:
            case R.id.linkedImImageButton:
                break;
            case R.id.buttonBlock:

                LogUtils.trackAction(TAG + ", onClick(), Button block");

                // The current label decides the action, compared without case. "Block" leads to
                // confirmBlock, and any other label unblocks at once, so the label doubles as the
                // block state here.
                if (blockButton.getText().toString().equalsIgnoreCase(getString(R.string.block))) {
                    confirmBlock();
                } else {
                    blockUser(false);
                }
                break;
            case R.id.buttonMessage:

                LogUtils.trackAction(TAG + ", onClick(), Button message");

                Bundle bundle = new Bundle();
                bundle.putParcelable("extra_user_details", user);
                UserCommunicationActivity.open(getActivity(), bundle);
                // After opening the communication screen for the same user, this screen is backed
                // out of.
                getActivity().onBackPressed();
                break;

            case R.id.profile_pic_img_view:

                LogUtils.trackAction(TAG + ", onClick(), Profile pic image view");

                openProfilePic();
                break;
            case R.id.make_call_layout:

                LogUtils.trackAction(TAG + ", onClick(), Make call");

                // Only the call action guards against a null user. The other cases dereference it
                // directly.
                if (user == null) return;
                AppUtils.dialNumber(getActivity(), user.phoneNumber);
                break;
            case R.id.all_media_layout:

                LogUtils.trackAction(TAG + ", onClick(), All media");

                AllMediaFragment.open((Context) getActivity(), user.getUserId(), false);

                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Throws if the fragment was created without arguments, as newInstance always supplies
        // them. Retaining the instance keeps this user across configuration changes.
        user = getArguments().getParcelable("extra_user_details");
    }

    /**
     * Ignores id and args and matches user table rows whose userId equals the shown user's id.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = "userId =?";

        String[] selectionArgs = {user.userId};
        return new CursorLoader(getActivity(), DatabaseContract.UserTables.userUri, null, selection, selectionArgs, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_view_contact_info, menu);
        // Favourite state is read from the stored UserContact, not from the parcelled user's flag.
        setFavoriteState(menu, UserContact.isFavorite(getActivity(), user.getUserId()));
        menu.findItem(R.id.action_clone_group).setVisible(false);
        // Clone-group is always hidden here, and favourite is offered only when the settings
        // enable that feature.
        menu.findItem(R.id.action_favorite).setVisible(SettingsManager.getSettings().isFeatureF());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_info_layout, container, false);
        if (AppUtils.isLinkedImEnabled())
            showLinkedIm = true;

        bindViews(view);
        return view;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        populateFields(loader, (Cursor) data);

    }

    /**
     * Only the first row is used, and a null or empty cursor leaves the rows hidden. Errors such
     * as a missing column (index -1) are caught and printed.
     */
    public void populateFields(Loader<Cursor> loader, Cursor cursor) {
        try {
            if (cursor != null && cursor.moveToFirst()) {
                String lastSeen = cursor.getString(cursor.getColumnIndex("lastSeen"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                String phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
                phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
                String adressBookName = cursor.getString(cursor.getColumnIndex("adressBookContactName"));
                // Boolean.parseBoolean gives true only for "true" in any case, so "1", null or
                // "yes" all count as not blocked.
                boolean isBlocked = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isBlocked")));

                photoUri = cursor.getString(cursor.getColumnIndex("photoUri"));

                lastSeen = ChatUtils.formatLastSeen(AppUtils.parseDateToMillis(lastSeen));

                statusTextView.setText(status);
                phoneNumberTextView.setText(phoneNumber);
                designationWidget.setText(adressBookName);
                // showWidgets makes every row visible again, so the empty-value checks after it
                // must come later to hide rows again.
                showWidgets();
                if (TextUtils.isEmpty(adressBookName))
                    designationWidget.setVisibility(View.GONE);
                if (TextUtils.isEmpty(phoneNumber))
                    phoneWidget.setVisibility(View.GONE);
                // Only the blocked case changes the label. Otherwise the button keeps the label it
                // already has.
                if (isBlocked)
                    blockButton.setText(R.string.unblock);

                // A missing name is passed as "" so the image loader never gets null.
                String name = AppUtils.isEmpty(user.name) ? "" : user.name;

                new AsyncImageLoader(getAppContext()).loadImage(user.getProfileThumbUrl(), name, profilePicImageView);
            }
        }catch(Exception e){e.printStackTrace();}
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        LogUtils.trackAction(TAG + ", onOptionsItemSelected(), "+AppUtils.describeMenuItem(item, true));

        switch (item.getItemId()) {
            case R.id.action_favorite:
                // Toggles from the stored favourite state. The local flag and icon change first,
                // then requestStatus sends 0 to clear or 1 to set.
                if (UserContact.isFavorite(getActivity(), user.getUserId())) {
                    user.setFavorite(false);
                    setFavoriteIcon(item, user.isFavorite());
                    requestStatus(0);
                } else {
                    user.setFavorite(true);
                    setFavoriteIcon(item, user.isFavorite());
                    requestStatus(1);
                }
                return true;
            case R.id.action_invite:
                ShareUtils.inviteFriends(getActivity());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Without that registration the unregister call
        // would throw IllegalArgumentException.
        getActivity().unregisterReceiver(closeWindowReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        closeWindowReceiver = new GroupUpdateEventReceiver(messageHandler);
        getActivity().registerReceiver(closeWindowReceiver, new IntentFilter("${applicationId}.ACTION_CLOSED_WINDOW"));
        ((BaseActivity) getActivity()).refreshOptionsMenu();
    }
}
