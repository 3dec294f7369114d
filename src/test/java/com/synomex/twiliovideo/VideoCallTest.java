package com.synomex.twiliovideo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.SplashHomeScreenActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.WebAppActivity;
import com.synomex.agora.VideoChatViewActivity;
import com.synomex.model.Contact2;
import com.synomex.request.BaseRequest;
import com.synomex.request.ContactSynchronizer;
import com.synomex.testing.AppTest;
import com.synomex.testing.Peer;
import com.synomex.testing.SignIn;
import com.synomex.utils.AppUtils;
import com.twilio.video.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls between the app's user and a second user's device (a Peer): the call placed from a chat,
 * answered, muted, its camera turned and hung up; an incoming call answered on the app; a call
 * the other side rejects; a room joined from the web app. The stand-in carries each step and keeps
 * the call in both histories.
 */
public class VideoCallTest extends AppTest {

    private static final String LANDING = "home_58aeacc60a4d8ab00a029fd5.html";
    private Peer bobsPhone;

    /** Signs the user in, syncs the team's contacts as the app does after sign-in, grants the call permissions. */
    private Contact2 signInWithContact(String email, String other) throws Exception {
        SignIn.as(email);
        String otherId = backend.store().userByEmail(other).getString("userID");
        ContactSynchronizer.getInstance().requestSync(BaseRequest.Priority.HEAVY);
        waitUntil("the contacts", () -> Contact2.findByUserId(otherId) != null);
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return Contact2.findByUserId(otherId);
    }

    /** The call screen the app asked to start, brought up. */
    private static VideoSessionActivity startedCallScreen() throws Exception {
        waitUntil("the call screen", () -> shadowOf(App.getInstance()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(VideoSessionActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VideoSessionActivity.class, intent).setup().get();
    }

    private static String state(VideoSessionActivity screen) {
        return ((TextView) screen.findViewById(R.id.tvCallState)).getText().toString();
    }

    /** The peer's next step of the call, as the app would send it. */
    private static JSONObject step(Peer peer, JSONObject ring, String callEvent) throws Exception {
        JSONObject data = new JSONObject(ring.toString()).put("callEvent", callEvent).put("senderUserID", peer.userId);
        String other = peer.userId.equals(ring.getString("callerID")) ? ring.getString("calleeID") : ring.getString("callerID");
        return peer.call("videoCall", new JSONObject().put("emitData", data).put("emitUsers", new JSONArray().put(other)));
    }

    /** The icon a floating button shows (the top layer of its background). */
    private static int icon(View fab) {
        LayerDrawable layers = (LayerDrawable) fab.getBackground();
        return shadowOf(layers.getDrawable(layers.getNumberOfLayers() - 1)).getCreatedFromResId();
    }

    private static JSONObject received(Peer peer, String callEvent) throws Exception {
        waitUntil(callEvent + " at the peer", () -> find(peer, callEvent) != null);
        return find(peer, callEvent);
    }

    private static JSONObject find(Peer peer, String callEvent) {
        for (JSONObject event : peer.events) {
            if ("videoCall".equals(event.optString("serverEvent")) && callEvent.equals(event.optString("callEvent"))) {
                return event;
            }
        }
        return null;
    }

    /** Alice, signed in, calls Bob from their chat screen (its menu's video or voice call). */
    private VideoSessionActivity aliceCallsBob(int menuItem) throws Exception {
        Contact2 bob = signInWithContact(SignIn.ALICE, SignIn.BOB);
        bobsPhone = new Peer(backend, SignIn.BOB, SignIn.password(SignIn.BOB), SignIn.TEAM);
        UserCommunicationActivity chat = Robolectric.buildActivity(UserCommunicationActivity.class,
                new Intent().putExtra("extra_user_details", bob)).setup().get();
        shadowOf(chat).clickMenuItem(menuItem);
        return startedCallScreen();
    }

    @Test
    public void callFromChatIsAnsweredAndHungUp() throws Exception {
        VideoSessionActivity screen = aliceCallsBob(R.id.menu_video_call);
        JSONObject ring = received(bobsPhone, "ring");
        assertEquals(screen.getString(R.string.status_ringing), state(screen));

        step(bobsPhone, ring, "accept");
        waitUntil("connected", () -> screen.getString(R.string.status_connected).equals(state(screen)));
        TextView timer = (TextView) screen.findViewById(R.id.text_timer);
        waitUntil("the timer", () -> timer.getText().toString().equals("00:00:01"));

        VideoView preview = (VideoView) screen.findViewById(R.id.thumbnail_video_view);
        screen.findViewById(R.id.switch_camera_action_fab).performClick();
        assertFalse(preview.getMirror());
        screen.findViewById(R.id.mute_action_fab).performClick();
        assertEquals(R.drawable.ic_mic_white_24dp, icon(screen.findViewById(R.id.mute_action_fab)));

        screen.findViewById(R.id.end_call_fab).performClick();
        received(bobsPhone, "hangup");
        assertTrue(screen.isFinishing());
        JSONObject call = backend.store().callsOf(bobsPhone.userId).get(0);
        assertEquals("ended", call.getString("status"));
        assertEquals(call.getString("callID"), backend.store().callsOf(ring.getString("callerID")).get(0).getString("callID"));
        bobsPhone.close();
    }

    @Test
    public void callPlacedBeforeThePermissionsAreGrantedRingsOnceTheyAre() throws Exception {
        Contact2 bob = signInWithContact(SignIn.ALICE, SignIn.BOB);
        shadowOf(App.getInstance()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        bobsPhone = new Peer(backend, SignIn.BOB, SignIn.password(SignIn.BOB), SignIn.TEAM);
        UserCommunicationActivity chat = Robolectric.buildActivity(UserCommunicationActivity.class,
                new Intent().putExtra("extra_user_details", bob)).setup().get();
        shadowOf(chat).clickMenuItem(R.id.menu_video_call);
        waitUntil("the call screen", () -> shadowOf(App.getInstance()).peekNextStartedActivity() != null);
        ActivityController<VideoSessionActivity> call = Robolectric.buildActivity(VideoSessionActivity.class,
                shadowOf(App.getInstance()).getNextStartedActivity()).setup();

        // The user grants both in the system's dialog, and the call screen comes back.
        call.pause();
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        call.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        call.resume();
        received(bobsPhone, "ring");
        assertEquals(call.get().getString(R.string.status_ringing), state(call.get()));
        bobsPhone.close();
    }

    @Test
    public void incomingCallRingsAndIsAnswered() throws Exception {
        signInWithContact(SignIn.BOB, SignIn.ALICE);
        Peer alicesPhone = new Peer(backend, SignIn.ALICE, SignIn.password(SignIn.ALICE), SignIn.TEAM);
        String bobId = backend.store().userByEmail(SignIn.BOB).getString("userID");

        JSONObject ring = new JSONObject().put("serverEvent", "videoCall").put("callEvent", "ring").put("callID", "call-1")
                .put("callerID", alicesPhone.userId).put("calleeID", bobId).put("isVideo", false);
        alicesPhone.call("videoCall", new JSONObject().put("emitData", ring).put("emitUsers", new JSONArray().put(bobId)));
        VideoSessionActivity screen = startedCallScreen();
        assertEquals(screen.getString(R.string.status_ringing), state(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.accept_call_fab).getVisibility());

        screen.findViewById(R.id.accept_call_fab).performClick();
        received(alicesPhone, "accept");
        assertEquals(screen.getString(R.string.status_connected), state(screen));

        step(alicesPhone, ring, "hangup");
        waitUntil("the call screen to close", screen::isFinishing);
        assertEquals("ended", backend.store().callsOf(bobId).get(0).getString("status"));
        alicesPhone.close();
    }

    @Test
    public void rejectedCallEndsOnTheCallersSide() throws Exception {
        VideoSessionActivity screen = aliceCallsBob(R.id.menu_voice_call);

        step(bobsPhone, received(bobsPhone, "ring"), "reject");
        waitUntil("the call screen to close", screen::isFinishing);
        assertEquals("rejected", backend.store().callsOf(bobsPhone.userId).get(0).getString("status"));
        bobsPhone.close();
    }

    @Test
    public void webAppJoinsARoom() throws Exception {
        // The landing web app, opened by the start as a new user sees it (the built-in account signed in).
        try (InputStream in = new URL(backend.url() + "/pages/" + LANDING).openStream()) {
            Files.copy(in, new File(AppUtils.getAppDirectory(), LANDING).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SplashHomeScreenActivity splash = Robolectric.buildActivity(SplashHomeScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        waitUntil("the landing page", () -> shadowOf(splash).peekNextStartedActivity() != null);
        WebAppActivity web = Robolectric.buildActivity(WebAppActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        WebView page = web.findViewById(R.id.webkitWebView1);
        ((WebAppActivity.WebAppJavascriptInterface) shadowOf(page).getJavascriptInterface("Android"))
                .launchExternalCall("{\"provider\":\"agora\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent room = shadowOf(web).getNextStartedActivity();
        assertEquals(VideoChatViewActivity.class.getName(), room.getComponent().getClassName());
        VideoChatViewActivity screen = Robolectric.buildActivity(VideoChatViewActivity.class, room).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.relativeLayout_actual_call).getVisibility());
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.local_video_view_container)).getChildCount());
    }
}
