/*
 * Shows the EULA screen. Accepting records acceptance on the in-memory user and in the preference
 * store, then replaces this screen with the signup activity. Tapping the terms text opens the
 * terms page in a web view.
 */
package com.synomex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.config.Constants;
import com.synomex.fragments.WebViewFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.prefs.PreferenceStore;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThemeUtils;

public class TermsAndConditionActivity extends AppCompatActivity {
	public static final String TAG = "TermsAndConditionActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_screen_layout);

		setupViews();
	}

	private void setupViews() {
		final Button acceptButton = (Button)findViewById(R.id.button_eula_accept);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LogUtils.trackAction(TAG + ", onClick(), " + acceptButton.getText().toString());
				// Acceptance is written to the user object and to the preference store before the
				// signup activity starts.
				AuthenticatedUser.getInstance().setTermsAccepted(true);
				new PreferenceStore(TermsAndConditionActivity.this).setEulaAccepted(true);
				Intent i = new Intent();
				i.setClass(getApplicationContext(), SignupAppCompActivity.class);
				i.putExtra("mode", 102);
				startActivity(i);
				// finish() removes this screen from the back stack, so pressing back from signup
				// does not return here.
				finish();
			}
		});

		final TextView termsTextView = (TextView)findViewById(R.id.terms);
		termsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LogUtils.trackAction(TAG + ", onClick(), " + termsTextView.getText().toString());
				// A configured termsUrl wins; when it is empty, the URL comes from the terms_url
				// string resource.
				WebViewFragment.showWebPage(TermsAndConditionActivity.this, TextUtils.isEmpty(Constants.LegalUrls.termsUrl) ? getString(R.string.terms_url) : Constants.LegalUrls.termsUrl, true);
			}
		});

		// The accept button is styled through ThemeUtils after both click listeners are set.
		ThemeUtils.styleButton(acceptButton, 6);
	}
}
