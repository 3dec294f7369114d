package com.synomex;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.account.SignInScreen;
import com.synomex.model.AuthenticatedUser;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.SyncTaskManager;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;
import com.synomex.utils.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The terms: read from the landing page, accepted when the server asks, and the sign-in flavour's EULA screen. */
public class TermsAndConditionTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The pages a bundle download left on storage, as the stand-in serves them. */
    private void pagesOnStorage(String... pages) throws Exception {
        for (String page : pages) {
            try (InputStream in = new URL(backend.url() + "/pages/" + page).openStream()) {
                Files.copy(in, new File(AppUtils.getAppDirectory(), page).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Starts the activity that the app started last. */
    private <T extends android.app.Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String loaded(android.app.Activity activity, int webViewId) {
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }

    private WebAppActivity openNewsBytes() {
        SplashHomeScreenActivity.openNewsBytes(Robolectric.buildActivity(SplashHomeScreenActivity.class).create().get());
        return next(WebAppActivity.class);
    }

    @Test
    public void landingPageShowsTheTerms() throws Exception {
        pagesOnStorage("home_58aeacc60a4d8ab00a029fd5.html", "acknowledgment.html");
        WebAppActivity web = openNewsBytes();
        // The page's "Terms and conditions" button: Android.showTermsAndConditions('').
        Object bridge = shadowOf((WebView) web.findViewById(R.id.webkitWebView1)).getJavascriptInterface("Android");
        bridge.getClass().getMethod("showTermsAndConditions", String.class).invoke(bridge, "");
        waitUntil("the terms screen", () -> shadowOf(app).peekNextStartedActivity() != null);

        TermsAndConditionAppCompactActivity terms = next(TermsAndConditionAppCompactActivity.class);
        assertTrue(loaded(terms, R.id.webViewTermsConditions).endsWith("/acknowledgment.html"));
        assertEquals(View.GONE, terms.findViewById(R.id.button_eula_accept).getVisibility());
    }

    @Test
    public void acceptingTermsTheServerAsksForOpensTheWebApp() throws Exception {
        SignIn.as(SignIn.ALICE);
        pagesOnStorage("home_58aeacc60a4d8ab00a029fd5.html", "index.html");
        WebAppActivity web = openNewsBytes();
        new PreferenceStore(app).setAtac(true);
        AppUtils.startAtacMode(app);
        waitUntil("the terms screen", () -> shadowOf(app).peekNextStartedActivity() != null);

        TermsAndConditionAppCompactActivity terms = next(TermsAndConditionAppCompactActivity.class);
        // Before accepting, its link shows the terms.
        TextView link = terms.findViewById(R.id.terms);
        assertTrue(link.isShown() && link.getWidth() > 0);
        assertEquals("Read the terms and conditions", link.getText().toString());
        link.performClick();
        assertTrue(loaded(terms, R.id.webViewTermsConditions).endsWith("/acknowledgment.html"));
        terms.findViewById(R.id.button_eula_accept).performClick();
        assertTrue(new PreferenceStore(app).isEulaAccepted());
        assertFalse(new PreferenceStore(app).isAtac());
        assertTrue(terms.isFinishing());

        // The web app's start page, with the signed-in user's web-app credentials joined to it.
        WebAppActivity start = next(WebAppActivity.class);
        waitUntil("the start page", () -> String.valueOf(loaded(start, R.id.webkitWebView1)).contains("/index.html?&tokenKey="));
        assertTrue(loaded(start, R.id.webkitWebView1).startsWith("file://"));
    }

    /**
     * carol, who has not accepted the team's terms, signs in through the sign-in screens (her own
     * password set) and sits on the native home: the sync shows her the accept screen, once
     * accepted the next sync does not ask again, and when the team asks again it shows once more.
     */
    @Test
    public void syncOnTheHomeAsksForTheTermsUntilTheyAreAcceptedAndWhenAskedAgain() throws Exception {
        JSONObject carol = backend.store().userByEmail(SignIn.CAROL).put("defaultPassword", false);
        Robolectric.buildActivity(MainActivity.class, SignInScreen.as(SignIn.CAROL, "carol-temp", SignIn.TEAM)).setup();
        waitUntil("the first sync", () -> AuthenticatedUser.getInstance().getSyncContactsDate() > 0 && !syncing());
        App.requestHeavySync();
        Robolectric.buildActivity(TermsAndConditionAppCompactActivity.class, termsScreen()).setup().get()
                .findViewById(R.id.button_eula_accept).performClick();
        waitUntil("the acceptance stored", () -> carol.optBoolean("termsAccepted"));

        waitUntil("the sync", () -> !syncing());
        shadowOf(app).clearNextStartedActivities();
        App.requestHeavySync();
        waitUntil("the next sync", () -> !syncing());
        assertNull(shadowOf(app).peekNextStartedActivity());

        carol.put("termsAccepted", false);
        App.requestHeavySync();
        termsScreen();
    }

    /** The accept screen, the next the app starts. */
    private Intent termsScreen() throws Exception {
        final Intent[] terms = new Intent[1];
        waitUntil("the terms screen", () -> {
            for (Intent next; terms[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                terms[0] = TermsAndConditionAppCompactActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            return terms[0] != null;
        });
        return terms[0];
    }

    private static boolean syncing() {
        return ((SyncTaskManager) SyncTaskManager.getInstance()).isRunning();
    }

    @Test
    public void eulaScreenShowsTeamTermsAndAcceptGoesToSignIn() throws Exception {
        SignIn.as(SignIn.BOB);
        TermsAndConditionActivity eula = Robolectric.buildActivity(TermsAndConditionActivity.class).setup().get();
        eula.findViewById(R.id.terms).performClick();
        waitUntil("the terms page", () -> eula.findViewById(R.id.webview) != null);
        assertEquals(backend.url() + "/pages/terms.html", loaded(eula, R.id.webview));

        eula.findViewById(R.id.button_eula_accept).performClick();
        assertTrue(new PreferenceStore(app).isEulaAccepted());
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(SignupAppCompActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(102, signIn.getIntExtra("mode", 0));
    }
}
