package com.synomex;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources.Theme;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.logging.LogHandler;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.ClientEvent;
import com.synomex.request.LogoutClientEvent;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.IntegrationLoader;
import com.synomex.service.SettingsManager;
import com.synomex.socket.SocketManager;
import com.synomex.socket.SocketWatcher;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThemeUtils;

import java.util.logging.Level;
import java.util.logging.Logger;
import com.synomex.utils.KinsisLogger;

/**
 * Base activity that drives AppCompat through a delegate instead of extending AppCompatActivity.
 * Subclasses must call setContentView and the action bar methods on delegate.
 */
public class BaseActivity extends Activity implements AppCompatCallback, ResponseListener {
	private static final String LOG_TAG = "a";

	public AuthenticatedUser userSession;
	public AppCompatDelegate delegate;
	/**
	 * Passes false, so performLogout shows the logout toast.
	 */
	public static void forceLogout() {
		performLogout(false);

	}

	/**
	 * True connects the socket only if it is not already connected and settings are configured.
	 * False calls requestDisconnect on the socket manager.
	 */
	public static void updateSocketConnectionState(boolean onoff) {
		SocketManager socketManager = SocketManager.getInstance();
		if (onoff) {
			if (socketManager.isConnected()) {
				LogUtils.info(LOG_TAG + " updateSocketConnectionState : Socket connection already exists");
			} else {
				if (SettingsManager.isConfigured()) {
					socketManager.connect();
				}
				LogUtils.info(LOG_TAG + " updateSocketConnectionState : Socket connection established");
			}
		} else {
			socketManager.requestDisconnect();

			LogUtils.info(LOG_TAG + " updateSocketConnectionState : Socket disconnected");
		}

	}

	/**
	 * Unlike performLogout, this calls requestDisconnect first and ends with
	 * AuthenticatedUser.activate(). It neither opens the dashboard nor shows a success toast, and
	 * any failure is logged and toasted.
	 */
	public static void forceLogoutAndClear() {
		Context context = App.getInstance().getApplicationContext();
		try {
			SocketManager.getInstance().requestDisconnect();
			AuthenticatedUser.clearSession();
			KinsisLogger.logTrace("AppTrackerActivity.forceLogout(): trying to logout");
			AppUtils.clearUserData(context);
			AuthenticatedUser.activate();
		} catch (Exception e) {
			LogUtils.logThrowable(BaseActivity.class.getSimpleName(), e);
			AppUtils.showToast(context, e.getMessage());
			KinsisLogger.logDebug("AppTrackerActivity.forceLogout(): Exception= " + e.getMessage());
		}
	}
	/**
	 * Clears the session, the user data and the stored passKey, then opens the dashboard. The
	 * success toast appears only when isToShowMsg is false.
	 */
	public static void performLogout(boolean isToShowMsg) {
		Context context = App.getInstance().getApplicationContext();
		try {
			AuthenticatedUser.clearSession();
			KinsisLogger.logTrace("AppTrackerActivity.forceLogout(): trying to logout");
			AppUtils.clearUserData(context);
			PreferenceStore prefStore = new PreferenceStore(App.getInstance().getApplicationContext());
			prefStore.putString("passKey", "");
			AuthenticationActivity.start(context);
			if (!isToShowMsg) {
				AppUtils.showToast(context, R.string.user_logout_successfully);
			}
		} catch (Exception e) {
			LogUtils.logThrowable(BaseActivity.class.getSimpleName(), e);
			AppUtils.showToast(context, e.getMessage());
			KinsisLogger.logDebug("AppTrackerActivity.forceLogout(): Exception= " + e.getMessage());
		}
	}

	/**
	 * Local data is cleared only after the server replies with no error and non-null data. On an
	 * error the session stays and the message is toasted.
	 */
	public static void logoutUser() {
		final Context context = App.getInstance().getApplicationContext();
		try {

			KinsisLogger.logTrace("AppTrackerActivity.logoutUser(): trying to logout");
			LogoutClientEvent event = new LogoutClientEvent(context);
			event.setListener(new ResponseListener() {

				@Override
				public void onResponse(ApiError apiError, Object responseData, ClientEvent event) {
					try {

						if (apiError != null) {
							KinsisLogger.logTrace("AppTrackerActivity.onFinish() : Error= " + apiError.getErrorMessage());
							AppUtils.showToast(context, apiError.getErrorMessage());
						} else if (responseData != null && (event instanceof LogoutClientEvent)) {

							KinsisLogger.logTrace("AppTrackerActivity.onFinish() : User logout successfully");

							AuthenticatedUser.clearSession();
							AppUtils.clearUserData(context);
							AuthenticationActivity.start(context);

							AppUtils.showToast(context, R.string.user_logout_successfully);

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});
			// The listener shows toasts and starts an activity, so the event is bound to the main
			// looper.
			event.setLooper(Looper.getMainLooper());
			event.fire();

			KinsisLogger.logTrace("AppTrackerActivity.logoutUser(): call logout api");
		} catch (Exception e) {
			LogUtils.logThrowable(BaseActivity.class.getSimpleName(), e);
			AppUtils.showToast(context, e.getMessage());
			KinsisLogger.logDebug("AppTrackerActivity.logoutUser(): Exception=" + e.getMessage());
		}
	}

	/**
	 * A null session leaves the theme from the manifest in place.
	 */
	private void applyTheme() {
		userSession = AuthenticatedUser.getInstance();
		if (userSession != null) {
			setTheme(ThemeUtils.getThemeStyle(userSession.getThemeId(), true));
		}
	}
	/**
	 * A color of 0 means the theme's colorPrimaryDark. Precedence runs
	 * IntegrationLoader.selectedId, then the dark-theme grey, then the given color. Any exception
	 * falls back to the given color or the theme default.
	 */
	public void applyStatusBarColor(int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Let the window draw the system bar backgrounds so the status bar color applies
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// Default status bar color comes from the theme's colorPrimaryDark

			TypedValue typedValue = new TypedValue();
			Theme theme = getTheme();
			theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);

			try {
				if (IntegrationLoader.dirty) {
					// This sits inside the try, so a missing custom view drops to the fallback
					// color in the catch.
					TextView title = (TextView) getActionBar().getCustomView().findViewById(R.id.actionBarTitle);
					title.setTextColor(getResources().getColor(R.color.black));
					TextView subTitle = (TextView) getActionBar().getCustomView().findViewById(R.id.actionBarSubTitle);
					subTitle.setTextColor(getResources().getColor(R.color.black));

				}
				if (!TextUtils.isEmpty(IntegrationLoader.selectedId)) {
					getWindow().setStatusBarColor(AppUtils.parseColor(IntegrationLoader.selectedId));
				} else if (AppUtils.usesLightToolbar()) {
					getWindow().setStatusBarColor(AppUtils.parseColor("#3c3c3c"));
				} else {
					getWindow().setStatusBarColor(color == 0 ? typedValue.data : color);
				}
			} catch (Exception e) {
				e.printStackTrace();
				getWindow().setStatusBarColor(color == 0 ? typedValue.data : color);
			}
		}
	}
	@Override
	public void onSupportActionModeStarted(ActionMode mode) {

	}
	@Override
	public void onSupportActionModeFinished(ActionMode mode) {

	}
	@Override
	public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
		return null;
	}
	@Override
	public void onResponse(ApiError error, Object responseData, ClientEvent event) {

	}
	public void showInfoDialog() {
		CommonActivity.launch(this, 3);
	}

	public void showWarningDialog() {
		CommonActivity.launch(this, 2);
	}
	/**
	 * Up pops a fragment while any are on the back stack, and finishes the activity when the
	 * stack is empty.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			FragmentManager fragmentManager = getFragmentManager();
			if (fragmentManager.getBackStackEntryCount() > 0) {
				fragmentManager.popBackStackImmediate();
			} else {
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	public void refreshOptionsMenu() {
		delegate.getSupportActionBar().invalidateOptionsMenu();
	}
	@Override
	  public void onConfigurationChanged(Configuration newConfig) {
	    delegate.onConfigurationChanged(newConfig);
	    super.onConfigurationChanged(newConfig);
	  }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the window. The delegate is
		// created here, so subclasses can use it after calling super.onCreate.
		applyTheme();
		delegate = AppCompatDelegate.create(this, this);
		delegate.onCreate(savedInstanceState);
		// When LogUtils.enabled is false, this installs LogHandler and sets these three loggers to
		// FINEST.
		if (!LogUtils.enabled) {
			LogHandler.setHandler(new LogHandler());
			Logger logger = Logger.getLogger(io.socket.engineio.client.Socket.class.getName());
			logger.setLevel(Level.FINEST);

			Logger logger1 = Logger.getLogger(io.socket.client.Socket.class.getName());
			logger1.setLevel(Level.FINEST);

			Logger logger2 = Logger.getLogger(io.socket.client.Manager.class.getName());
			logger2.setLevel(Level.FINEST);
		}
		super.onCreate(savedInstanceState);

		// 0 selects the theme's default status bar color.
		applyStatusBarColor(0);
	}
	@Override
	protected void onPause() {
		super.onPause();
		Context context = App.getInstance().getApplicationContext();
		// The time is recorded only when the whole app has left the foreground, not when switching
		// between its own activities.
		boolean isInforground = AppUtils.isAppInForeground(context);
		if (!isInforground) {
			LogUtils.info("Application went to background");
			SocketWatcher.getInstance().setLastActiveTime(System.currentTimeMillis());
		}
	}
	@Override
	protected void onResume() {
		super.onResume();

		// Every resume of any subclass makes sure the socket is connected.
		updateSocketConnectionState(true);
	}
}
