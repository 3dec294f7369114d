/*
 * Runs one video or audio call screen from the call parameters and contact passed in the launching
 * intent. onCreate reads those extras, binds the views, and starts the call manager and audio
 * manager. It then hands the video views, the listener and the params to the call manager and
 * connects, first asking for camera and microphone permission if needed. Call manager state
 * changes come back through callListener, which updates the labels, sound, overlay and timer, and
 * closes the screen on hang-up. Button taps go through onClick to the call manager, and lifecycle
 * callbacks pause or release it.
 */
package com.synomex.twiliovideo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alphabiov3.R;
import com.github.clans.fab.FloatingActionButton;
import com.synomex.App;
import com.synomex.BaseActivity2;
import com.synomex.image.AsyncImageLoader;
import com.synomex.model.Contact2;
import com.synomex.service.IntegrationLoader;
import com.synomex.twiliovideo.audio.CallSoundType;
import com.synomex.twiliovideo.audio.CallAudioManager;
import com.synomex.twiliovideo.params.CallParams;
import com.synomex.utils.AppUtils;
import com.twilio.video.VideoView;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * Main Activity which handles a video call session.
 */
public class VideoSessionActivity extends BaseActivity2 implements View.OnClickListener {

  /**
   * The call manager renders into these two views once startCall has handed them over.
   */
  private VideoView primaryVideo;
  private VideoView thumbnailVideo;
  private TextView callStateText;
  private TextView callerNameText;
  private View headerLayout;
  private ImageView profileImage;
  private FloatingActionButton endCallFab;
  private FloatingActionButton acceptCallFab;
  private FloatingActionButton switchCameraFab;
  private FloatingActionButton localVideoFab;
  private FloatingActionButton muteFab;
  private TextView timerText;

  /**
   * Splits a millisecond count into hours and the remaining minutes and seconds, each padded to
   * two digits. For example, 3725000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5
   * seconds, so the result is "01:02:05".
   */
  private String formatElapsed(long elapsedTime) {
    return
        String.format(
            "%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(elapsedTime),
            TimeUnit.MILLISECONDS.toMinutes(elapsedTime)
                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsedTime)),
            TimeUnit.MILLISECONDS.toSeconds(elapsedTime)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedTime)));
  }

  /**
   * The bundle must carry the "extra_call_params" and "extra_user_details" parcelables, because
   * readIntentExtras reads those keys. The flags let the screen be launched as its own task, and
   * the HANGING branch removes that task again on newer platforms.
   */
  public static void startSession(Activity fromActivity, Bundle bundle) {
    Intent i = new Intent(fromActivity, VideoSessionActivity.class);
    i.putExtras(bundle);
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    fromActivity.startActivity(i);
    fromActivity.overridePendingTransition(R.anim.anim_from_right, R.anim.anim_from_left);
  }

  /**
   * These are read once from the intent in onCreate. Several views and callbacks later assume they
   * are set.
   */
  private CallParams callParams;
  /**
   * Non-null only while the call timer runs, so a second startTimer call does not add another
   * subscription.
   */
  private Subscription timerSubscription;

  private Contact2 userDetails;

  private void setViewVisible(View v, boolean visible) {
    v.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Outgoing calls play the ringing sound through play(), while incoming calls use playRinging().
   * In both cases the caller name comes from userDetails.
   */
  private void showRingingState(CallManager.CallDirection direction) {
    callStateText.setText(R.string.status_ringing);
    callerNameText.setText(userDetails.getName());
    switch (direction) {
      case OUTGOING:
        audioManager.play(CallSoundType.Sound.RINGING);
        break;
      case INCOMING:
        audioManager.playRinging();
        break;
    }
  }

  /**
   * The timer is started from the CONNECTED state, which may be reported more than once, so the
   * null check keeps one running timer.
   */
  private void startTimer() {

    if (timerSubscription == null) {
      // Ticks once per second on a background scheduler, delivered on the main thread
      timerSubscription =
          Observable.interval(1L, TimeUnit.SECONDS)
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(
                  new Action1<Long>() {
                    @Override
                    public void call(Long tick) {
                      // The first tick carries 0 and arrives after one second, so adding 1 shows
                      // elapsed seconds. For example, tick 0 gives 1000 ms and shows "00:00:01".
                      timerText.setText(formatElapsed((tick + 1L) * 1000L));
                      System.out.println("Timer : " + tick);
                    }
                  });
    }
  }

  /**
   * Clearing the field after unsubscribing lets a later startTimer create a fresh subscription.
   */
  private void stopTimer() {
    if (timerSubscription != null) {
      timerSubscription.unsubscribe();
    }
    timerSubscription = null;
  }

  /**
   * Both camera and microphone must be granted, because a call is not connected with only one of
   * them.
   */
  private boolean hasCallPermissions() {
    int resultCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
    int resultMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

    return resultCamera == PackageManager.PERMISSION_GRANTED
        && resultMic == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * The system dialog is requested only when no rationale is pending for either permission.
   * Otherwise a toast is shown and nothing is requested, so connect is not reached from here.
   * Request code 1 must match the check in onRequestPermissionsResult.
   */
  private void requestCallPermissions() {

    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
        && !ActivityCompat.shouldShowRequestPermissionRationale(
            this, Manifest.permission.RECORD_AUDIO))

    {
      ActivityCompat.requestPermissions(
          this,
          new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
          1);
    } else {
      Toast.makeText(this, "Permission needed", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * This needs userDetails and profileImage to be set already, which is why onCreate runs it after
   * readIntentExtras and bindCallViews. The accept button starts hidden here, and onCreate later
   * shows it for incoming calls.
   */
  private void bindButtons() {
    endCallFab = (FloatingActionButton) findViewById(R.id.end_call_fab);
    acceptCallFab = (FloatingActionButton) findViewById(R.id.accept_call_fab);
    switchCameraFab = (FloatingActionButton) findViewById(R.id.switch_camera_action_fab);
    localVideoFab = (FloatingActionButton) findViewById(R.id.local_video_action_fab);
    muteFab = (FloatingActionButton) findViewById(R.id.mute_action_fab);
    timerText = (TextView) findViewById(R.id.text_timer);

    switchCameraFab.show(true);
    localVideoFab.show(true);
    muteFab.show(true);
    endCallFab.show(true);

    acceptCallFab.hide(false);

    switchCameraFab.setOnClickListener(this);
    localVideoFab.setOnClickListener(this);
    muteFab.setOnClickListener(this);
    endCallFab.setOnClickListener(this);
    acceptCallFab.setOnClickListener(this);

    // The contact name is passed along with the thumbnail URL when loading the profile image.
    new AsyncImageLoader(App.getInstance().getApplicationContext())
        .loadImage(userDetails.profileThumbUrl, userDetails.getName(), profileImage);
  }

  private void bindVideoViews() {
    primaryVideo = (VideoView) findViewById(R.id.primary_video_view);
    thumbnailVideo = (VideoView) findViewById(R.id.thumbnail_video_view);
  }

  private void bindCallViews() {
    callStateText = (TextView) findViewById(R.id.tvCallState);
    callerNameText = (TextView) findViewById(R.id.tvCallerName);
    headerLayout = findViewById(R.id.headerLayout);
    profileImage = (ImageView) findViewById(R.id.profile_image_iv);
  }

  /**
   * This comes from CallManager.getInstance with the application context rather than being created
   * per screen.
   */
  private CallManager callManager;
  private CallAudioManager audioManager;

  /**
   * Must run before startCall and before any listener callback, since both use callManager and
   * audioManager.
   */
  private void initCallManager() {
    callManager = CallManager.getInstance(App.getInstance().getApplicationContext());
    audioManager = new CallAudioManager(App.getInstance().getApplicationContext());
    audioManager.start();
  }

  private void startCall() {
    callManager.setUserDetails(userDetails);
    callManager.setPrimaryVideo(primaryVideo);
    callManager.setThumbnailVideo(thumbnailVideo);
    callManager.setCallListener(callListener);
    callManager.setCallParams(callParams);
    // Without both permissions this returns after the views, listener and params are handed over.
    // connect() is then called again from onRequestPermissionsResult once the user grants them.
    if (!hasCallPermissions()) {
      requestCallPermissions();
      return;
    }
    callManager.connect();
  }

  /**
   * This assumes the launching intent has extras. A missing key leaves callParams or userDetails
   * null, and onCreate and the listener use them without checks.
   */
  public void readIntentExtras() {
    Bundle bundle = getIntent().getExtras();
    callParams = (CallParams) bundle.getParcelable("extra_call_params");
    userDetails = (Contact2) bundle.getParcelable("extra_user_details");
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.end_call_fab:
        callManager.hangUp();
        break;
      case R.id.switch_camera_action_fab:

        callManager.switchCamera();
        break;
      case R.id.local_video_action_fab:

        // toggleLocalVideo reports the new state. Camera switching is offered only while local
        // video is on, and the icon follows the same state.
        int res;
        if (callManager.toggleLocalVideo()) {
          res = R.drawable.ic_videocam_white_24dp;
          switchCameraFab.show(true);
        } else {
          res = R.drawable.ic_videocam_off_black_24dp;
          switchCameraFab.hide(true);
        }

        localVideoFab.setImageDrawable(ContextCompat.getDrawable(this, res));
        break;
      case R.id.mute_action_fab:
        callManager.toggleMute();
        break;
      // Accepting an incoming call hides the button and shows the connecting status. It
      // reconfigures audio before the call manager accepts and joins the room.
      case R.id.accept_call_fab:
        acceptCallFab.setVisibility(View.GONE);
        callStateText.setText(R.string.status_connecting);
        callerNameText.setText(userDetails.getName());
        audioManager.configure(false, true);
        callManager.acceptCall();
        callManager.joinRoom();
        break;
    }
  }

  /**
   * Receives state changes from the call manager. Each one updates the labels, sounds and buttons
   * that match the new call phase.
   */
  private CallManager.CallListener callListener =
      new CallManager.CallListener() {
        @Override
        public void onCallStateChanged(CallManager.CallState newState) {
          // Callbacks can arrive after the screen has finished, so view updates are skipped then.
          if (!AppUtils.isActivityAlive(VideoSessionActivity.this)) return;
          switch (newState) {
            case IDLE:
              callStateText.setText(R.string.status_calling);
              callerNameText.setText(userDetails.getName());
              break;
            case CONNECTING:
              callStateText.setText(R.string.status_connecting);
              callerNameText.setText(userDetails.getName());
              break;
            case CONNECTED:
              callStateText.setText(R.string.status_connected);
              callerNameText.setText(userDetails.getName());

              // In a video call the header and overlay are hidden, so the remote video is visible.
              // In an audio-only call they stay on screen.
              setViewVisible(headerLayout, !callParams.isVideoEnabled());
              setViewVisible(findViewById(R.id.frameoverlay), !callParams.isVideoEnabled());
              if (!TextUtils.isEmpty(IntegrationLoader.selectedId)) {
                findViewById(R.id.frameoverlay)
                    .setBackgroundColor(Color.parseColor(IntegrationLoader.selectedId));
              }

              audioManager.configure(false, false);

              startTimer();
              timerText.setVisibility(View.VISIBLE);

              break;
            case OUTGOING_RINGING:
              showRingingState(CallManager.CallDirection.OUTGOING);
              break;
            case INCOMING_RINGING:
              showRingingState(CallManager.CallDirection.INCOMING);
              break;
            case HANGING:
              // finishAndRemoveTask exists only from Lollipop (API 21) on. Older versions fall
              // back to finish.
              audioManager.activate(false);

              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                finish();
              } else {
                finishAndRemoveTask();
              }
              break;
            // Only the mute button icon changes here. The mute toggle itself is done by the call
            // manager from onClick.
            case MUTE:
              muteFab.setImageDrawable(
                  ContextCompat.getDrawable(VideoSessionActivity.this, R.drawable.ic_mic_white_24dp));

              break;
            case UNMUTE:
              muteFab.setImageDrawable(
                  ContextCompat.getDrawable(
                      VideoSessionActivity.this, R.drawable.ic_mic_off_black_24dp));

              break;
          }
        }
      };

  /**
   * Order matters: extras first, then views, then the call manager, then startCall. The visibility
   * steps after startCall use callParams to choose the accept button and the video-only controls.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video);

    readIntentExtras();
    bindCallViews();
    bindVideoViews();
    bindButtons();
    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    initCallManager();
    startCall();

    setViewVisible(acceptCallFab, callParams.isIncoming());

    // Frame overlay is only shown when video is disabled
    setViewVisible(findViewById(R.id.frameoverlay), !callParams.isVideoEnabled());
    // The local video and camera-switch buttons appear only for video calls, matching the overlay
    // rule above.
    callManager.setVideoEnabled(callParams.isVideoEnabled());
    setViewVisible(localVideoFab, callParams.isVideoEnabled());
    setViewVisible(switchCameraFab, callParams.isVideoEnabled());

    // The overlay colour is set only for audio-only calls and only when selectedId is non-empty.
    // Its value goes to Color.parseColor unchanged.
    if (!callParams.isVideoEnabled() && !TextUtils.isEmpty(IntegrationLoader.selectedId)) {
      findViewById(R.id.frameoverlay).setBackgroundColor(Color.parseColor(IntegrationLoader.selectedId));
    }
  }

  /**
   * The timer is stopped here so the interval does not keep updating timerText after the screen is
   * gone.
   */
  @Override
  protected void onDestroy() {
    if (callManager != null) {
      callManager.release();
    }

    audioManager.activate(false);

    stopTimer();

    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (callManager != null) {
      // The call manager is only paused here, not released. It is released only in onDestroy.
      callManager.pause();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

    // Request code 1 is the one used in requestCallPermissions.
    if (requestCode == 1) {

      // An empty result means the request was cancelled
      boolean granted = grantResults.length > 0;
      for (int g : grantResults) {
        granted &= g == PackageManager.PERMISSION_GRANTED;
      }

      // Connect runs here because startCall returned early while waiting for this result. Every
      // entry must be granted, and an empty result counts as denied.
      if (granted) {
        callManager.connect();
      } else {
        Toast.makeText(this, "permission needed", Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (callManager != null) {
      // Only outgoing calls call acceptCall on each resume. Incoming calls wait for the accept
      // button.
      if (!callParams.isIncoming()) {
        callManager.acceptCall();
      }
    }
  }
}
