package com.synomex.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.app.DialogFragment;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.UserCommunicationActivity;
import com.synomex.DownloadedFilesActivity;
import com.synomex.testing.WebPage;
import com.synomex.utils.FileUtils;
import com.synomex.MainActivity;
import com.synomex.SelectPeopleOrGroupActivity;
import com.synomex.adapter.FileListAdapter2;
import com.synomex.fragments.FileTabFragment;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.service.GroupService;
import com.synomex.request.BaseRequest;
import com.synomex.request.ContactSynchronizer;
import com.synomex.testing.AppTest;
import com.synomex.utils.AppUtils;
import com.synomex.testing.Peer;
import com.synomex.testing.SignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Files in a chat, between two users against the stand-in: here the app is one user's, the other
 * side is a Peer.
 */
public class FilesTest extends AppTest {

    /** The seeded group of the whole team. */
    static final String GENERAL = "5f1e0c0a2b3c4d5e6f708301";

    /** Signs the user in, with the other side as a Peer, and syncs the contacts as the contacts tab does. */
    private Peer signInWith(String me, String other) throws Exception {
        SignIn.as(me);
        Peer peer = new Peer(backend, other, SignIn.password(other), SignIn.TEAM);
        ContactSynchronizer.getInstance().executeSync(BaseRequest.Priority.LIGHT);
        waitUntil("the contacts", () -> Contact2.findByUserId(peer.userId) != null);
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return peer;
    }

    /** The peer uploads the file and sends it to the user as a message of the content type; returns the message id. */
    static String sendFile(Peer peer, String to, int contentType, String name, byte[] bytes) throws Exception {
        String mediaId = peer.upload(AppUtils.generateId(), name, bytes);
        String id = peer.call("sendNewChatMessageV2", new JSONObject().put("tID", to).put("tT", to.equals(GENERAL) ? 2 : 1).put("cT", contentType)
                .put("mediaID", mediaId)).getString("messageID");
        waitUntil("the file message", () -> ChatMessage.getMessageByMessageId(id) != null);
        return id;
    }

    /** A photo in the gallery: a PNG of the given size. */
    static File photo(String name, int width, int height) throws Exception {
        File photo = new File(App.getInstance().getCacheDir(), name);
        Bitmap picked = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    /** A one-page PDF, its top half blue, protected by the password when one is given. */
    static byte[] pdf(String password) throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(new PDRectangle(200, 200));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.setNonStrokingColor(0f, 0f, 1f);
                content.addRect(0, 100, 200, 100);
                content.fill();
            }
            if (password != null) {
                document.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /** The home with its Files tab shown. */
    private static FileTabFragment filesTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        return (FileTabFragment) ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter()).getItem(3);
    }

    private static RecyclerView list(FileTabFragment files) {
        return files.getView().findViewById(R.id.fileRecycleView);
    }

    @Test
    public void photoPickedInTheChatIsUploadedAndReachesTheOtherMember() throws Exception {
        Peer bob = signInWith(SignIn.ALICE, SignIn.BOB);
        UserCommunicationActivity chat = ChatTest.openChat(bob.userId);

        File photo = photo("beach.png", 64, 48);
        chat.findViewById(R.id.attach_button).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(options).clickOnItem(2);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        JSONObject received = bob.event("newChatMessages");
        assertEquals(1, received.getInt("contentType"));
        // What Bob downloads is the app's copy of the photo, as it was sent.
        File sent = new File(ChatMessage.getMessageByMessageId(received.getString("messageID")).getAttachment().getLocalPath());
        assertArrayEquals(Files.readAllBytes(sent.toPath()), bob.download(received.getString("mediaID")));
        assertEquals(sent.getName(), received.getString("filename"));
        bob.close();
    }

    @Test
    public void videoRecordedInTheChatIsUploadedAndReachesTheOtherMember() throws Exception {
        Peer bob = signInWith(SignIn.ALICE, SignIn.BOB);
        UserCommunicationActivity chat = ChatTest.openChat(bob.userId);
        // The device's camera app.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(App.getInstance().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);

        chat.findViewById(R.id.attach_button).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult record = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.intent.getAction());
        // The camera writes the clip where the app asked, and hands that address back.
        Uri output = record.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] clip = "a few seconds of video".getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = chat.getContentResolver().openOutputStream(output)) {
            out.write(clip);
        }
        shadowOf(chat).receiveResult(record.intent, Activity.RESULT_OK, new Intent().setData(output));

        JSONObject received = bob.event("newChatMessages");
        assertEquals(2, received.getInt("contentType"));
        assertArrayEquals(clip, bob.download(received.getString("mediaID")));
        bob.close();
    }

    @Test
    public void videoAndLocationFromTheOtherMemberShowInTheChat() throws Exception {
        Peer alice = signInWith(SignIn.BOB, SignIn.ALICE);
        byte[] clip = "a few seconds of video".getBytes(StandardCharsets.UTF_8);
        String video = sendFile(alice, bob(), 2, "clip.mp4", clip);
        String place = alice.call("sendNewChatMessageV2", new JSONObject().put("tID", bob()).put("tT", 1).put("cT", 3)).getString("messageID");
        waitUntil("the location message", () -> ChatMessage.getMessageByMessageId(place) != null);
        UserCommunicationActivity chat = ChatTest.openChat(alice.userId);
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        waitUntil("both messages", () -> list.getChildCount() == 2);

        // The location shows as a map; the video is downloaded from its row, then shows its play sign and opens in the system's player.
        assertEquals(R.drawable.map, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.photo_view)).getDrawable()).getCreatedFromResId());
        list.getChildAt(0).findViewById(R.id.download_button).performClick();
        waitUntil("the play sign", () -> list.getChildAt(0).findViewById(R.id.video_play_button).getVisibility() == View.VISIBLE);
        assertArrayEquals(clip, Files.readAllBytes(new File(ChatMessage.getMessageByMessageId(video).getAttachment().getLocalPath()).toPath()));
        list.getChildAt(0).findViewById(R.id.download_photo_layout).performClick();
        Intent play = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        alice.close();
    }

    @Test
    public void filesTabListsTheFilesNewestFirstAndFiltersThemByPerson() throws Exception {
        Peer alice = signInWith(SignIn.BOB, SignIn.ALICE);
        Peer carol = new Peer(backend, SignIn.CAROL, SignIn.password(SignIn.CAROL), SignIn.TEAM);
        String fromAlice = sendFile(alice, bob(), 7, "minutes.pdf", pdf(null));
        String fromCarol = sendFile(carol, bob(), 7, "budget.pdf", pdf(null));
        FileTabFragment files = filesTab();
        FileListAdapter2 listed = (FileListAdapter2) list(files).getAdapter();
        waitUntil("both files listed", () -> listed.getItemCount() == 2);
        assertEquals(fromCarol, listed.getItem(0).getMessageId());

        // Everyone: the people picker; Alice chosen, only her file stays.
        choose(files, R.id.everyoneLayout, row -> row instanceof Contact2 && alice.userId.equals(((Contact2) row).getUserId()));
        waitUntil("Alice's file alone", () -> listed.getItemCount() == 1);
        assertEquals(fromAlice, listed.getItem(0).getMessageId());
        alice.close();
        carol.close();
    }

    @Test
    public void filesTabFiltersTheFilesSharedWithAGroup() throws Exception {
        Peer alice = signInWith(SignIn.BOB, SignIn.ALICE);
        GroupService.getInstance().fetchGroup(GENERAL);
        waitUntil("the group", () -> Group.findByGroupId(GENERAL) != null);
        String toGroup = sendFile(alice, GENERAL, 7, "agenda.pdf", pdf(null));
        sendFile(alice, bob(), 7, "note.pdf", pdf(null));
        FileTabFragment files = filesTab();
        FileListAdapter2 listed = (FileListAdapter2) list(files).getAdapter();
        waitUntil("both files listed", () -> listed.getItemCount() == 2);

        choose(files, R.id.ShareWithLayout, row -> row instanceof Group && GENERAL.equals(((Group) row).groupId));
        waitUntil("the group's file alone", () -> listed.getItemCount() == 1);
        assertEquals(toGroup, listed.getItem(0).getMessageId());
        alice.close();
    }

    @Test
    public void fileTypeChosenInTheFilterDialogKeepsOnlyThatType() throws Exception {
        Peer alice = signInWith(SignIn.BOB, SignIn.ALICE);
        String csv = sendFile(alice, bob(), 7, "budget.csv", "item,cost\nlunch,12\n".getBytes(StandardCharsets.UTF_8));
        sendFile(alice, bob(), 7, "notes.txt", "notes".getBytes(StandardCharsets.UTF_8));
        FileTabFragment files = filesTab();
        FileListAdapter2 listed = (FileListAdapter2) list(files).getAdapter();
        waitUntil("both files listed", () -> listed.getItemCount() == 2);

        // The filter label above the list opens the file types; "CSV files" is chosen.
        TextView filter = files.getActivity().findViewById(android.R.id.text1);
        filter.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment types = (DialogFragment) files.getFragmentManager().findFragmentByTag("dialog");
        shadowOf((ListView) types.getView().findViewById(R.id.list)).performItemClick(5);
        waitUntil("the CSV file alone", () -> listed.getItemCount() == 1);
        assertEquals(csv, listed.getItem(0).getMessageId());
        assertEquals("CSV files", filter.getText().toString());
        alice.close();
    }

    /** Taps the tab that opens the people or group picker, and picks the first row that matches. */
    private static void choose(FileTabFragment files, int tab, Predicate<Object> which) {
        files.getView().findViewById(tab).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(files.getActivity()).getNextStartedActivityForResult();
        SelectPeopleOrGroupActivity picker = Robolectric.buildActivity(SelectPeopleOrGroupActivity.class, pick.intent).setup().get();
        ListView choices = picker.findViewById(R.id.lvSelectPeopleOrGroup);
        for (int i = 1; i < choices.getCount(); i++) {
            if (which.test(choices.getItemAtPosition(i))) {
                shadowOf(choices).performItemClick(i);
                break;
            }
        }
        shadowOf(files.getActivity()).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    @Test
    public void fileIsDownloadedOpenedWithTheSystemViewerAndShared() throws Exception {
        Peer alice = signInWith(SignIn.BOB, SignIn.ALICE);
        byte[] text = "Minutes of Monday".getBytes(StandardCharsets.UTF_8);
        String id = sendFile(alice, bob(), 7, "minutes.txt", text);
        FileTabFragment files = filesTab();
        RecyclerView list = list(files);
        waitUntil("the file listed", () -> list.getChildCount() == 1);

        list.getChildAt(0).performClick();
        // The row's own message learns of the download when the task hands it back (the store has it a moment before).
        waitUntil("the download", () -> ((FileListAdapter2) list.getAdapter()).getItem(0).getAttachment().getDownloadFinishDate() > 0);
        list.getChildAt(0).performClick();
        Intent view = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("text/plain", view.getType());
        try (InputStream in = App.getInstance().getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(text, in.readAllBytes());
        }

        // Shared out of the chat through the system's share sheet.
        UserCommunicationActivity chat = ChatTest.openChat(alice.userId);
        waitUntil("the file in the chat", () -> ((RecyclerView) chat.findViewById(R.id.chat_recycler_view)).getChildCount() == 1);
        ChatTest.chooseAction(chat, 0, R.id.menu_item_share);
        Intent share = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        try (InputStream in = App.getInstance().getContentResolver().openInputStream(share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0))) {
            assertArrayEquals(text, in.readAllBytes());
        }
        alice.close();
    }

    @Test
    public void pageShowsTheSavedReportsNewestFirstAndOneOpens() throws Exception {
        File reports = new File(FileUtils.getStorageDir("Reports", false));
        File march = new File(reports, "march.pdf");
        File april = new File(reports, "april.txt");
        Files.write(march.toPath(), pdf(null));
        Files.write(april.toPath(), "April".getBytes(StandardCharsets.UTF_8));
        march.setLastModified(1000000000000L);
        WebPage page = WebPage.open();

        page.call("DisplaySavedReports", new JSONObject().put("folderName", "Reports").put("colorCode", "#aa0000"));
        DownloadedFilesActivity saved = Robolectric.buildActivity(DownloadedFilesActivity.class, shadowOf(page.web).getNextStartedActivity()).setup().get();
        RecyclerView list = saved.findViewById(R.id.downloadedFilesRecycleView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());
        assertEquals("april.txt", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertEquals("march.pdf", ((TextView) list.getChildAt(1).findViewById(R.id.text)).getText().toString());

        list.getChildAt(1).findViewById(R.id.file_info_content_layout).performClick();
        Intent view = shadowOf(saved).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    private static String bob() {
        return com.synomex.model.AuthenticatedUser.getInstance().getUserId();
    }
}
