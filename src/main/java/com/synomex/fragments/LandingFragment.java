/*
 * Shows the landing screen, where two buttons each open SignupAppCompActivity with a different
 * "mode" extra: 100 for the sign-up button and 102 for the login button. Each tap is logged before
 * the activity starts. onCreateView inflates the layout, and bindViews wires the click listeners
 * and starts the LandingView text rotation. onActivityCreated casts the host to
 * AuthenticationActivity to set the toolbar title, so the fragment only works inside that
 * activity. setRetainInstance keeps the same instance across configuration changes.
 */
package com.synomex.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alphabiov3.R;
import com.synomex.AuthenticationActivity;
import com.synomex.SignupAppCompActivity;
import com.synomex.utils.LogUtils;
import com.synomex.widgets.LandingView;

public class LandingFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Prefix for each tracked action string, for example "ac, onClick(), button login".
	 */
	public static final String TAG = "ac";

	private Button loginButton, signUpButton;
	private LandingView landingView;

	private void setListeners() {
		loginButton.setOnClickListener(this);
		signUpButton.setOnClickListener(this);
	}

	/**
	 * Runs from onCreateView on the freshly inflated layout. setListeners must come after both
	 * buttons are assigned, because before that they are null.
	 */
	private void bindViews(View view) {
		loginButton = (Button) view.findViewById(R.id.buttonLogin);
		signUpButton = (Button) view.findViewById(R.id.buttonSignUp);

		signUpButton.setText(R.string.label_create_team);

		landingView = (LandingView) view.findViewById(R.id.landing_view);
		landingView.setTextColor(Color.BLACK);
		setListeners();
		landingView.startTextRotation();
	}

	private void openSignupFlow() {
		Intent intent = new Intent(getActivity(), SignupAppCompActivity.class);
		intent.putExtra("mode", 100);
		startActivity(intent);
	}

	private void openLoginFlow() {
		Intent intent = new Intent(getActivity(), SignupAppCompActivity.class);
		intent.putExtra("mode", 102);
		startActivity(intent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((AuthenticationActivity) getActivity()).setToolbarTitle(getString(R.string.title_login_or_signup));
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. A click from any other view matches no case and
		// does nothing.
		switch (v.getId()) {
			case R.id.buttonLogin:
				LogUtils.trackAction(TAG + ", onClick(), button login");
				openLoginFlow();
				break;
			case R.id.buttonSignUp:
				LogUtils.trackAction(TAG + ", onClick(), button signup");
				openSignupFlow();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_authentication, container, false);
		bindViews(view);
		return view;
	}
}
