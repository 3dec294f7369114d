package com.synomex.settings;

import android.app.Activity;
import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.alphabiov3.R;
import com.synomex.SplashHomeScreenActivity;
import com.synomex.WebAppActivity;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;
import com.synomex.utils.AppUtils;

import com.synomex.service.SettingsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app lock a web app sets: its passkey handed to the pages, and the fingerprint the page asks for. */
public class AppLockTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The team's start page, opened as accepting the terms opens it for a signed-in user. */
    private WebView openWebApp() throws Exception {
        try (InputStream in = new URL(backend.url() + "/pages/index.html").openStream()) {
            Files.copy(in, new File(AppUtils.getAppDirectory(), "index.html").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        WebAppActivity.openLocalFileWithAuth(Robolectric.buildActivity(Activity.class).get(), "index.html", true, true, true, SettingsManager.getSettings().getLogoUrl(),
                SettingsManager.getSettings().getStartPath(), null, "");
        WebAppActivity web = Robolectric.buildActivity(WebAppActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        WebView view = web.findViewById(R.id.webkitWebView1);
        waitUntil("the page", () -> shadowOf(view).getLastLoadedUrl() != null);
        return view;
    }

    /** What the page's script does: Android.method(json). */
    private static void page(WebView view, String method, Object json) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("Android");
        bridge.getClass().getMethod(method, String.class).invoke(bridge, json.toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPasskeySetByThePageGoesToThePagesOpenedAfter() throws Exception {
        SignIn.as(SignIn.ALICE);
        WebView first = openWebApp();
        assertFalse(shadowOf(first).getLastLoadedUrl().contains("passKey="));
        page(first, "SetPassKey", new JSONObject().put("passKey", "4321").put("pageName", "index.html").put("queryMode", "mylist"));
        assertTrue(AppUtils.isPasscodeRequired());
        assertTrue(shadowOf(openWebApp()).getLastLoadedUrl().endsWith("&passKey=4321"));
    }

    @Test
    public void aFingerThatDoesNotMatchKeepsThePageLockedAndTheEnrolledOneOpensIt() throws Exception {
        SignIn.as(SignIn.ALICE);
        WebView view = openWebApp();
        ShadowFingerprintManager sensor = Shadow.extract(view.getContext().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        page(view, "authenticateWithTouchID", new JSONObject().put("nextButtonCallback", "onTouchID"));
        waitUntil("the fingerprint dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        sensor.authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(view).getLastEvaluatedJavascript());

        sensor.authenticationSucceeds();
        waitUntil("the page told", () -> shadowOf(view).getLastEvaluatedJavascript() != null);
        assertEquals("javascript:onTouchID({\"nextButtonCallback\":\"onTouchID\",\"status\":1})", shadowOf(view).getLastEvaluatedJavascript());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aDeviceWithoutAFingerprintSensorKeepsThePageLocked() throws Exception {
        SignIn.as(SignIn.ALICE);
        WebView view = openWebApp();
        page(view, "authenticateWithTouchID", new JSONObject().put("nextButtonCallback", "onTouchID"));
        assertEquals("javascript:onTouchID({\"nextButtonCallback\":\"onTouchID\",\"status\":0})", shadowOf(view).getLastEvaluatedJavascript());
    }
}
