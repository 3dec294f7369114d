package com.synomex.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.CommonActivity;
import com.synomex.ForwardActionActivity;
import com.synomex.MainActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.WebAppActivity;
import com.synomex.account.SignInScreen;
import com.synomex.chat.ChatTest;
import com.synomex.chat.MediaTest;
import com.synomex.chat.PostsAndNotesTest;
import com.synomex.config.Constants;
import com.synomex.integration.IntegrationCommandDAO;
import com.synomex.integration.OfflineDataDao;
import com.synomex.integration.IntegrationCommandParamDAO;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.MessageTemplate;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.SyncTaskManager;
import com.synomex.request.UserIntegrationsRequest;
import com.synomex.service.IntegrationLoader;
import com.synomex.service.SettingsManager;
import com.synomex.testing.AppTest;
import com.synomex.testing.Peer;
import com.synomex.testing.SignIn;
import com.synomex.testing.WebPage;
import com.synomex.utils.AppUtils;
import com.synomex.widgets.AudioRecordDialog;
import com.xinlan.imageeditlibrary.picchooser.SelectPictureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A team app's commands (their parameters and badges) and a page's forms kept on the device while offline. */
@Config(qualifiers = "h2400dp")
public class AppCommandsTest extends AppTest {

    private static final String NEWS = "58aec0e5df0a79373b59c535";
    private static final String REPORTS = "5f1e0c0a2b3c4d5e6f708701";

    @Test
    public void commandAsksForItsParametersAndSendsThemToTheChosenPerson() throws Exception {
        // The sign-in screens store the team's own web apps with their commands, then the team's
        // other apps, and start the first sync, which brings the team; the next (as the app's next
        // start runs it) brings the other apps' commands with their parameters.
        SignInScreen.as(SignIn.ALICE, "alice-pass", SignIn.TEAM);
        waitUntil("the first sync", () -> AuthenticatedUser.getInstance().getSyncContactsDate() > 0
                && !((SyncTaskManager) SyncTaskManager.getInstance()).isRunning());
        App.requestHeavySync();
        waitUntil("the command's parameters", () -> {
            MessageTemplate report = IntegrationCommandDAO.getCommandByName(App.getInstance(), REPORTS, "/site_report");
            return report != null && IntegrationCommandParamDAO.getParams(App.getInstance(), report.getId()) != null;
        });
        // A team whose settings show its apps' commands.
        SettingsManager.getSettings().setEnabledA(1);
        MainActivity home = AppsHomeTest.openHome();
        AppsHomeTest.find(home.getWindow().getDecorView(), "Site report").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home).clearNextStartedActivities();
        FullScreenCommandParamsDialog dialog = (FullScreenCommandParamsDialog) home.getSupportFragmentManager()
                .findFragmentByTag(FullScreenCommandParamsDialog.TAG);
        EditText site = (EditText) dialog.getView().findViewById(R.id.etInput);

        dialog.getView().findViewById(R.id.submitButton).performClick();
        assertNotNull("an empty required field is marked", site.getCompoundDrawables()[2]);
        assertTrue("the dialog stays", dialog.getDialog().isShowing());

        site.setText("North yard");
        dialog.getView().findViewById(R.id.submitButton).performClick();
        Intent forward = shadowOf(home).getNextStartedActivity();
        assertEquals(ForwardActionActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("/site_report ~~North yard~~", forward.getStringExtra("extra_fwd_command_msg"));

        // Bob, picked on the Send-to screen's People tab, gets it, and his chat opens showing it.
        Peer bob = new Peer(backend, SignIn.BOB, SignIn.password(SignIn.BOB), SignIn.TEAM);
        ForwardActionActivity choose = Robolectric.buildActivity(ForwardActionActivity.class, forward).setup().get();
        ((ViewPager) choose.findViewById(R.id.viewpager)).setCurrentItem(1);
        waitUntil("Bob in the people tab", () -> AppsHomeTest.find(choose.getWindow().getDecorView(), "Bob Builder") != null);
        ChatTest.tapRow(choose.getWindow().getDecorView(), "Bob Builder");
        assertEquals("/site_report ~~North yard~~", bob.event("newChatMessages").getString("message"));
        UserCommunicationActivity chat = Robolectric.buildActivity(UserCommunicationActivity.class,
                shadowOf(choose).getNextStartedActivity()).setup().get();
        waitUntil("the message in the chat", () -> ((RecyclerView) chat.findViewById(R.id.chat_recycler_view)).getChildCount() == 1);
        // The home with its Recent tab lists the chat with the message.
        SettingsManager.getSettings().setFeatureG(1);
        View recent = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.recentChatList);
        waitUntil("the message on Recent", () -> PostsAndNotesTest.lists(recent, "/site_report ~~North yard~~"));
        bob.close();
    }

    @Test
    public void tappingACommandClearsItsBadge() throws Exception {
        String alice = SignIn.as(SignIn.ALICE);
        // Two new items of the News app wait for alice.
        backend.store().user(alice).put("badges", new JSONObject().put(NEWS + "/news_bytes", 2));
        UserIntegrationsRequest.fetchAndBroadcast(App.getInstance(), true);
        waitUntil("apps stored", () -> IntegrationLoader.getInstance(App.getInstance()).getEnabledIntegrations().size() == 4);
        MainActivity home = AppsHomeTest.openHome();
        AppsHomeTest.find(home.getWindow().getDecorView(), "News (2)").performClick();
        waitUntil("the badge cleared", () -> backend.store().user(alice).getJSONObject("badges").getInt(NEWS + "/news_bytes") == 0
                && IntegrationCommandDAO.getCommandByName(App.getInstance(), NEWS, "/news_bytes").getPriority() == 0);
        assertNotNull(AppsHomeTest.find(AppsHomeTest.openHome().getWindow().getDecorView(), "News"));
    }

    /** The News app's page, opened from the Apps tab once signed in. */
    private WebAppActivity newsPage() throws Exception {
        AppsHomeTest.signInWithApps();
        MainActivity home = AppsHomeTest.openHome();
        AppsHomeTest.find(home.getWindow().getDecorView(), "News").performClick();
        WebAppActivity page = Robolectric.buildActivity(WebAppActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.webkitWebView1);
        waitUntil("the page", () -> shadowOf(webView).getLastLoadedUrl() != null);
        return page;
    }

    @Test
    public void formSavedOfflineIsHandedBackToThePageWhenTheNetworkReturns() throws Exception {
        WebAppActivity page = newsPage();
        final WebView webView = (WebView) page.findViewById(R.id.webkitWebView1);
        WebAppActivity.WebAppJavascriptInterface bridge = (WebAppActivity.WebAppJavascriptInterface) shadowOf(webView).getJavascriptInterface("Android");
        ConnectivityManager network = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();

        // Offline, the page keeps the filled form on the device.
        shadowOf(network).setActiveNetworkInfo(null);
        bridge.checkNetworkAvailable("{\"nextButtonCallback\": \"onNetwork\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onNetwork({\"isNetworkAvailable\":\"false\"})", shadowOf(webView).getLastEvaluatedJavascript());
        bridge.saveLeadOfflineNativeCallBack("{\"offlineDataID\": \"lead-1\", \"name\": \"Dana\"}");

        // The network returns: the page gets its saved forms back, to send them.
        shadowOf(network).setActiveNetworkInfo(connected);
        bridge.checkNetworkAvailable("{\"nextButtonCallback\": \"onNetwork\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onNetwork({\"isNetworkAvailable\":\"true\"})", shadowOf(webView).getLastEvaluatedJavascript());
        JSONObject saved = new JSONObject(new JSONObject(bridge.getLeadListCallBack("{}")).getJSONArray("data").getString(0));
        assertEquals("Dana", saved.getString("name"));
        // Sent, the page lets the device forget it.
        bridge.deleteOfflineLeadCallBack("{\"offlineDataID\": \"lead-1\"}");
        assertEquals(0, new JSONObject(bridge.getLeadListCallBack("{}")).getJSONArray("data").length());
    }

    @Test
    public void aFormsPhotoTakenOfflineIsUploadedWhenThePageRetriesIt() throws Exception {
        SignIn.as(SignIn.ALICE);
        WebPage page = WebPage.open();
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        byte[] photo = "photo of the lead".getBytes();
        File file = new File(App.getInstance().getCacheDir(), "lead.jpg");
        Files.write(file.toPath(), photo);
        ConnectivityManager network = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();

        // Offline (the files host can't be reached), the form's photo is picked: the page hears of
        // the file the device keeps, whose upload fails.
        String filesHost = Constants.ApiEndpoints.uploadFilesUrl;
        try (ServerSocket closed = new ServerSocket(0)) {
            Constants.ApiEndpoints.uploadFilesUrl = "http://127.0.0.1:" + closed.getLocalPort();
        }
        shadowOf(network).setActiveNetworkInfo(null);
        page.call("LoadNativeFileUpload", new JSONObject().put("appID", NEWS).put("offlineDataID", "lead-1")
                .put("skipCamera", true).put("nextButtonCallback", "onPhoto"));
        ShadowActivity.IntentForResult pick = page.started(SelectPictureActivity.class.getName());
        shadowOf(page.web).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("imgPath", file.getPath()));
        String kept = page.got("onPhoto").getString("fileName");
        waitUntil("the failed upload", () -> OfflineDataDao.findByDataAndName(page.web, "lead-1", kept).getStatus() == 0);

        // The network is back and the page retries the file.
        Constants.ApiEndpoints.uploadFilesUrl = filesHost;
        shadowOf(network).setActiveNetworkInfo(online);
        page.call("retryFile", new JSONObject().put("appID", NEWS).put("fileNm", kept).put("offlineDataID", "lead-1"));
        waitUntil("the upload", () -> !TextUtils.isEmpty(OfflineDataDao.findByDataAndName(page.web, "lead-1", kept).getLink()));
        assertArrayEquals(photo, backend.store().fileBytes(OfflineDataDao.findByDataAndName(page.web, "lead-1", kept).getLink()));
    }

    @Test
    public void aPhotoPickedInAFormIsUploadedAndHandedToThePage() throws Exception {
        SignIn.as(SignIn.ALICE);
        WebPage page = WebPage.open();
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        byte[] photo = "photo of the site".getBytes();
        File file = new File(AppUtils.getAppDirectory(), "site.jpg");
        Files.write(file.toPath(), photo);

        // The form asks for a photo from the gallery and to hear of its upload.
        page.call("LoadNativeFileUpload", new JSONObject().put("appID", NEWS).put("offlineDataID", "lead-2")
                .put("skipCamera", true).put("nextButtonCallback", "onPhoto"));
        ShadowActivity.IntentForResult pick = page.started(SelectPictureActivity.class.getName());
        shadowOf(page.web).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("imgPath", file.getPath()));
        waitUntil("the photo uploaded", () -> String.valueOf(shadowOf(page.view).getLastEvaluatedJavascript()).contains("mediaID"));
        assertArrayEquals(photo, backend.store().fileBytes(page.got("onPhoto").getString("mediaID")));
    }

    @Test
    @Config(shadows = MediaTest.Microphone.class)
    public void anAudioNoteRecordedInAFormIsUploadedAndHandedToThePage() throws Exception {
        SignIn.as(SignIn.ALICE);
        WebPage page = WebPage.open();
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.call("LoadNativeFileUpload", new JSONObject().put("appID", NEWS).put("offlineDataID", "lead-3")
                .put("isAudioRecording", true).put("skipCamera", true).put("nextButtonCallback", "onNote"));
        waitUntil("the recorder", () -> page.web.getSupportFragmentManager().findFragmentByTag("") != null);
        AudioRecordDialog recorder = (AudioRecordDialog) page.web.getSupportFragmentManager().findFragmentByTag("");
        Button record = ((AlertDialog) recorder.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        record.performClick();
        record.performClick();
        waitUntil("the note uploaded", () -> String.valueOf(shadowOf(page.view).getLastEvaluatedJavascript()).contains("mediaID"));
        assertArrayEquals(MediaTest.Microphone.VOICE, backend.store().fileBytes(page.got("onNote").getString("mediaID")));
    }

    @Test
    public void theAppsTokenIsKeptUntilItExpiresThenFetchedAgain() throws Exception {
        AppsHomeTest.signInWithApps();
        PreferenceStore store = new PreferenceStore(App.getInstance());
        AppsHomeTest.openCommandPage("News");
        String first = store.getString("authSecretKey");
        assertTrue(AppsHomeTest.openCommandPage("News").contains("/" + first + "/"));
        // Its hour is over.
        store.putLong("expiredTime", System.currentTimeMillis() - 1);
        String url = AppsHomeTest.openCommandPage("News");
        String second = store.getString("authSecretKey");
        assertNotEquals(first, second);
        assertTrue(url, url.contains("/" + second + "/") && backend.store().isAppSecretValid(second));
    }

    @Test
    public void aHiddenCommandLeavesTheAppsTabUntilAddedBack() throws Exception {
        AppsHomeTest.signInWithApps();
        MainActivity home = AppsHomeTest.openHome();
        View section = (View) AppsHomeTest.find(home.getWindow().getDecorView(), "Cherry Consulting Team Chat").getParent();
        section.findViewById(R.id.buttonSetting).performClick();
        ActivityController<CommonActivity> screen = Robolectric.buildActivity(CommonActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        View row = (View) AppsHomeTest.find(screen.get().getWindow().getDecorView(), "Search news").getParent();
        row.findViewById(R.id.buttonDeleteCommand).performClick();
        screen.pause().resume();
        assertFalse(AppsHomeTest.texts(AppsHomeTest.openHome().getWindow().getDecorView(), new ArrayList<String>()).contains("Search news"));

        // The ordering screen's + lists the hidden commands to add back.
        shadowOf(screen.get()).clickMenuItem(R.id.action_add);
        shadowOf(Looper.getMainLooper()).idle();
        ((View) AppsHomeTest.find(screen.get().getWindow().getDecorView(), "Search news").getParent()).performClick();
        shadowOf(screen.get()).clickMenuItem(R.id.menu_done);
        // The screen closes (its ordering page is one for the process, as on a device).
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop().destroy();
        assertTrue(AppsHomeTest.texts(AppsHomeTest.openHome().getWindow().getDecorView(), new ArrayList<String>()).contains("Search news"));
    }
}
