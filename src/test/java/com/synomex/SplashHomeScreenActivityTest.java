package com.synomex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.model.AuthenticatedUser;
import com.synomex.prefs.PreferenceStore;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;
import com.synomex.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the launcher's splash into the News Bytes landing page in WebAppActivity. */
public class SplashHomeScreenActivityTest extends AppTest {

    private static final String LANDING = "home_58aeacc60a4d8ab00a029fd5.html";

    private SplashHomeScreenActivity launch() {
        return Robolectric.buildActivity(SplashHomeScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** A signed-in user with the page bundle on storage stays signed in: News Bytes opens from storage. */
    @Test
    public void aSignedInUserWithThePageBundleOpensItWithoutSigningInAgain() throws Exception {
        SignIn.as(SignIn.ALICE);
        // The page bundle a sync left on storage earlier, as the stand-in serves it.
        try (InputStream in = new URL(backend.url() + "/pages/" + LANDING).openStream()) {
            Files.copy(in, new File(AppUtils.getAppDirectory(), LANDING).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SplashHomeScreenActivity splash = launch();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), next.getComponent().getClassName());

        WebAppActivity web = Robolectric.buildActivity(WebAppActivity.class, next).setup().get();
        WebView view = web.findViewById(R.id.webkitWebView1);
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://") && url.contains(LANDING + "?queryMode=mylist"));
        assertTrue(new String(Files.readAllBytes(new File(AppUtils.getAppDirectory(), LANDING).toPath())).contains("News Bytes"));
        assertEquals(SignIn.ALICE, AuthenticatedUser.getInstance().getEmail());
    }

    /**
     * A new install (no user, no page bundle) signs in the built-in account, whose token names the
     * News Bytes page as the bundle comes down; the page's "Log in" leads to the sign-in screens.
     */
    @Test
    public void newInstallOpensNewsBytesAndFromItTheSignInScreens() throws Exception {
        SplashHomeScreenActivity splash = launch();
        waitUntil("the landing page", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals("news_bytes", next.getStringExtra("extra_app_command"));
        assertEquals("user@company.example", AuthenticatedUser.getInstance().getEmail());
        WebAppActivity web = Robolectric.buildActivity(WebAppActivity.class, next).setup().get();
        WebView view = web.findViewById(R.id.webkitWebView1);
        waitUntil("News Bytes", () -> String.valueOf(shadowOf(view).getLastLoadedUrl()).contains(LANDING + "?queryMode=mylist&tokenKey="));
        File page = new File(AppUtils.getAppDirectory(), LANDING);
        waitUntil("the page bundle", () -> page.isFile() && new String(Files.readAllBytes(page.toPath())).contains("<a href=\"applogout\">Log in</a>"));

        // The page's "Log in" link, then the logged-out home's "Log in".
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, Uri.fromFile(page).toString().replace(LANDING, "applogout"));
        Intent home = shadowOf(web).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), home.getComponent().getClassName());
        AuthenticationActivity loggedOut = Robolectric.buildActivity(AuthenticationActivity.class, home).setup().get();
        loggedOut.findViewById(R.id.buttonLogin).performClick();
        Intent signIn = shadowOf(loggedOut).getNextStartedActivity();
        assertEquals(SignupAppCompActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(102, signIn.getIntExtra("mode", 0));
    }

    @Test
    public void offlineShowsRetryDialog() throws Exception {
        new PreferenceStore(RuntimeEnvironment.getApplication()).setUserId("5f1e0c0a2b3c4d5e6f708204");
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(null);
        SplashHomeScreenActivity splash = launch();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.network_connection_not_available),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the landing page", () -> shadowOf(splash).peekNextStartedActivity() != null);
    }
}
