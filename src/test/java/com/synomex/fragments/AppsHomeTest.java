package com.synomex.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.CommonActivity;
import com.synomex.MainActivity;
import com.synomex.WebAppActivity;
import com.synomex.account.SignInScreen;
import com.synomex.integration.IntegrationCommandDAO;
import com.synomex.model.Contact2;
import com.synomex.model.MessageTemplate;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.BaseRequest;
import com.synomex.request.ContactSynchronizer;
import com.synomex.request.UserIntegrationsRequest;
import com.synomex.service.IntegrationLoader;
import com.synomex.service.SettingsManager;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Apps home: the user's web apps and favourites, from the stand-in (a tall screen shows every section). */
@Config(qualifiers = "h2400dp")
public class AppsHomeTest extends AppTest {

    @Test
    public void appsTabListsTheUsersApps() throws Exception {
        signInWithApps();
        View home = openHome().getWindow().getDecorView();
        List<String> texts = texts(home, new ArrayList<String>());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Home", "News", "Profile", "Call history")));
        // Each app's section (inflated with no parent) lays out its name, and its commands on one line each.
        assertTrue(find(home, "Cherry Consulting Team Chat").getWidth() > 0);
        assertEquals(1, find(home, "Search news").getLineCount());
    }

    @Test
    public void commandOpensItsPageWithTheAppsToken() throws Exception {
        signInWithApps();
        String url = openCommandPage("News");
        String secret = new PreferenceStore(App.getInstance()).getString("authSecretKey");
        assertTrue(url, url.endsWith("/apps/news/" + secret + "/news_bytes/2"));
        assertTrue(backend.store().isAppSecretValid(secret));
    }

    @Test
    public void bundledAppOpensItsLocalPageWhichCallsOnlyWhatItsScreenOffers() throws Exception {
        SignInScreen.as(SignIn.ALICE, "alice-pass", SignIn.TEAM);
        String url = openCommandPage("Call history");
        assertTrue(url, url.startsWith("file://") && url.contains("/callhistory_5b641c648597751469bdc640.html?queryMode=mylist&tokenKey="));
        // Each of its buttons calls a method of the bridge WebAppActivity gives its pages.
        Matcher call = Pattern.compile("Android\\.(\\w+)\\(").matcher(new String(Files.readAllBytes(Paths.get(URI.create(url).getPath()))));
        while (call.find()) {
            assertNotNull(call.group(), WebAppActivity.WebAppJavascriptInterface.class.getMethod(call.group(1), String.class)
                    .getAnnotation(JavascriptInterface.class));
        }
    }

    @Test
    public void reorderedCommandsKeepTheirNewOrder() throws Exception {
        dragTheFirstCommandBelowTheSecond().pause();
        assertEquals(Arrays.asList("Search news", "News"), storedOrder());
    }

    @Test
    public void reorderedCommandsKeepTheirNewOrderWhenTheScreenComesBack() throws Exception {
        ActivityController<CommonActivity> screen = dragTheFirstCommandBelowTheSecond();
        // The user switches to another app and back, then leaves the screen.
        screen.pause().resume().pause();
        assertEquals(Arrays.asList("Search news", "News"), storedOrder());
        screen.stop().destroy();
    }

    /**
     * Opens the ordering screen from the Apps tab's section and does what dragging the first
     * command below the second does.
     */
    private ActivityController<CommonActivity> dragTheFirstCommandBelowTheSecond() throws Exception {
        signInWithApps();
        MainActivity home = openHome();
        View section = (View) find(home.getWindow().getDecorView(), "Cherry Consulting Team Chat").getParent();
        section.findViewById(R.id.buttonSetting).performClick();
        ActivityController<CommonActivity> screen = Robolectric.buildActivity(CommonActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.ordering_integration_recycler_view);
        ((OrderingIntegrationFragment.OrderingAdapter) list.getAdapter()).onItemMove(0, 1);
        return screen;
    }

    private static List<String> storedOrder() {
        List<String> order = new ArrayList<>();
        for (MessageTemplate command : IntegrationCommandDAO.getCommandsByIntegration(App.getInstance(), "58aec0e5df0a79373b59c535", false)) {
            order.add(command.getName());
        }
        return order;
    }

    @Test
    public void anAddedFavouriteShowsOnTheAppsTab() throws Exception {
        String alice = signInWithApps();
        ContactSynchronizer.getInstance().executeSync(BaseRequest.Priority.LIGHT);
        waitUntil("the team's people", () -> Contact2.loadAllContacts().size() == 2);
        MainActivity home = openHome();
        // The + of the Apps tab opens the contacts and groups to pick from.
        CommonActivity.launch(home, 13);
        CommonActivity picker = Robolectric.buildActivity(CommonActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View row = find(picker.getWindow().getDecorView(), "Bob Builder");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        waitUntil("the favourite stored", () -> backend.store().user(alice).optJSONObject("favorites") != null
                && backend.store().user(alice).getJSONObject("favorites").has("5f1e0c0a2b3c4d5e6f708202"));
        waitUntil("the favourite on this device", () -> Contact2.loadFavoriteContacts().size() == 1);
        assertTrue(texts(openHome().getWindow().getDecorView(), new ArrayList<String>()).contains("Bob Builder"));
    }

    /** Signs alice in and fetches her apps, as sign-in does on reaching the home. */
    static String signInWithApps() throws Exception {
        final Context app = App.getInstance();
        String userId = SignIn.as(SignIn.ALICE);
        UserIntegrationsRequest.fetchAndBroadcast(app, true);
        waitUntil("apps stored", () -> IntegrationLoader.getInstance(app).getEnabledIntegrations().size() == 4);
        return userId;
    }

    /** The home of a team whose settings show the Apps tab alone. */
    static MainActivity openHome() {
        SettingsManager.getSettings().setFeatureG(0);
        SettingsManager.getSettings().setFeatureH(0);
        SettingsManager.getSettings().setFeatureI(0);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Taps the command on the Apps tab and returns the address its page loads. */
    static String openCommandPage(String command) throws Exception {
        MainActivity home = openHome();
        find(home.getWindow().getDecorView(), command).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), intent.getComponent().getClassName());
        WebAppActivity page = Robolectric.buildActivity(WebAppActivity.class, intent).setup().get();
        final WebView webView = (WebView) page.findViewById(R.id.webkitWebView1);
        // The screen may load its still empty address first; the page is the one named after it.
        waitUntil("the page", () -> !TextUtils.isEmpty(shadowOf(webView).getLastLoadedUrl()));
        return shadowOf(webView).getLastLoadedUrl();
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.isShown()) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }
}
