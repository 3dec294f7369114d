/*
 * Plays a video whose URL comes from the launching intent, building an ExoPlayer when the activity
 * becomes visible and releasing it on pause. When AppUtils reports direct playback, the URL is
 * played as a progressive stream with no DRM; otherwise it is loaded as DASH through a Widevine
 * session manager that fetches licenses over HTTP with a fixed customdata request header. onStart
 * and onResume create the player only when the URL is non-empty, and onResume only when none
 * exists yet. PlayerEventLogger receives the DRM events and logs them with elapsed seconds.
 */
package com.synomex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alphabiov3.R;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.synomex.config.Constants;
import com.synomex.utils.AppUtils;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.UUID;

public class PlayerViewActivity extends BaseActivity2 {


    private SimpleExoPlayer player;
    /**
     * Created with the activity on the main thread, so DRM events passed to eventLogger are
     * delivered there.
     */
    private Handler handler = new Handler();
    /**
     * Its start time is set when the activity is constructed, so logged times are measured from
     * then.
     */
    private PlayerEventLogger eventLogger = new PlayerEventLogger();
    /**
     * Empty means no playback: neither onStart nor onResume will build a player.
     */
    private String mediaUrl = "";

    /**
     * Builds a Widevine-style session manager whose license requests go over HTTP to licenseUrl,
     * optionally carrying extra request headers.
     */
    private DrmSessionManager createDrmSessionManager(UUID uuid, String licenseUrl, String[] keyRequestProperties) throws UnsupportedDrmException {
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseUrl,
                new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "MyApplication")));
        if (keyRequestProperties != null) {
            // Reads the array as name/value pairs; {"customdata", value} sets one header, and a
            // trailing name without a value is skipped by the length-1 bound.
            for (int i = 0; i < keyRequestProperties.length - 1; i += 2) {
                drmCallback.setKeyRequestProperty(keyRequestProperties[i], keyRequestProperties[i + 1]);
            }
        }
        DefaultDrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(uuid, FrameworkMediaDrm.DEFAULT_PROVIDER).build(drmCallback);
        // Playback mode with no offline key set ID means licenses are requested online rather than
        // restored from storage.
        drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, null);
        return drmSessionManager;
    }

    private void getUrlFromIntent() {
        // A missing extra leaves the URL empty, which suppresses player creation.
        mediaUrl = getIntent().getExtras().containsKey("extra_url_play") ? getIntent().getExtras().getString("extra_url_play") : "";
    }

    @SuppressLint("NewApi")
    public static void launch(Activity context, Bundle params) {
        Intent in = new Intent(context, PlayerViewActivity.class);
        // CLEAR_TOP removes activities above an existing player instance, and NEW_TASK lets the
        // start proceed outside the caller's task.
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        in.putExtras(params);
        context.startActivity(in);
        // Must follow startActivity to set the enter and exit animations of this transition.
        context.overridePendingTransition(R.anim.anim_from_right, R.anim.anim_from_left);
    }

    private void initPlayer() {
        PlayerView simpleExoPlayerView = (PlayerView) findViewById(R.id.simpleExoPlayerView);

        String DEFAULT_LICENSE_URL = Constants.host("http://wv-keyos.licensekeyserver.com/");
        UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
        String customData = "PEtleU9TQXV0aGVudGljYXRpb25YTUw+CjxEYXRhPgogIDxHZW5lcmF0aW9uVGltZT4yMDE4LTA4LTI0IDEwOjUzOjA2LjQyOTwvR2VuZXJhdGlvblRpbWU+CiAgPEV4cGlyYXRpb25UaW1lPjIwMTktMDYtMjAgMTA6NTM6MDYuNDI5PC9FeHBpcmF0aW9uVGltZT4KICA8VW5pcXVlSWQ+NDg3ZjdiMjJmNjgzMTJkMmMxYmJjOTNiMWFlYTQ0NWI8L1VuaXF1ZUlkPgogIDxSU0FQdWJLZXlJZD40MTI2NWY1ZDNlYmUzNTRkOWU0YmQyNDczMmE1MGNmYjwvUlNBUHViS2V5SWQ+CiAgPFdpZGV2aW5lUG9saWN5IGZsX0NhblBsYXk9InRydWUiIGZsX0NhblBlcnNpc3Q9ImZhbHNlIiAvPgogIDxXaWRldmluZUNvbnRlbnRLZXlTcGVjIFRyYWNrVHlwZT0iSEQiPgogICAgPFNlY3VyaXR5TGV2ZWw+MTwvU2VjdXJpdHlMZXZlbD4KICA8L1dpZGV2aW5lQ29udGVudEtleVNwZWM+CiAgPEZhaXJQbGF5UG9saWN5IHBlcnNpc3RlbnQ9ImZhbHNlIiAvPgogIDxMaWNlbnNlIHR5cGU9InNpbXBsZSIgLz4KPC9EYXRhPgo8U2lnbmF0dXJlPko0S0ZjNFFVU3p2WndvUGNSRnloZkw5cUdVTzlpdm4zOWdiblJXMWxkclNCNzJKZnhoOW5NZlhaQlRyUXgyUDgzSm9zRHIydlhFcGYvUGozMktLVEplOHBRcFYrZmxwZnFEa2RnR1hrT21JRGk1WFpQNHl0ZGlnY0c0NW9sYzh1dzFzMDh6WjJFRk1ldnVLaEhzN3RZaVBjZllDZVhyZzlMSjBMQVBycHBFdmJqd3VxbnZENkNiL1B4WjkrSHNRb1FpTC9SYXJNNlhkTDg2R080Si9qQUR5WlY4UXJIT2l1aDhRQ0pSUHZ6cm9hWXlKT3hHdHRmaDhiOWI1YXVSVENwMFhxZ2Fqd1Y5bnUwT24rWW1JaG5kckVJR1k2cDZCbS9lYmg1TGxXZEFvUFgvSTVLZjROMXEveU0vUVJQampDSC9NajNlVkhMNnd4N0xnQ3dGaGtXZz09PC9TaWduYXR1cmU+CjwvS2V5T1NBdXRoZW50aWNhdGlvblhNTD4=";
        // Sent with every license request as the customdata header.
        String[] keyRequestPropertiesArray = {"customdata", customData};

        // If session-manager creation throws, the exception is printed and null is passed to the
        // DASH source below.
        DrmSessionManager drmSessionManager = null;
        try {
            drmSessionManager = createDrmSessionManager(WIDEVINE_UUID,
                    DEFAULT_LICENSE_URL,
                    keyRequestPropertiesArray);
        } catch (UnsupportedDrmException e) {
            e.printStackTrace();
        }

        // The same URI feeds both the DASH source and, in direct mode, the progressive source.
        Uri uri = Uri.parse(mediaUrl);

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "MyApplication"), bandwidthMeter);
        // Segments and manifest share the bandwidth-metered data source, so adaptive track
        // selection can react to measured throughput.
        MediaSource videoSource = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory),
                dataSourceFactory).setDrmSessionManager(drmSessionManager).createMediaSource(MediaItem.fromUri(uri));
        // Routes DRM session events to eventLogger on the handler's thread.
        videoSource.addDrmEventListener(handler, eventLogger);

        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(this, new AdaptiveTrackSelection.Factory());

        DefaultRenderersFactory renderer =
                new DefaultRenderersFactory(this).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);

        // Direct mode uses default renderers and track selection and ignores the DRM session
        // manager.
        if (AppUtils.isDirectPlaybackEnabled()) {
            player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this)).setTrackSelector(new DefaultTrackSelector(this))
                    .setLoadControl(new DefaultLoadControl()).build();

            simpleExoPlayerView.setPlayer(player);

            // Plays the URL directly, without DRM.
            player.setMediaSource(new ProgressiveMediaSource.Factory(new DefaultHttpDataSourceFactory("exoplayer-codelab"))
                    .createMediaSource(MediaItem.fromUri(uri)));
            // Prepares but does not set play-when-ready, so starting is left to the player view's
            // controls.
            player.prepare();
        } else {
            // The DRM path plays the DASH source built above with adaptive track selection.
            player = new SimpleExoPlayer.Builder(this, renderer).setTrackSelector(trackSelector).build();


            simpleExoPlayerView.setPlayer(player);
            player.setMediaSource(videoSource);
            player.prepare();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_view);
        // Only stores the URL; the player itself is built later in onStart.
        getUrlFromIntent();
    }

    /**
     * Acts on whatever player was last built. Any failure is printed instead of crashing
     * the pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (player != null) {
                // Stopping then releasing frees the decoders, and clearing the field lets onResume
                // or onStart build a fresh player.
                player.stop();
                player.release();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Builds a player each time the activity becomes visible; onPause has already released any
        // previous one.
        if (!TextUtils.isEmpty(mediaUrl)) {
            initPlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers a resume that follows a pause without a stop, where onStart is not called again.
        if (player == null && !TextUtils.isEmpty(mediaUrl)) {
            initPlayer();
        }
    }

    private class PlayerEventLogger implements DrmSessionEventListener {

        private final long startTimeMs;

        public PlayerEventLogger() {
            startTimeMs = SystemClock.elapsedRealtime();
        }

        private String formatTime(long timeMs) {
            NumberFormat timeDisplayFormat = NumberFormat.getInstance(Locale.US);
            timeDisplayFormat.setMinimumFractionDigits(2);
            timeDisplayFormat.setMaximumFractionDigits(2);
            timeDisplayFormat.setGroupingUsed(false);
            // The sentinel is ExoPlayer's unset-time value and prints as "?"; otherwise 1234 ms
            // prints "1.23" with a US decimal point and no grouping.
            return timeMs == -9223372036854775807L ? "?" : timeDisplayFormat.format(timeMs / 1000f);
        }

        private void logInternalError(String type, Exception e) {
            Log.e("EventLogger", "internalError [" + getElapsedTime() + ", " + type + "]", e);
        }

        private String getElapsedTime() {
            // Times are relative to the logger's construction, not to the start of playback.
            return formatTime(SystemClock.elapsedRealtime() - startTimeMs);
        }

        @Override
        public void onDrmKeysLoaded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            Log.d("EventLogger", "drmKeysLoaded [" + getElapsedTime() + "]");
        }

        @Override
        public void onDrmSessionManagerError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, Exception e) {
            // Session manager failures are logged at error level with the exception's stack trace.
            logInternalError("drmSessionManagerError", e);
        }

        @Override
        public void onDrmKeysRestored(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            Log.d("EventLogger", "drmKeysRestored [" + getElapsedTime() + "]");
        }

        @Override
        public void onDrmKeysRemoved(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            Log.d("EventLogger", "drmKeysRemoved [" + getElapsedTime() + "]");
        }
    }
}
