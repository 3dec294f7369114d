package com.synomex;

import android.Manifest;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import com.alphabiov3.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.synomex.barcodereader.BarcodeCaptureActivity;
import com.synomex.model.AuthenticatedUser;
import com.synomex.testing.AppTest;
import com.synomex.testing.Peer;
import com.synomex.testing.SignIn;
import com.synomex.testing.WebPage;
import com.synomex.wechat.WeChatLoginActivity;
import com.synomex.widgets.ShareDialogFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a web app's page asks of the app: a social sign-in, a share, a chat message, a QR code scan, the offline list. */
public class WebAppBridgeTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WebPage page;

    @Before
    public void openWebApp() {
        page = WebPage.open();
    }

    private ShadowActivity.IntentForResult weChatSignIn() throws Exception {
        page.call("loginWithWechat", new JSONObject().put("nextButtonCallback", "onWeChat"));
        ShadowActivity.IntentForResult started = page.started(WeChatLoginActivity.class.getName());
        assertEquals(9123, started.requestCode);
        return started;
    }

    @Test
    public void cancelledSignInLeavesTheUserSignedOut() throws Exception {
        ShadowActivity.IntentForResult started = weChatSignIn();
        shadowOf(page.web).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(page.view).getLastEvaluatedJavascript());
        assertNull(AuthenticatedUser.getInstance());
    }

    @Test
    public void shareOffersTheAppsAndSendsTheMessageToTheChosenOne() throws Exception {
        for (String pkg : new String[]{"com.example.mail", "com.example.social"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".ShareActivity";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = pkg;
            info.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
        page.call("shareTextToApps", new JSONObject().put("showCustomShare", true).put("title", "News Bytes").put("subject", "Today")
                .put("msgText", "Hello team").put("nextButtonCallback", "onShared"));
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, list.getCount());
        shadowOf(list).performItemClick(1);

        ShadowActivity.IntentForResult shared = page.started("com.example.social.ShareActivity");
        assertEquals(7003, shared.requestCode);
        assertEquals("Hello team", shared.intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        shadowOf(page.web).receiveResult(shared.intent, Activity.RESULT_OK, null);
        assertEquals("javascript:onShared({\"activityType\":\"social\"})", shadowOf(page.view).getLastEvaluatedJavascript());
    }

    @Test
    public void aTurnedScreenClosesTheShareChooserItCouldNotAnswer() throws Exception {
        SplashHomeScreenActivity.openNewsBytes(Robolectric.buildActivity(SplashHomeScreenActivity.class).create().get());
        ActivityController<WebAppActivity> web = Robolectric.buildActivity(WebAppActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Object bridge = shadowOf((WebView) web.get().findViewById(R.id.webkitWebView1)).getJavascriptInterface("Android");
        bridge.getClass().getMethod("shareTextToApps", String.class).invoke(bridge, new JSONObject().put("showCustomShare", true)
                .put("title", "News Bytes").put("msgText", "Hello team").toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        web.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment shown : web.get().getSupportFragmentManager().getFragments()) {
            assertFalse(shown instanceof ShareDialogFragment);
        }
    }

    @Test
    public void aMessageThePageSendsReachesItsTarget() throws Exception {
        SignIn.as(SignIn.ALICE);
        Peer bob = new Peer(backend, SignIn.BOB, SignIn.password(SignIn.BOB), SignIn.TEAM);
        WebPage.open().call("sendMessageFromNative", new JSONObject().put("targetID", bob.userId).put("targetType", 1).put("msgText", "Sent from the page"));
        assertEquals("Sent from the page", bob.event("newChatMessages").getString("message"));
    }

    @Test
    public void theOfflineListAnswersThePageWhenNothingIsStored() throws Exception {
        page.call("getBaseListData", new JSONObject().put("nextButtonCallback", "onList"));
        assertEquals("javascript:onList()", shadowOf(page.view).getLastEvaluatedJavascript());
    }

    @Test
    public void scannedQrCodeGoesToThePage() throws Exception {
        page.call("loadNativeQRCodeScannerUpload", new JSONObject().put("nextButtonCallback", "onScan"));
        ShadowActivity.IntentForResult scan = page.started(BarcodeCaptureActivity.class.getName());
        assertEquals(9001, scan.requestCode);
        Activity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan.intent).setup().get();
        // Started activities are the app's: another screen's start can come before the camera's.
        ShadowActivity.IntentForResult camera = page.started(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera's shot of a QR code.
        BitMatrix code = new QRCodeWriter().encode("TEAM-INVITE-42", BarcodeFormat.QR_CODE, 120, 120);
        Bitmap shot = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 120; y++) {
                shot.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        shadowOf(capture).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        shadowOf(page.web).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("javascript:onScan({\"data\":\"TEAM-INVITE-42\"})", shadowOf(page.view).getLastEvaluatedJavascript());
    }

    @Test
    public void scannedTextOfAPictureGoesToThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.call("LoadNativeFileUpload", new JSONObject().put("isScanText", true).put("nextButtonCallback", "onText"));
        ShadowActivity.IntentForResult camera = page.started(MediaStore.ACTION_IMAGE_CAPTURE);
        Bitmap shot = Bitmap.createBitmap(160, 40, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.WHITE);
        shadowOf(page.web).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        shadowOf(Looper.getMainLooper()).idle();
        // The recogniser stand-in reads no print: the page gets its request back with what was read.
        JSONObject got = page.got("onText");
        assertTrue(got.getBoolean("isScanText"));
        assertEquals(0, got.getJSONArray("scannedText").length());
    }
}
