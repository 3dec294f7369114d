/*
 * Runs a multi-step sign-up, sign-in or invite flow. The "mode" extra on the launching intent
 * picks a SignupFlow, and that flow's current step fragment is placed in the container. Steps move
 * forward through showNextFragment and back through onBackPressed. The step fragments drive the
 * shared next button, progress bar, header and title through the public setters here. Which of the
 * header or title shows depends on orientation and on whether the current step is the first. The
 * static helpers start MainActivity in a cleared task, then start socket reconnection and
 * background requests at heavy priority. initViews must run before the toolbar, header and invite
 * setup, because all of those read presenter and the view fields.
 */
package com.synomex;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.fragments.BaseSignupFragment;
import com.synomex.fragments.DomainListFragment;
import com.synomex.fragments.InvitePeopleListFragment;
import com.synomex.fragments.LoginFragment;
import com.synomex.fragments.LoginFragment.LoginMode;
import com.synomex.fragments.ProfileSummaryFragment;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.NotificationHelper;
import com.synomex.flow.SignupFlow;
import com.synomex.flow.SignupFlow.Mode;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.BaseRequest;
import com.synomex.request.ClientEvent;
import com.synomex.request.GetTagsEvent;
import com.synomex.request.SyncTaskManager;
import com.synomex.request.UserIntegrationClientEvent;
import com.synomex.request.UserIntegrationsRequest;
import com.synomex.request.onboarding.OnboardManager;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.SettingsManager;
import com.synomex.signup.presenter.InviteSession;
import com.synomex.socket.SocketManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.FontUtils;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.KinsisLogger;

/**
 * Implements InviteCallback so the invite step fragment can report its outcome to
 * onInviteSucceeded and onInviteFailed once attachFragmentListener has registered this activity.
 */
public class SignupAppCompActivity extends BaseActivity2 implements InvitePeopleListFragment.InviteCallback {

	/**
	 * Public so step fragments can reach it. Its label also works as state: setSignUpLayoutVisible
	 * and goNext compare the label text to decide visibility and enabled state.
	 */
	public Button nextButton;
	private ProgressBar progressBar;

	public LinearLayout headerLayout;
	private LinearLayout toolBarContainer;
	private TextView screenTitle;

	/**
	 * Built in initViews from the intent mode and null before that, so every method that reads it
	 * depends on initViews having run first.
	 */
	private SignupFlow presenter;
	/**
	 * Cached orientation, set in onCreate and onConfigurationChanged. updateLayoutVisibility reads
	 * this field rather than the live configuration.
	 */
	private int orientation;
	private View bottomBar;

	private TextView signUpButton;

	private Toolbar toolbar;
	private TextView createTeamView;

	/**
	 * Hides the soft keyboard using the window token of the currently focused view. With no
	 * focused view it does nothing, and any exception is printed instead of being thrown.
	 */
	private void hideKeyboard() {
		try
		{
			if (this != null && getWindow() != null && getWindow().getCurrentFocus() != null) {
				AppUtils.hideKeyboard(this, getWindow().getCurrentFocus().getWindowToken());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	private void updateHeaderLayout() {
		showTitleOnly();

	}

	/**
	 * Sets the toolbar's layout height to the status bar height reported by AppUtils, and does
	 * nothing when there is no toolbar.
	 */
	private void setToolbarHeight() {
		if (toolbar != null)
		{
			int statusBarHeight = AppUtils.getStatusBarHeight(this);
			ViewGroup.LayoutParams params = toolbar.getLayoutParams();
			params.height = statusBarHeight;
			toolbar.setLayoutParams(params);
			toolbar.setLayoutParams(toolbar.getLayoutParams());
		}
	}

	/**
	 * The keyboard is hidden only in portrait and only on the first step (index 0). Other steps
	 * keep whatever keyboard state they have.
	 */
	private void hideKeyboardIfPortrait() {
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (presenter.indexOf(presenter.getCurrentStep()) == 0) {
				hideKeyboard();
			}
		}
	}

	/**
	 * In invite mode this leaves alone the title-only state that handleInviteMode set. Otherwise,
	 * portrait on step index 0 shows the header and hides the title, and landscape or any later
	 * step does the opposite.
	 */
	private void updateLayoutVisibility() {
		if (headerLayout != null) {
			if (isInviteMode()) {
				return;
			}
			boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

			if (isPortrait && presenter.indexOf(presenter.getCurrentStep()) == 0) {
				headerLayout.setVisibility(View.VISIBLE);
				screenTitle.setVisibility(View.GONE);
			} else {
				headerLayout.setVisibility(View.GONE);
				screenTitle.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Asks UserIntegrationsRequest to fetch and broadcast the user's integrations, passing true.
	 */
	private static void resetAppState() {
		UserIntegrationsRequest.fetchAndBroadcast(App.getInstance().getApplicationContext(), true);

	}

	/**
	 * Fires a tag request whose listener ignores the result. An exception while building or firing
	 * the request is printed and logged, not rethrown.
	 */
	private static void startSync()
	{
		try
		{
			GetTagsEvent tagEvent = new GetTagsEvent(App.getInstance().getApplicationContext());
			tagEvent.setListener(new ResponseListener() {
				@Override
				public void onRequestComplete(ApiError error, Object response, ClientEvent event) {

				}
			});
			tagEvent.fire();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			KinsisLogger.logDebug(e.getMessage());
		}
	}

	/**
	 * Same pattern as startSync for the user-integration request. Its result is ignored, and
	 * exceptions are only printed.
	 */
	private static void startBackgroundSync()
	{
		try
		{
			UserIntegrationClientEvent event = new UserIntegrationClientEvent(App.getInstance().getApplicationContext());
			event.setListener(new ResponseListener() {
				@Override
				public void onRequestComplete(ApiError error, Object response, ClientEvent event) {

				}
			});
			event.fire();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Clears the tracked flag and starts MainActivity as the root of a new, cleared task, then
	 * finishes the caller. finish() only schedules the teardown, so the onboarding status request,
	 * socket reconnect, both syncs and the integrations broadcast below still run. Sync priority
	 * is then raised to HEAVY.
	 */
	public static void launchMainActivity(Activity currentActivity) {
		SettingsManager.getSettings().setTracked(false);
		Intent intent = new Intent(currentActivity, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		currentActivity.startActivity(intent);
		currentActivity.finish();

		OnboardManager.getInstance().requestOnboardingStatus();
		SocketManager.getInstance().retryConnect();
		startSync();
		startBackgroundSync();
		resetAppState();
		SyncTaskManager.getInstance().setPriority(BaseRequest.Priority.HEAVY);
	}

	/**
	 * Constructs a PreferenceStore for the activity and does not keep it, then starts the sync
	 * services.
	 */
	public static void initAndStartSync(Activity currentActivity)
	{
		new PreferenceStore(currentActivity);
		startSyncServices(currentActivity);
	}

	/**
	 * Starts the sync part of launchMainActivity without navigating: it reconnects the socket,
	 * fires the tag sync and sets HEAVY priority.
	 */
	public static void startSyncServices(Activity currentActivity)
	{
		SocketManager.getInstance().retryConnect();
		startSync();
		SyncTaskManager.getInstance().setPriority(BaseRequest.Priority.HEAVY);
	}

	/**
	 * The app name description is shown on tablets and hidden on every other device.
	 */
	private void showAppNameDescription() {
		if(AppUtils.isTablet()) {
			findViewById(R.id.app_name_desc_layout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.app_name_desc_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the int "mode" extra, defaulting to 100. With no extras the Bundle is null, getInt
	 * throws, and 100 is kept. A Bundle without the key yields 0, which falls to the default
	 * branch. Either way the result is SIGNUP_MOBILE. Example: 103 maps to INVITE_PEOPLE. Both
	 * onCreate and initViews call this.
	 */
	private Mode getSignupMode() {
		Bundle extras = getIntent().getExtras();
		int mode = 100;
		try {
			mode = extras.getInt("mode");
		} catch (Exception ex) {
			// no extras: keep the default mode
		}

		switch (mode) {
			case 100:
				return Mode.SIGNUP_MOBILE;
			case 101:
				return Mode.SIGNUP_FROM_INVITAION;
			case 102:
				return Mode.SIGNIN;
			case 103:
				return Mode.INVITE_PEOPLE;
			default:
				return Mode.SIGNUP_MOBILE;

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Mode mode = Mode.SIGNUP_MOBILE;

		try {
			// setTheme has to run before setContentView so the layout inflates with the sign-in
			// theme. ThemeUtils picks style index 1 in dark mode and 6 otherwise. Any other mode
			// keeps the manifest theme.
			mode = getSignupMode();
			if (mode == Mode.SIGNIN) {
				if (AppUtils.isDarkMode()) {
					setTheme(ThemeUtils.getThemeStyle(1, true));
				} else {
					setTheme(ThemeUtils.getThemeStyle(6, true));
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		setContentView(R.layout.signup_layout);
		// initViews must come first because it creates presenter, which setupToolbar,
		// applyStatusStyle and the header methods all read. applyStatusStyle also uses the toolbar
		// found by setupToolbar.
		initViews();
		setupToolbar();
		applyStatusStyle();

		setStatusBarColor();

		updateHeaderVisibility();
		updateHeaderForOrientation();

		// The orientation is captured before updateLayoutVisibility, which reads the cached field
		// rather than the live configuration.
		orientation = getResources().getConfiguration().orientation;
		updateLayoutVisibility();

		handleInviteMode();
		showAppNameDescription();
		// The first step is added only on a fresh start. On recreation the fragment manager
		// restores the container's fragment itself, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.add(R.id.container, presenter.getCurrentStep(), BaseSignupFragment.title).commit();
		}

		BaseActivity.updateSocketConnectionState(true);

	}

	private void initViews() {
		nextButton = (Button) findViewById(R.id.btnNext);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		bottomBar = findViewById(R.id.bottomBar);
		// The flow is built before the click listeners and before setSignUpLayoutVisible, which
		// all rely on the fields assigned in this method.
		presenter = new SignupFlow(getSignupMode());
		toolBarContainer = (LinearLayout) findViewById(R.id.toolBarContainer);
		headerLayout = (LinearLayout) findViewById(R.id.headerLayout);
		createTeamView = (TextView) findViewById(R.id.tv_createNewTeam);
		createTeamView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openSignupAgain();
			}
		});

		// setSignUpLayoutVisible reads nextButton's text, so nextButton must already be assigned
		// at this point.
		setSignUpLayoutVisible(true);

		signUpButton = (TextView) findViewById(R.id.btn_sign_up);
		signUpButton.setOnClickListener(signUpClickListener);
	}

	/**
	 * In invite mode the bottom button bar is hidden, only the title shows, and this activity is
	 * registered to receive the invite result.
	 */
	private void handleInviteMode() {
		if (isInviteMode()) {
			bottomBar.setVisibility(View.GONE);
			updateHeaderLayout();

			attachFragmentListener();

		}
	}

	/**
	 * This registers only when the current step is an InvitePeopleListFragment. For any other step
	 * no invite callback is wired.
	 */
	private void attachFragmentListener() {
		if (presenter.getCurrentStep() != null
				&& presenter.getCurrentStep() instanceof InvitePeopleListFragment) {
			(((InvitePeopleListFragment) presenter.getCurrentStep())).setInviteListener(this);
		}
	}

	/**
	 * screenTitle is assigned only when the layout has a toolbar. In invite mode the title text is
	 * black for theme id 2 and white for any other theme. The navigation icon finishes the whole
	 * activity rather than stepping back.
	 */
	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			screenTitle = (TextView) findViewById(R.id.screenTitle);
			screenTitle.setTypeface(FontUtils.getRegularTypeface(this));
			if (presenter.isInviteMode()) {
				boolean isLightTheme = AuthenticatedUser.getInstance().getThemeId() == 2;
				screenTitle.setTextColor(isLightTheme ? Color.BLACK : Color.WHITE);
			}
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			toolbar.setNavigationOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			applyToolbarColor(toolbar);
			ThemeUtils.applyToolbarTheme(this, toolbar, currentUser);

		}
	}

	/**
	 * On step index 0 in portrait, and when the step is not the invite list, this shows the header
	 * and the powered-by layout and hides the title. On step 0 in any other case nothing changes.
	 * Every later step hides the header and shows the title. It uses the live configuration, not
	 * the cached orientation.
	 */
	public void updateHeaderVisibility() {

		if (presenter.indexOf(presenter.getCurrentStep()) == 0) {

			BaseSignupFragment currentFrag = presenter.getCurrentStep();
			Configuration config = getApplicationContext().getResources().getConfiguration();

			if (config.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT &&
					!(currentFrag instanceof InvitePeopleListFragment)) {
				headerLayout.setVisibility(View.VISIBLE);

				findViewById(R.id.poweredbyHokuLayout).setVisibility(View.VISIBLE);
				screenTitle.setVisibility(View.GONE);
			}
		} else {
			headerLayout.setVisibility(View.GONE);
			screenTitle.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * A null title is shown as an empty string. Without a screenTitle view, the activity title is
	 * used instead. The header is then recomputed for the current step.
	 */
	public void setScreenTitle(String title) {
		if (screenTitle != null) {
			screenTitle.setText(title == null ? "" : title);
		} else {
			setTitle(title);
		}
		updateHeaderVisibility();
	}

	/**
	 * The sign-up link shows only on tablets, only when visible is true, and only while the next
	 * button's label is not the literal "Log In" or "Reset Password".
	 */
	public void setSignUpLayoutVisible(boolean visible) {
		View v = findViewById(R.id.sign_up_layout);
		v.setVisibility(AppUtils.isTablet() && visible && !nextButton.getText().equals("Log In") &&
				!nextButton.getText().equals("Reset Password") ? View.VISIBLE : View.GONE);
	}

	/**
	 * Opens the bundled HTML sign-up page in WebAppActivity, passing this class. It turns off the
	 * transition animation and finishes this activity.
	 */
	public OnClickListener signUpClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			WebAppActivity.openLocalFile(SignupAppCompActivity.this, "signup_58d2af8460b3a7cc4d45a2a9.html", true, true, SignupAppCompActivity.class);
			overridePendingTransition(0, 0);
			finish();
		}
	};

	/**
	 * In SIGNIN mode on a LoginFragment, the label follows the login mode: EMAIL gives "continue",
	 * RESET_PASSWORD gives "reset password", and anything else gives "login". The button is
	 * enabled only once an email is provided. In other modes the button is enabled when canAdvance
	 * is true and the label reads "continue" while hasNext is true. On the last step the label
	 * reads "done" and the button is forced on even if canAdvance is false.
	 */
	public void updateButtonText() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (presenter.mode == Mode.SIGNIN) {
					if (presenter.getCurrentStep() instanceof LoginFragment) {
						LoginFragment fragment = ((LoginFragment) presenter.getCurrentStep());
						nextButton.setText(fragment.getLoginMode() == LoginMode.EMAIL ? getResources().getString(R.string.btn_text_continue)
								: (fragment.getLoginMode() == LoginMode.RESET_PASSWORD ? getString(R.string.label_reset_password) : getString(R.string.label_login)));
						if (fragment.isEmailProvided()) {
							setNextButtonEnabled(true);
						} else {
							setNextButtonEnabled(false);
						}

					}

				} else {
					if (presenter.canAdvance()) {
						setNextButtonEnabled(true);
					} else {
						setNextButtonEnabled(false);
					}

					if (presenter.hasNext()) {
						nextButton.setText(getResources().getString(R.string.btn_text_continue));

					} else {
						nextButton.setText(getResources().getString(R.string.done));
						setNextButtonEnabled(true);
					}
				}
			}
		});
	}

	/**
	 * Enabled buttons get white text and disabled ones get the button_color resource. It runs on
	 * the UI thread so step fragments can call it from any thread.
	 */
	public void setNextButtonEnabled(final boolean enabled) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (nextButton != null) {
					nextButton.setEnabled(enabled);
					nextButton.setTextColor(enabled ? Color.WHITE : getResources().getColor(R.color.button_color));
				}
			}
		});

	}

	public SignupFlow getPresenter() {
		return presenter;
	}

	public void setLoading(boolean loading) {
		if (loading) {
			showProgress();
		} else {
			hideProgress();
		}
	}

	public void setBackButtonVisible(boolean visible) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
	}

	/**
	 * The tablet sign-up link is kept in step with the next button's visibility.
	 */
	public void setNextButtonVisible(boolean visible) {
		if (nextButton != null) {
			nextButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		setSignUpLayoutVisible(visible);
	}

	/**
	 * For any step except the invite list, the toolbar takes the login background colour and the
	 * up arrow is hidden. When that colour resource equals transparent, the root gets the login_bg
	 * drawable and the toolbar turns transparent so the drawable shows through.
	 */
	public void applyStatusStyle() {
		if (!(presenter.getCurrentStep() instanceof InvitePeopleListFragment)) {
			toolbar.setBackgroundColor(getResources().getColor(R.color.bg_color_login_screen));
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			if(getResources().getColor(android.R.color.transparent) == getResources().getColor(R.color.bg_color_login_screen)) {
				findViewById(R.id.parent).setBackgroundResource(R.drawable.login_bg);
				toolbar.setBackgroundColor(Color.TRANSPARENT);

			}
		}
	}

	/**
	 * Works like launchMainActivity but skips the onboarding status request, the integration sync
	 * and the integrations broadcast.
	 */
	public static void logoutAndGoToMain(Activity currentActivity) {
		SettingsManager.getSettings().setTracked(false);
		Intent intent = new Intent(currentActivity, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		currentActivity.startActivity(intent);
		currentActivity.finish();
		SocketManager.getInstance().retryConnect();
		startSync();
		SyncTaskManager.getInstance().setPriority(BaseRequest.Priority.HEAVY);
	}

	/**
	 * Returns the answers the flow has collected so far.
	 */
	public InviteSession getModel() {

		return presenter.getAnswers();
	}

	/**
	 * On the last step this finishes to MainActivity instead. Otherwise it advances in SIGNIN mode
	 * unconditionally, and in other modes only once the current step is complete. If next()
	 * returns null, the screen stays as it is. The replace is added to the back stack so that
	 * super.onBackPressed can pop it.
	 */
	public void showNextFragment() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!presenter.hasNext()) {
					finishToMain();
					return;
				}

				if (presenter.mode == Mode.SIGNIN || presenter.isCurrentStepComplete()) {
					BaseSignupFragment frag = presenter.next();
					if (frag == null) {
						return;
					}
					FragmentTransaction trans = getSupportFragmentManager()
							.beginTransaction();
					trans.replace(R.id.container, frag, BaseSignupFragment.title);
					trans.addToBackStack(null);
					trans.commit();
				}
			}
		});

	}

	public void showTitleOnly() {
		if (headerLayout != null) {
			headerLayout.setVisibility(View.GONE);
			screenTitle.setVisibility(View.VISIBLE);
			findViewById(R.id.poweredbyHokuLayout).setVisibility(View.GONE);
		}
	}

	/**
	 * The steps run in order: hide the keyboard, step back, then relabel the button for the step
	 * that is now current.
	 */
	public void goBack(View view) {
		hideKeyboard();
		onBackPressed();
		updateButtonText();
	}

	/**
	 * setupViews is called on the current step. A ProfileSummaryFragment step disables the button,
	 * and any other step recomputes it. When called on the UI thread, runOnUiThread runs
	 * updateButtonText's work at once, so the check below sees the new label. Unless that label is
	 * the "done" string, the button ends up disabled.
	 */
	public void goNext(View view) {
		BaseSignupFragment frag = presenter.getCurrentStep();
		presenter.getCurrentStep().setupViews();
		hideKeyboard();

		if(frag != null && frag instanceof  ProfileSummaryFragment) {
			setNextButtonEnabled(false);
		} else {
			updateButtonText();
		}
		if(!nextButton.getText().toString().equals(getResources().getString(R.string.done))) {
			setNextButtonEnabled(false);

		}
	}

	/**
	 * Refreshes notification settings, then starts MainActivity as a new, cleared task and
	 * finishes this one. Only the onboarding status request and the socket reconnect follow; no
	 * sync is started here.
	 */
	public void finishToMain() {
		NotificationHelper helper = NotificationHelper.getInstance(getApplicationContext());
		helper.refreshSettings();
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
		OnboardManager.getInstance().requestOnboardingStatus();
		SocketManager.getInstance().retryConnect();
	}

	/**
	 * Finds the progress bar again if it is null, and makes the container unfocusable while
	 * loading. The tint uses progress_bar_color, replacing the white tint set in initViews.
	 */
	public void showProgress() {
		if (progressBar == null) {
			progressBar = (ProgressBar) findViewById(R.id.progressBar);
		}
		findViewById(R.id.container).setFocusable(false);
		findViewById(R.id.container).setFocusableInTouchMode(false);

		progressBar.getIndeterminateDrawable().setColorFilter(progressBar.getContext().getResources().getColor(R.color.progress_bar_color), PorterDuff.Mode.SRC_IN);
		progressBar.setVisibility(View.VISIBLE);

	}

	/**
	 * Restores the container's focusability and hides the bar on the UI thread. It is a no-op when
	 * the bar was never found.
	 */
	public void hideProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressBar == null) {
					return;
				}
				findViewById(R.id.container).setFocusable(true);
				findViewById(R.id.container).setFocusableInTouchMode(true);
				progressBar.setVisibility(View.GONE);

			}
		});

	}

	@Override
	public void onInviteSucceeded() {
		AppUtils.showToast(getApplicationContext(), getString(R.string.msg_invite_sent));
		finishToMain();
	}

	@Override
	public void onInviteFailed() {
		AppUtils.showToast(getApplicationContext(), R.string.error_sending_invitation_retry);
	}

	public int getOrientation() {
		return orientation;
	}

	/**
	 * While presenter.started is true, back is ignored entirely. Otherwise the button is
	 * re-enabled and the flow steps back. If the step it lands on is DomainListFragment and a
	 * banner URL is set or settings are configured, the flow steps back once more and the tracked
	 * flag is cleared. super then pops the fragment back stack.
	 */
	@Override
	public void onBackPressed() {
		if (presenter.started) {
			return;
		}
		setNextButtonEnabled(true);
		presenter.previous();

		if (presenter.getCurrentStep() instanceof DomainListFragment &&
				(!TextUtils.isEmpty(SettingsManager.getSettings().getBannerUrl())
						|| SettingsManager.isConfigured())) {
			SettingsManager.getSettings().setTracked(false);
			presenter.previous();
		}

		super.onBackPressed();
	}

	/**
	 * While presenter.started is true, the orientation cache and layout are left unchanged.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (presenter.started) {
			return;
		}

		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}
		hideKeyboardIfPortrait();
		updateLayoutVisibility();
	}

	/**
	 * Landscape, or the invite step, forces title-only mode. In portrait on any other step, the
	 * current visibility is kept.
	 */
	public void updateHeaderForOrientation() {
		if (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				|| presenter.getCurrentStep() instanceof InvitePeopleListFragment) {
			headerLayout.setVisibility(View.GONE);
			screenTitle.setVisibility(View.VISIBLE);
		}
	}

	public boolean isInviteMode() {
		return Mode.INVITE_PEOPLE == presenter.mode;
	}

	/**
	 * Starts a fresh copy of this activity with mode 100, which getSignupMode maps to
	 * SIGNUP_MOBILE. The current instance is not finished.
	 */
	public void openSignupAgain() {
		Intent intent = new Intent(getApplicationContext(), SignupAppCompActivity.class);
		intent.putExtra("mode", 100);
		startActivity(intent);
	}

	public void setStatusBarColor() {

		// Window.setStatusBarColor exists only from API 21, and the status bar colour takes effect
		// only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set. The invite step keeps the default
		// status bar.
		if (Build.VERSION.SDK_INT >= 21) {
			if (!(presenter.getCurrentStep() instanceof InvitePeopleListFragment)) {
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
			}
		}
	}

	/**
	 * On the email sub-step of login, the header and powered-by layout are shown and the title
	 * hidden, whatever the orientation.
	 */
	public void updateForEmailStep() {
		if(presenter.getCurrentStep() instanceof LoginFragment &&
				((LoginFragment)presenter.getCurrentStep()).getLoginMode() == LoginMode.EMAIL) {
			headerLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.poweredbyHokuLayout).setVisibility(View.VISIBLE);
			screenTitle.setVisibility(View.GONE);
		}
	}
}
