package com.synomex;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.alphabiov3.R;
import com.synomex.testing.AppTest;
import com.synomex.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The terms, read from the landing page. */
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
}
