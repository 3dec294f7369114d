/*
 * Runs a video call screen over the Agora RtcEngine and shows one remote video. onCreate binds the
 * views, then reads the call data JSON from the intent. An incoming call waits on the accept or
 * reject button; an outgoing one goes straight to the permission check. Once the record-audio,
 * camera and storage permissions are held, startCall creates the engine, sets up video, shows the
 * local preview and joins the channel named by the roomid field. Engine callbacks post their view
 * work to the UI thread, and onDestroy leaves the channel and destroys the engine.
 */
package com.synomex.agora;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alphabiov3.R;
import com.synomex.utils.AppUtils;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoChatViewActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "VideoChatViewActivity";

    /**
     * The three permissions are requested together, and onRequestPermissionsResult reads the grant
     * results by index in this order.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private RelativeLayout actualCallLayout;
    private RelativeLayout incomingCallLayout;
    private ImageView     acceptButton;
    private ImageView     rejectButton;

    /**
     * Parsed once from the intent and read again only when joining, for its roomid.
     */
    private JSONObject callData;

    /**
     * Stays null until startCall runs, so the mute and camera-switch handlers, which call it
     * directly, need a started call.
     */
    private RtcEngine rtcEngine;

    /**
     * The extras must carry "extra_call_data" as a JSON string. If it does not parse, the error is
     * only printed: neither layout is switched and no call starts.
     */
    public void processIntent() {
        Bundle bundle = getIntent().getExtras();

        try {
            callData = new JSONObject(bundle.getString("extra_call_data"));

            // Only the presence of the key matters, not its value.
            if (bundle.containsKey("isIncomingCall")) {
                showIncomingLayout(true);
            } else {
                showIncomingLayout(false);

                // The && stops at the first missing permission, and that check requests all three;
                // the call then starts from onRequestPermissionsResult instead. For example, with
                // the camera missing, the first check returns true, the second requests and
                // returns false, and the third never runs.
                if (checkPermission(PERMISSIONS[0], 22) && checkPermission(PERMISSIONS[1], 22) && checkPermission(PERMISSIONS[2], 22)) {
                    startCall();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showIncomingLayout(boolean show) {
        incomingCallLayout.setVisibility(show ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
        actualCallLayout.setVisibility(!show ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_chat_view);

        bindViews();

        if (getIntent() != null) {
            processIntent();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The channel is left while the engine still exists, before RtcEngine.destroy releases it.
        leaveChannel();
        RtcEngine.destroy();
        rtcEngine = null;
    }

    public void onLocalAudioMuteClicked(View view) {
        ImageView iv = (ImageView) view;
        // The selected state doubles as the muted flag. Selecting tints the icon with the primary
        // colour and mutes; deselecting clears the tint and unmutes.
        if (iv.isSelected()) {
            iv.setSelected(false);
            iv.clearColorFilter();
        } else {
            iv.setSelected(true);
            iv.setColorFilter(getResources().getColor(R.color.color_primary), PorterDuff.Mode.MULTIPLY);
        }

        rtcEngine.muteLocalAudioStream(iv.isSelected());
    }

    public void onSwitchCameraClicked(View view) {
        rtcEngine.switchCamera();
    }

    public void onLocalVideoMuteClicked(View view) {
        ImageView iv = (ImageView) view;
        if (iv.isSelected()) {
            iv.setSelected(false);
            iv.clearColorFilter();
        } else {
            iv.setSelected(true);
            iv.setColorFilter(getResources().getColor(R.color.color_primary), PorterDuff.Mode.MULTIPLY);
        }

        rtcEngine.muteLocalVideoStream(iv.isSelected());

        // Assumes the local container's first child is the surface added by setupLocalVideo. While
        // muted, that surface is hidden and loses its media-overlay ordering.
        FrameLayout container = (FrameLayout) findViewById(R.id.local_video_view_container);
        SurfaceView surface = (SurfaceView) container.getChildAt(0);
        surface.setZOrderMediaOverlay(!iv.isSelected());
        surface.setVisibility(iv.isSelected() ? View.GONE : View.VISIBLE);
    }

    public void onEncCallClicked(View view) {
        // Finishing leads to onDestroy, which leaves the channel.
        finish();
    }

    /**
     * Returns true when the permission is already granted. Otherwise it asks for the full
     * PERMISSIONS list under requestCode and returns false, and the answer arrives later in
     * onRequestPermissionsResult.
     */
    private boolean checkPermission(String permission, int requestCode) {
        Log.i(TAG, "checkSelfPermission " + permission + " " + requestCode);
        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    PERMISSIONS,
                    requestCode);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult " + grantResults.length + " " + requestCode);

        switch (requestCode) {
            case 22: {
                // All three permissions must be granted. Any refusal shows a toast naming them and
                // closes the screen.
                if (grantResults.length >= 3
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    startCall();
                } else {
                    showToast("Need permissions " + Manifest.permission.RECORD_AUDIO + "/" +
                            Manifest.permission.CAMERA + "/" + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    finish();
                }
                break;
            }
        }
    }

    private void bindViews() {
        actualCallLayout = (RelativeLayout) findViewById(R.id.relativeLayout_actual_call);
        incomingCallLayout = (RelativeLayout) findViewById(R.id.relativeLayout_incoming_call);
        acceptButton = (ImageView) findViewById(R.id.imageView_accept);
        rejectButton = (ImageView) findViewById(R.id.imageView_reject);

        // The activity listens to both buttons and tells them apart by view id in onClick.
        acceptButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageView_accept:
                // The call layout is shown first, so it is already visible while permissions are
                // requested.
                showIncomingLayout(false);

                if (checkPermission(PERMISSIONS[0], 22) && checkPermission(PERMISSIONS[1], 22) && checkPermission(PERMISSIONS[2], 22)) {
                    startCall();
                }
                break;
            case R.id.imageView_reject:
                finish();
                break;
        }
    }

    /**
     * The order matters. The engine must exist before video is configured, and the local canvas is
     * set up before joining so the preview shows from the start.
     */
    private void startCall() {
        initEngine();
        configureVideo();
        setupLocalVideo();
        joinChannel();
    }

    private void initEngine() {
        try {
            // eventHandler is passed at creation, so the remote-video callbacks are wired for the
            // engine's whole life. A creation failure is rethrown as a RuntimeException, ending
            // the activity instead of leaving the engine null.
            rtcEngine = RtcEngine.create(getBaseContext(), getString(R.string.agora_app_id), eventHandler);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));

            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    private void configureVideo() {
        rtcEngine.enableVideo();
        // Encodes at 640x360 and 15 frames per second, with a fixed portrait orientation.
        rtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_640x360, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));
    }

    private void setupLocalVideo() {
        FrameLayout container = (FrameLayout) findViewById(R.id.local_video_view_container);

        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());

        // Media-overlay ordering keeps the local preview drawn above the remote surface where the
        // two overlap.
        surface.setZOrderMediaOverlay(true);

        container.addView(surface);

        rtcEngine.setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_FIT, 0));
    }

    private void joinChannel() {
        // No token is passed, and the channel name is the roomid field of callData, so only a peer
        // joining with the same roomid shares the channel.
        rtcEngine.joinChannel(null, AppUtils.getJsonString(callData, "roomid"), "Extra Optional Data", 0);
    }

    private void leaveChannel() {
        // A rejected incoming call closes the screen before the engine exists.
        if (rtcEngine != null)
            rtcEngine.leaveChannel();
    }

    private void removeRemoteViews() {
        FrameLayout container = (FrameLayout) findViewById(R.id.remote_video_view_container);

        // Clears every remote view, whichever user went offline.
        container.removeAllViews();
    }

    /**
     * Engine callbacks do not arrive on the UI thread, so each one posts its view changes with
     * runOnUiThread.
     */
    private final IRtcEngineEventHandler eventHandler = new IRtcEngineEventHandler() {

        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showRemoteVideo(uid);
                }
            });
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    removeRemoteViews();
                }
            });

        }

        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setRemoteVideoMuted(uid, muted);
                }
            });
        }
    };

    private void showRemoteVideo(int uid) {
        FrameLayout container = (FrameLayout) findViewById(R.id.remote_video_view_container);
        // Only the first remote user gets a view; while one is shown, later users are ignored.
        if (container.getChildCount() >= 1) {
            return;
        }

        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());
        container.addView(surface);
        rtcEngine.setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_FIT, uid));
        // Tagging the surface with the uid lets setRemoteVideoMuted check that a mute event
        // concerns the user on screen.
        surface.setTag(uid);
    }

    private void setRemoteVideoMuted(int uid, boolean muted) {
        FrameLayout container = (FrameLayout) findViewById(R.id.remote_video_view_container);

        SurfaceView surface = (SurfaceView) container.getChildAt(0);
        if (surface == null) {
            return;
        }

        Object tag = surface.getTag();
        // Events for other users, or events that arrive before any remote view exists, change
        // nothing.
        if (tag != null && (Integer) tag == uid) {
            surface.setVisibility(muted ? View.GONE : View.VISIBLE);
        }
    }

    private final void showToast(final String msg) {
        // Posting to the UI thread lets this be called from any thread, including engine
        // callbacks.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
