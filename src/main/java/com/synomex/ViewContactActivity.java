package com.synomex;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.alphabiov3.R;
import com.synomex.fragments.GroupInfoFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.service.IntegrationLoader;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ChatUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThemeUtils;

/**
 * Shows one contact, either as group info or as user details. Its views go through the
 * AppCompatDelegate from BaseActivity, so layout and action bar calls must use delegate.
 */
public class ViewContactActivity extends BaseActivity {
	private Contact2 contact;
	private boolean canShowMessageButton;
	public Toolbar toolbar;

	/**
	 * The caller's bundle is nested under "extra_user_details". It must hold the Parcelable
	 * contact under that same key and may hold "extra_can_show_msg_button".
	 */
	public static void start(Activity activity, Bundle data) {
		Intent intent = new Intent(activity, ViewContactActivity.class);
		intent.putExtra("extra_user_details", data);
		activity.startActivity(intent);
	}
	/**
	 * Picks the black back arrow when the theme id is 2 or IntegrationLoader.dirty is set, and the
	 * default arrow otherwise.
	 */
	private int getBackArrowIcon() {
		int themeId = AuthenticatedUser.getInstance().getThemeId();
		if (themeId == 2) {
			return R.drawable.ic_navigation_arrow_back_black;
		}
		int iconRes = R.drawable.ic_navigation_arrow_back;
		if (IntegrationLoader.dirty) {
			iconRes = R.drawable.ic_navigation_arrow_back_black;
		}
		return iconRes;
	}

	/**
	 * This opens the content. A contact with a server name opens group info, any other contact
	 * opens user details, and a missing contact closes the screen.
	 */
	private void hideLoadingView() {
		if (contact == null) {
			finish();
			return;
		}
		if (contact.hasServerName()) {
			GroupInfoFragment.newInstance(this, Group.findByGroupId(contact.serverName), canShowMessageButton, false);
		} else {
			ChatUtils.openUserDetails(this, contact, false);
		}
	}
	public void setToolbarTitle(String title) {
		toolbar.setTitle(title);
		if (IntegrationLoader.dirty) {
			toolbar.setTitleTextColor(getResources().getColor(R.color.color_primary));
			toolbar.setSubtitleTextColor(getResources().getColor(R.color.color_primary));

		}
	}

	/**
	 * Group info draws its own header, so it hides the toolbar; an edit field shows it again.
	 */
	public void hideActionBar() {
		toolbar.setVisibility(View.GONE);
	}

	public void onEditFieldResumed() {
		toolbar.setVisibility(View.VISIBLE);
	}

	public void setToolbarSubtitle(String title) {
		toolbar.setSubtitle(title);
	}
	public void applyTheme() {

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		delegate.setSupportActionBar(toolbar);
		ActionBar actionBar = delegate.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		ThemeUtils.applyToolbarTheme(this, toolbar, userSession);
		ThemeUtils.applyToolbarIconTint(toolbar, userSession, this);
		if (IntegrationLoader.dirty) {
			if (Build.VERSION.SDK_INT >= 21) {
				getWindow().setStatusBarColor(Color.parseColor(IntegrationLoader.selectedId));
			}
			// Any failure finding the custom home view is caught and logged, and the rest of the
			// theming still runs.
			try {
				ImageView homeIcon = (ImageView) actionBar.getCustomView().findViewById(R.id.home);
				homeIcon.setImageResource(getBackArrowIcon());

			} catch (Exception e) {
				e.printStackTrace();
			}

			View decorView = getWindow().getDecorView();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			} else {
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

		@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		Bundle bundle = getIntent().getBundleExtra("extra_user_details");
		if (bundle == null) {
			finish();
			return;
		}
		contact = bundle.getParcelable("extra_user_details");
		// If the key is absent, the field keeps its default of false.
		canShowMessageButton = bundle.containsKey("extra_can_show_msg_button") ? bundle.getBoolean(
				"extra_can_show_msg_button", false) : canShowMessageButton;

		// The layout must be set before applyTheme, which looks up R.id.toolbar in it.
		delegate.setContentView(R.layout.container_layout);
		applyTheme();
		hideLoadingView();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		FragmentManager fragmentManager = getFragmentManager();
		LogUtils.debug("ViewContactActivity, onOptionsItemSelected(), " + AppUtils.describeMenuItem(menuItem, true));
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			// Up pops a fragment while any are on the back stack, and finishes the activity only
			// when the stack is empty.
			if (fragmentManager.getBackStackEntryCount() > 0) {
				fragmentManager.popBackStackImmediate();
			} else {
				finish();
			}
			return true;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so theme values changed while this screen was hidden take effect
		// on return.
		ThemeUtils.applyToolbarIconTint(toolbar, userSession, this);

	}
}
