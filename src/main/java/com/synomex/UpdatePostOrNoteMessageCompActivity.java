/*
 * Hosts a post or note editing fragment under a toolbar. launch forwards a bundle as intent extras
 * with no transition animation. On first creation, onCreate picks the new-item or existing-item
 * fragment from those extras. The toolbar theme is reapplied on each resume.
 */
package com.synomex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.alphabiov3.R;
import com.synomex.fragments.ChatMessageFragment;
import com.synomex.fragments.NewPostOrNoteFragment;
import com.synomex.fragments.PostOrNoteFragment;
import com.synomex.utils.ThemeUtils;

public class UpdatePostOrNoteMessageCompActivity extends BaseActivity2 {

	private Toolbar toolbar;

	private void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		applyToolbarColor(toolbar);
	}

	@SuppressLint("NewApi")
	public static void launch(Activity activity, Bundle bundle) {
		Intent intent = new Intent(activity, UpdatePostOrNoteMessageCompActivity.class);
		intent.putExtras(bundle);
		activity.startActivity(intent);

		// Passing 0 for both animations makes the switch to the editor appear with no transition.
		activity.overridePendingTransition(0, 0);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_post_or_note);
		initToolbar();
		Bundle bundle = getIntent().getExtras();
		String tag = "PostOrNoteFragment";
		// On recreation the fragment manager restores the existing fragment, so adding one only on
		// first creation avoids a second copy.
		if (savedInstanceState == null) {
			ChatMessageFragment fragment;
			// An "extra_type" key selects the new post or note fragment; without it, the
			// existing-item fragment receives the same bundle.
			if (bundle.containsKey("extra_type")) {
				fragment = NewPostOrNoteFragment.newInstance(bundle);
				tag = "NewPostOrNoteMessageFragment";
				getSupportFragmentManager().beginTransaction().add(R.id.frame_container, fragment, tag).commit();
			} else {
				tag = "PostOrNoteFragment";
				fragment = PostOrNoteFragment.newInstance(bundle);
				getSupportFragmentManager().beginTransaction().add(R.id.frame_container, fragment, tag).commit();
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, passing the inherited currentUser, so the toolbar theme is applied
		// again each time the screen returns.
		ThemeUtils.applyToolbarTheme(this, toolbar, currentUser);
	}
}
