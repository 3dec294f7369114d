package com.synomex.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;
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
import com.synomex.CommonAppCompactActivity;
import com.synomex.ImageSliderActivity;
import com.synomex.fragments.PhotoViewDialog;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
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
        public static final byte[] VOICE = "a few seconds of voice".getBytes(StandardCharsets.UTF_8);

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

    /** The device's PDF renderer (Robolectric has none), through PDFBox: a protected file is refused as the device refuses it. */
    @Implements(PdfRenderer.class)
    public static class PdfScreen {
        @RealObject
        PdfRenderer renderer;
        PDDocument document;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            try {
                document = PDDocument.load(new FileInputStream(input.getFileDescriptor()));
            } catch (InvalidPasswordException e) {
                throw new SecurityException("password required or incorrect password");
            }
        }

        @Implementation
        protected int getPageCount() {
            return document.getNumberOfPages();
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ReflectionHelpers.ClassParameter.from(PdfRenderer.class, renderer), ReflectionHelpers.ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() throws IOException {
            document.close();
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class PdfPageShadow {
        PDDocument document;
        int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = ((PdfScreen) Shadow.extract(renderer)).document;
            this.index = index;
        }

        @Implementation
        protected int getWidth() {
            return (int) document.getPage(index).getMediaBox().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) document.getPage(index).getMediaBox().getHeight();
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            BufferedImage image = new PDFRenderer(document).renderImage(index, destination.getWidth() / (float) getWidth());
            int[] pixels = image.getRGB(0, 0, destination.getWidth(), destination.getHeight(), null, 0, destination.getWidth());
            destination.setPixels(pixels, 0, destination.getWidth(), 0, 0, destination.getWidth(), destination.getHeight());
        }

        @Implementation
        protected void close() {
        }
    }

    @Test
    @Config(shadows = {PdfScreen.class, PdfPageShadow.class})
    public void downloadedPdfShowsItsFirstPageAndAProtectedOneShowsNone() throws Exception {
        SignIn.as(SignIn.BOB);
        Peer alice = new Peer(backend, SignIn.ALICE, SignIn.password(SignIn.ALICE), SignIn.TEAM);
        ContactSynchronizer.getInstance().executeSync(BaseRequest.Priority.LIGHT);
        waitUntil("the contacts", () -> Contact2.findByUserId(alice.userId) != null);
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String me = com.synomex.model.AuthenticatedUser.getInstance().getUserId();
        String plan = FilesTest.sendFile(alice, me, 7, "plan.pdf", FilesTest.pdf(null));
        String pay = FilesTest.sendFile(alice, me, 7, "pay.pdf", FilesTest.pdf("secret"));
        UserCommunicationActivity chat = ChatTest.openChat(alice.userId);
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        waitUntil("both files", () -> list.getChildCount() == 2);

        list.getChildAt(0).findViewById(R.id.download_button).performClick();
        list.getChildAt(1).findViewById(R.id.download_button).performClick();
        waitUntil("both downloaded", () -> ChatMessage.getMessageByMessageId(plan).getAttachment().getDownloadFinishDate() > 0
                && ChatMessage.getMessageByMessageId(pay).getAttachment().getDownloadFinishDate() > 0);
        ImageView first = list.getChildAt(0).findViewById(R.id.pdfViewer);
        waitUntil("the first page as the thumbnail", () -> first.getVisibility() == View.VISIBLE);
        Bitmap page = ((BitmapDrawable) first.getDrawable()).getBitmap();
        assertEquals(Color.BLUE, page.getPixel(100, 10));
        assertTrue(text(list, 0).startsWith("1  page"));
        // The protected one is opened by no reader: no preview and no page count, only its size and type.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.pdfViewer).getVisibility());
        assertTrue(text(list, 1).endsWith("PDF") && !text(list, 1).contains("page"));
        alice.close();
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

    @Test
    public void photoTappedInRecentChatsShowsTheContactAndOpensTheChat() throws Exception {
        SignIn.as(SignIn.BOB);
        Peer alice = new Peer(backend, SignIn.ALICE, SignIn.password(SignIn.ALICE), SignIn.TEAM);
        CommonAppCompactActivity recent = tapThePhotoInAlicesRecentChat(alice).get();
        View photo = ((PhotoViewDialog) recent.getSupportFragmentManager().findFragmentByTag(PhotoViewDialog.TAG)).getView();
        assertEquals(Contact2.findByUserId(alice.userId).name, ((TextView) photo.findViewById(R.id.name)).getText().toString());
        photo.findViewById(R.id.buttonMessage).performClick();
        Intent open = shadowOf(recent).getNextStartedActivity();
        assertEquals(UserCommunicationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(alice.userId, ((Contact2) open.getParcelableExtra("extra_user_details")).getUserId());
        alice.close();
    }

    @Test
    public void photoShownInRecentChatsStaysAfterTheScreenTurns() throws Exception {
        SignIn.as(SignIn.BOB);
        Peer alice = new Peer(backend, SignIn.ALICE, SignIn.password(SignIn.ALICE), SignIn.TEAM);
        ActivityController<CommonAppCompactActivity> screen = tapThePhotoInAlicesRecentChat(alice);

        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        View photo = ((PhotoViewDialog) screen.get().getSupportFragmentManager().findFragmentByTag(PhotoViewDialog.TAG)).getView();
        assertEquals(Contact2.findByUserId(alice.userId).name, ((TextView) photo.findViewById(R.id.name)).getText().toString());
        alice.close();
    }

    /** Opens Recent chats, where alice's text arrives, and taps the photo on her chat's row. */
    private static ActivityController<CommonAppCompactActivity> tapThePhotoInAlicesRecentChat(Peer alice) throws Exception {
        ContactSynchronizer.getInstance().executeSync(BaseRequest.Priority.LIGHT);
        waitUntil("the contacts", () -> Contact2.findByUserId(alice.userId) != null);
        ActivityController<CommonAppCompactActivity> screen = Robolectric.buildActivity(CommonAppCompactActivity.class,
                new Intent().putExtra("chatTabType", 1).putExtra("extra_args", new Bundle())).setup();
        alice.call("sendNewChatMessageV2", ChatTest.text(com.synomex.model.AuthenticatedUser.getInstance().getUserId(), "Hi Bob"));
        RecyclerView chats = screen.get().findViewById(R.id.recentChatList);
        waitUntil("Alice's chat", () -> chats.getChildCount() == 1);
        chats.getChildAt(0).findViewById(R.id.profile_pic_img_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String text(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.videoIconAndTime)).getText().toString();
    }

    private String photoOf(String userId, String groupId) throws Exception {
        return backend.callAs(userId, "getGroupDetailsV2", new JSONObject().put("groupID", groupId))
                .getJSONObject("group").getString("groupProfileImage");
    }
}
