package com.synomex.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.view.ViewGroup;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.ImageSliderActivity;
import com.synomex.PlayerViewActivity;
import com.synomex.SplashHomeScreenActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.WebAppActivity;
import com.synomex.utils.AppUtils;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.synomex.UserProfileActivity;
import com.synomex.fragments.ProfilePhotoFragment;
import com.synomex.imagecrop.CropImage;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.request.BaseRequest;
import com.synomex.request.ContactSynchronizer;
import com.synomex.service.AudioPlayer;
import com.synomex.service.GroupService;
import com.synomex.testing.AppTest;
import com.synomex.testing.Peer;
import com.synomex.testing.SignIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Media made on the device before it is sent: a photo cropped, a voice note recorded.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest extends AppTest {

    @Test
    public void pickedGroupPhotoIsCroppedBeforeItIsUploaded() throws Exception {
        String alice = SignIn.as(SignIn.ALICE);
        Peer bob = new Peer(backend, SignIn.BOB, SignIn.password(SignIn.BOB), SignIn.TEAM);
        String team = backend.callAs(alice, "createGroupV3", new JSONObject().put("groupName", "Team")
                .put("groupMembers", new JSONArray().put(bob.userId))).getJSONObject("group").getString("groupID");
        GroupService.getInstance().fetchGroup(team);
        waitUntil("the group", () -> Group.findByGroupId(team) != null);
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bundle args = ProfilePhotoFragment.createArguments(null, team, "Team", null, null, true, false, null);
        UserProfileActivity page = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(App.getInstance(), UserProfileActivity.class).putExtra("extra_photo_args", args)).setup().get();

        // Edit, then a photo from the gallery.
        shadowOf(page).clickMenuItem(R.id.action_edit);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(FilesTest.photo("team.png", 400, 300))));

        // The crop screen: Save.
        ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        CropImage cropping = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) cropping.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        buttons.getChildAt(1).performClick();
        waitUntil("the crop", cropping::isFinishing);
        shadowOf(page).receiveResult(crop.intent, shadowOf(cropping).getResultCode(), shadowOf(cropping).getResultIntent());

        waitUntil("the group's new photo", () -> !photoOf(alice, team).isEmpty());
        // What the stand-in holds is the 200 x 200 square the crop screen made of the 400 x 300 photo.
        byte[] stored = bob.download(photoOf(alice, team));
        Bitmap uploaded = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(200, uploaded.getWidth());
        assertEquals(200, uploaded.getHeight());
        bob.close();
    }

    /** The device's microphone: what it records is written to the recorder's file when it stops. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        static final byte[] VOICE = "a few seconds of voice".getBytes(StandardCharsets.UTF_8);

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                Files.write(new File(getOutputPath()).toPath(), VOICE);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    @Config(shadows = Microphone.class)
    public void voiceNoteIsRecordedSentAndPlayedBack() throws Exception {
        SignIn.as(SignIn.ALICE);
        Peer bob = new Peer(backend, SignIn.BOB, SignIn.password(SignIn.BOB), SignIn.TEAM);
        ContactSynchronizer.getInstance().executeSync(BaseRequest.Priority.LIGHT);
        waitUntil("the contacts", () -> Contact2.findByUserId(bob.userId) != null);
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserCommunicationActivity chat = ChatTest.openChat(bob.userId);

        chat.findViewById(R.id.record_button).performClick();
        chat.findViewById(R.id.record_button).performClick();
        JSONObject note = bob.event("newChatMessages");
        assertEquals(5, note.getInt("contentType"));
        assertArrayEquals(Microphone.VOICE, bob.download(note.getString("mediaID")));

        // Played back from the chat's row.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        list.getChildAt(0).findViewById(R.id.playPauseButton).performClick();
        assertTrue(AudioPlayer.obtain(ChatMessage.getMessageByMessageId(note.getString("messageID"))).isPlaying());
        bob.close();
    }

    @Test
    public void pageOpensTheCarouselOnAChatsPhotosAndThePlayerOnItsVideo() throws Exception {
        Peer bob = new Peer(backend, SignIn.BOB, SignIn.password(SignIn.BOB), SignIn.TEAM);
        // The page hands the files host's addresses of the chat's photos.
        String images = backend.url() + "/images/" + bob.orgId + "/large/";
        JSONArray photos = new JSONArray();
        for (String name : new String[]{"one.png", "two.png"}) {
            String mediaId = bob.upload(AppUtils.generateId(), name, Files.readAllBytes(FilesTest.photo(name, 60, 30).toPath()));
            photos.put(new JSONObject().put("s3FilePath", images + mediaId));
        }
        SplashHomeScreenActivity.openNewsBytes(Robolectric.buildActivity(SplashHomeScreenActivity.class).create().get());
        WebAppActivity web = Robolectric.buildActivity(WebAppActivity.class, shadowOf(App.getInstance()).getNextStartedActivity()).setup().get();
        Object page = shadowOf((WebView) web.findViewById(R.id.webkitWebView1)).getJavascriptInterface("Android");

        page.getClass().getMethod("showNativeCarousel", String.class).invoke(page, new JSONObject().put("imageList", photos).put("index", 1).toString());
        ImageSliderActivity carousel = Robolectric.buildActivity(ImageSliderActivity.class, shadowOf(web).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) ((ViewGroup) carousel.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Frames pass (the image is fitted to its laid-out view) while the photo loads.
        waitUntil("the second photo from the files host", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return ((ImageView) pager.getChildAt(1).findViewById(R.id.imagePreview)).getDrawable() != null;
        });

        String video = backend.url() + "/download/clip.mp4";
        page.getClass().getMethod("showPlayerView", String.class).invoke(page, new JSONObject().put("urlPlay", video).toString());
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(web).getNextStartedActivity();
        PlayerViewActivity player = Robolectric.buildActivity(PlayerViewActivity.class, play).setup().get();
        Player playing = ((PlayerView) player.findViewById(R.id.simpleExoPlayerView)).getPlayer();
        assertEquals(video, playing.getCurrentMediaItem().playbackProperties.uri.toString());
        bob.close();
    }

    private String photoOf(String userId, String groupId) throws Exception {
        return backend.callAs(userId, "getGroupDetailsV2", new JSONObject().put("groupID", groupId))
                .getJSONObject("group").getString("groupProfileImage");
    }
}
