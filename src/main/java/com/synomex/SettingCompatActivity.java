package com.synomex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.alphabiov3.R;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.NotificationHelper;
import com.synomex.model.Profile;
import com.synomex.request.ClientEvent;
import com.synomex.request.UpdateNotificationSettingsRequest;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.ChatManager;
import com.synomex.service.UserService;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ThemeUtils;

import org.json.JSONObject;

/**
 * Settings: notifications on or off (stored and sent with updateNotifications), last seen shown
 * or hidden (updateProfileV2), account, change password, active sessions, feedback and logout.
 */
public class SettingCompatActivity extends BaseActivity2 implements View.OnClickListener {

    private Switch notificationSwitch;

    /**
     * Stores the switch in the local notification settings first, then tells the server; a
     * failure is only shown.
     */
    private void updateNotifications(boolean enabled) {
        NotificationHelper helper = NotificationHelper.getInstance(getApplicationContext());
        helper.refreshSettings();
        Profile settings = helper.getNotificationSettings();
        if (settings == null) {
            return;
        }
        settings.setEnabled(enabled);
        settings.sync(getApplicationContext());

        UpdateNotificationSettingsRequest request = new UpdateNotificationSettingsRequest(getApplicationContext(), settings);
        request.setListener(new ResponseListener() {
            @Override
            public void onResponse(ApiError error, Object response, ClientEvent event) {
                if (error != null) {
                    AppUtils.showToast(SettingCompatActivity.this, error.getErrorMessage());
                }
            }
        });
        request.setLooper(Looper.getMainLooper());
        request.fire();
    }

    /**
     * Shows my last-seen time to others (privacy 1) or hides it (2): sent as updateProfileV2,
     * kept on the signed-in user once the server agrees.
     */
    private void bindLastSeenSwitch() {
        final Switch lastSeenSwitch = (Switch) findViewById(R.id.setting_last_seen);
        lastSeenSwitch.setChecked(currentUser == null || currentUser.isLastSeenVisible());
        lastSeenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                final int privacy = isChecked ? 1 : 2;
                UserService.getInstance(getApplicationContext()).fetchByType(privacy, new ChatManager.ResponseCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        AuthenticatedUser.getInstance().setLastSeenPrivacy(getApplicationContext(), privacy);
                    }

                    @Override
                    public void onFailure(JSONObject data) {
                        AppUtils.showToast(getApplicationContext(), R.string.failed_update_profile);
                    }
                });
            }
        });
    }

    private void bindNotificationSwitch() {
        NotificationHelper helper = NotificationHelper.getInstance(getApplicationContext());
        helper.refreshSettings();
        Profile settings = helper.getNotificationSettings();
        notificationSwitch.setChecked(settings == null || settings.isEnabled());
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateNotifications(isChecked);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_account:
                GenericPreferenceDetailsActivity.start(this, 2);
                break;
            case R.id.setting_change_password:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.setting_active_sessions:
                startActivity(new Intent(this, ActiveSessionsActivity.class));
                break;
            case R.id.setting_feedback:
                CommonActivity.launch(this, 7);
                break;
            case R.id.setting_logout:
                AppUtils.showConfirmDialog(this, getString(R.string.msg_confirm_logout), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        BaseActivity.logoutUser();
                    }
                });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_settings);
        applyToolbarColor(toolbar);
        ThemeUtils.applyToolbarTheme(this, toolbar, currentUser);

        notificationSwitch = (Switch) findViewById(R.id.setting_notifications);
        bindNotificationSwitch();
        bindLastSeenSwitch();
        findViewById(R.id.setting_account).setOnClickListener(this);
        findViewById(R.id.setting_change_password).setOnClickListener(this);
        findViewById(R.id.setting_active_sessions).setOnClickListener(this);
        findViewById(R.id.setting_feedback).setOnClickListener(this);
        findViewById(R.id.setting_logout).setOnClickListener(this);
    }
}
