/*
 * Keeps a full-screen splash visible while a sync runs, then closes it with RESULT_OK and the
 * "openChatWindow" value read from the launching intent. onCreate binds the views, starts a
 * colour-index rotation timer and a three-minute timeout, and registers a broadcast receiver.
 * Unless the preference store reports an upgrade, it also subscribes to SyncTaskManager at HEAVY
 * priority. The screen closes on an exit broadcast, a sync failure callback, the timeout, or a
 * click on the alert shown for a sync-failed broadcast. While the user session is expired, the
 * exit and timeout timers re-arm themselves instead of closing. onDestroy cancels the timeout and
 * rotation timers, unregisters the receiver and removes the listener.
 */
package com.synomex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alphabiov3.R;
import com.synomex.model.AuthenticatedUser;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.BaseRequest;
import com.synomex.request.ResultCallback;
import com.synomex.request.SyncTaskManager;
import com.synomex.utils.AppUtils;

/*
* Splash screen with a loading bar at the bottom, shown while a sync is running.
* It closes on an exit broadcast, on a sync failure or after a timeout.
* */
public class SyncSplashScreen extends BaseActivity implements ResultCallback{
    private ImageView splashImage;
    private RelativeLayout bottomLoadingBar;
    private String openChatWindow;

    /**
     * The timers are static, so every instance of this screen shares them; each start method
     * overwrites the previous reference, and onDestroy clears only the timeout and rotation
     * timers.
     */
    private static CountDownTimer rotationTimer;
    private static CountDownTimer heavySyncTimer;
    private static CountDownTimer exitTimer;
    private static CountDownTimer fallbackTimer;

    int[] colors = {
            Color.parseColor("#30afd8"),
            Color.parseColor("#448aff"),
            Color.parseColor("#da682a")
    };

    /**
     * colorIndex cycles from 0 to colorCount - 1; with colorCount at 1 it stays at 0 on each tick.
     */
    int colorCount = 1;
    int colorIndex = -1;
    private final long splashDuration = 8000L;
    /**
     * 1 * 1000 * 8000 gives 8,000,000 ms, so with an 8000 ms tick interval the rotation timer
     * ticks about 1000 times before onFinish restarts it.
     */
    private final long rotationDuration = (long)colorCount * 1000  * splashDuration;

    @Override
    public void onBackPressed() {
        // back is ignored while this screen is shown
    }

    private int timeoutMinutes = 3;

    private void startRotation(){
        rotationTimer = new CountDownTimer(rotationDuration, splashDuration) {
            @Override
            public void onTick(long l) {
                //get the next color
                colorIndex++;
                // Wraps the index back to 0 once it reaches colorCount, which keeps it below the
                // colour count.
                if (colorIndex >= colorCount) {
                    colorIndex = 0;
                }
            }

            @Override
            public void onFinish() {
                // Restarting from onFinish keeps the rotation running until onDestroy cancels it.
                rotationTimer.start();
            }
        };
        colorIndex = 0;
        rotationTimer.start();
    }

    /**
     * Only looks up the loading bar and splash image; onCreate makes both visible afterwards, and
     * onFailure reads splashImage, so this must run before any sync callback arrives.
     */
    private void hideLoadingView(){
        bottomLoadingBar = (RelativeLayout) findViewById(R.id.bottomLoadingBar);
        splashImage = (ImageView) findViewById(R.id.splash_screen_4);
    }

    boolean syncInProgress = false;
    private int lastRequestId = -1;
    @Override
    public void onSuccess(BaseRequest response) {
        syncInProgress = false;
    }

    @Override
    public void onFailure(BaseRequest response) {
        syncInProgress = true;
        // The first branch needs no pending exit timer and a recorded request id; if the session
        // is expired there, the exit timer takes over and this call returns. Otherwise the failure
        // is ignored while the splash image is not visible; every other path falls through and
        // closes the screen with RESULT_OK.
        if(exitTimer == null && lastRequestId != -1){
            if(AuthenticatedUser.getInstance().isSessionExpired()){
                startExitTimer();
                return;
            }
        }else if(splashImage.getVisibility() != View.VISIBLE){
            return;
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("openChatWindow", openChatWindow);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onComplete(BaseRequest response) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_splash_screen);
        if(getIntent().getExtras() != null) {
            // A missing key gives an empty string; with no extras at all openChatWindow stays null
            // and is returned that way.
            openChatWindow = getIntent().getExtras().containsKey("openChatWindow")?getIntent().getExtras().getString("openChatWindow"):"";
        }

        PreferenceStore pref = new PreferenceStore(getApplicationContext());
        // Only when the store reports no upgrade does this screen register for sync results and
        // raise the sync priority to HEAVY; otherwise it is not added as a listener.
        if (!pref.isUpgrade()) {
            SyncTaskManager.getInstance().addListener(this);
            SyncTaskManager.getInstance().setPriority(BaseRequest.Priority.HEAVY);
        }


        hideLoadingView();
        startRotation();
        startTimeout();
        registerEventReceiver();
        findViewById(R.id.splash_screen_4_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.mainContainerLayout).setBackgroundResource(R.color.white);
        splashImage.setVisibility(View.VISIBLE);
        bottomLoadingBar.setVisibility(View.VISIBLE);
        setStatusBarColor(ContextCompat.getColor(this, R.color.white));
    }

    private void setStatusBarColor(int color){
        // setStatusBarColor exists only from Lollipop on; older versions keep their default status
        // bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(color);
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Cancels the timeout first so it cannot call finish or reset the sync priority after the
        // activity is gone.
        cancelTimeout();
        if(rotationTimer != null){
            rotationTimer.cancel();
            rotationTimer = null;
        }
        // Pairs with registerEventReceiver in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(eventReceiver);
        SyncTaskManager.getInstance().removeListener(this);
    }

    // waits two seconds, then leaves unless the session is expired, in which case it waits again
    private  void startExitTimer(){
        try {
            exitTimer = new CountDownTimer(2000, 1000) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    // Each pass waits 2000 ms; while the session stays expired, the timer clears
                    // itself and starts a fresh two-second wait, so the screen closes on the first
                    // check after the session is valid.
                    if (!AuthenticatedUser.getInstance().isSessionExpired()) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("openChatWindow", openChatWindow);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    } else {
                        //reschedule another
                        this.cancel();
                        exitTimer = null;
                        startExitTimer();
                    }
                }
            };
            exitTimer.start();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void startTimeout() {
        final PreferenceStore pref = new PreferenceStore(this);
        // 60000 * 3 gives a 180,000 ms (three-minute) timeout with a tick each minute; the ticks
        // do nothing.
        heavySyncTimer = new CountDownTimer(60000 * timeoutMinutes, 60000) {
            @Override
            public void onTick(long l) {
                //do nothing
            }

            @Override
            public void onFinish() {
                //timeout happened
                if(!AuthenticatedUser.getInstance().isSessionExpired()) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("openChatWindow", openChatWindow);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }else {
                    // Skips rescheduling when the activity is already finishing, for example after
                    // a broadcast closed it.
                    if(isFinishing()){
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // While the session is expired, the sync priority is set back to HEAVY
                            // and a fresh three-minute timeout starts, so the screen keeps waiting
                            // in three-minute rounds.
                            SyncTaskManager.getInstance().setPriority(BaseRequest.Priority.HEAVY);
                            //we schedule this again
                            heavySyncTimer.cancel();
                            heavySyncTimer = null;
                            startTimeout();
                        }
                    });
                }
            }
        };
        heavySyncTimer.start();
    }

    private  void cancelTimeout(){
        if(heavySyncTimer != null){
            heavySyncTimer.cancel();
            heavySyncTimer  = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared, ignoring case, against the same strings registerEventReceiver
            // adds to its filter, so both places must change together.
            if (intent.getAction().equalsIgnoreCase("${applicationId}.EVENT_EXIT_SPLASH")) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("openChatWindow", openChatWindow);
                SyncSplashScreen.this.setResult(Activity.RESULT_OK, resultIntent);
                finish();
            } else if(intent.getAction().equalsIgnoreCase("${applicationId}.SYNC_FAILED")){
                int errTitleId = R.string.err_occurred_msg;
                try {
                    // Uses the sender's string resource id from the "errMessageId" extra when
                    // present, otherwise the generic error message.
                    if(intent.getExtras() != null && intent.getExtras().containsKey("errMessageId")){
                        errTitleId = intent.getExtras().getInt("errMessageId");
                    }

                    AppUtils.showAlert(SyncSplashScreen.this, errTitleId, false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissing the alert opens the group screen instead of returning a
                            // result to the caller.
                            MainActivity.launchGroupScreen(SyncSplashScreen.this);
                            finish();
                        }
                    });
                    // Stops the timeout so it cannot finish the screen while the failure alert is
                    // still waiting for the user.
                    cancelTimeout();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    };
    /**
     * Called from onCreate and undone in onDestroy; the filter lists exactly the two actions that
     * eventReceiver handles.
     */
    private void registerEventReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("${applicationId}" + ".EVENT_EXIT_SPLASH");
        intentFilter.addAction("${applicationId}" + ".SYNC_FAILED");
        registerReceiver(eventReceiver, intentFilter);
    }
}
