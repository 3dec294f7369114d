package com.synomex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.alphabiov3.R;
import com.synomex.fragments.ProfilePhotoFragment;
import com.synomex.fragments.UserProfileFragment;
import com.synomex.utils.ThemeUtils;

/**
 * My profile (UserProfileFragment), or, when opened with ProfilePhotoFragment arguments, one
 * profile, group or chat photo in full. A result is RESULT_OK once the profile was changed.
 */
public class UserProfileActivity extends BaseActivity {

    public Toolbar toolbar;
    private boolean profileChanged;

    /**
     * Null data opens my profile; otherwise data holds ProfilePhotoFragment.createArguments.
     */
    public static void open(Activity activity, Bundle data) {
        activity.startActivity(buildIntent(activity, data));
    }

    public static void openForResultCode(Activity activity, Bundle data, int requestCode) {
        activity.startActivityForResult(buildIntent(activity, data), requestCode);
    }

    /**
     * The web app reads the profile back on request code 9010.
     */
    public static void openForProfileResult(Activity activity, Bundle data) {
        openForResultCode(activity, data, 9010);
    }

    private static Intent buildIntent(Activity activity, Bundle data) {
        Intent intent = new Intent(activity, UserProfileActivity.class);
        if (data != null) {
            intent.putExtra("extra_photo_args", data);
        }
        return intent;
    }

    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    public void setProfileChanged(boolean changed) {
        profileChanged = changed;
    }

    /**
     * Back from a full-screen photo, the toolbar and the profile's menu come back.
     */
    public void onProfileFragmentResumed() {
        toolbar.setVisibility(View.VISIBLE);
        delegate.invalidateOptionsMenu();
    }

    public void onEditFieldResumed() {
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void finish() {
        setResult(profileChanged ? RESULT_OK : RESULT_CANCELED);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate.setContentView(R.layout.container_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        delegate.setSupportActionBar(toolbar);
        delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ThemeUtils.applyToolbarTheme(this, toolbar, userSession);

        // After recreation the fragment manager restores the screen itself.
        if (savedInstanceState == null) {
            Bundle photoArgs = getIntent().getBundleExtra("extra_photo_args");
            if (photoArgs == null) {
                UserProfileFragment.newInstance(this, false);
            } else {
                ProfilePhotoFragment fragment = new ProfilePhotoFragment();
                fragment.setArguments(photoArgs);
                getFragmentManager().beginTransaction().add(R.id.container, fragment, ProfilePhotoFragment.TAG).commit();
            }
        }
    }
}
