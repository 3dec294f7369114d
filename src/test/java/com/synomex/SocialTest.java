package com.synomex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.alphabiov3.R;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.synomex.model.AuthenticatedUser;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;
import com.synomex.wechat.WeChatLoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A web app's page signs the user in with a social account, shares to the networks, uploads a video. */
public class SocialTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WebAppActivity web;
    private WebView view;

    @Before
    public void openWebApp() {
        SplashHomeScreenActivity.openNewsBytes(Robolectric.buildActivity(SplashHomeScreenActivity.class).create().get());
        web = Robolectric.buildActivity(WebAppActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        view = web.findViewById(R.id.webkitWebView1);
    }

    /** What the page's script does: Android.method(json). */
    private void page(String method, Object json) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("Android");
        bridge.getClass().getMethod(method, String.class).invoke(bridge, json.toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the app handed to the page's function, as the page receives it. */
    private JSONObject pageGot(String function) throws Exception {
        String script = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("javascript:" + function + "("));
        return new JSONObject(script.substring(function.length() + 12, script.length() - 1));
    }

    /** The screen the activity started for a result, by its class or action. */
    private static ShadowActivity.IntentForResult started(Activity from, String what) {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(from).getNextStartedActivityForResult()) != null) {
            if (what.equals(next.intent.getAction())
                    || next.intent.getComponent() != null && what.equals(next.intent.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError("not started: " + what);
    }

    /** Runs the screen started for a result and hands its result back to the web app. */
    private void answer(ShadowActivity.IntentForResult started, Class<? extends Activity> screen) {
        Activity done = Robolectric.buildActivity(screen, started.intent).setup().get();
        shadowOf(web).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the page does with the social account: its server signs the user in to the team by the
     * team's external key (loginV2 with authKey, no password), and the page hands the reply to the app.
     */
    private void pageSignsIn(String email) throws Exception {
        backend.store().orgBySubdomain(SignIn.TEAM).getJSONObject("settings").put("AK", "team-external-key");
        HttpURLConnection http = (HttpURLConnection) new URL(backend.url() + "/loginV2").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(new JSONObject().put("email", email).put("domain", SignIn.TEAM).put("authKey", "team-external-key")
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject reply = new JSONObject(new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        page("loginNativeCallV2", new JSONObject().put("nextButtonCallback", "onSignedIn").put("response", reply)
                .put("authToken", reply.getString("token")).put("authSecretKey", reply.getString("secretKey")));
    }

    private void assertSignedIn(String email) {
        assertEquals(backend.store().userByEmail(email).optString("userID"), AuthenticatedUser.getInstance().getUserId());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.isFinishing());
    }

    @Test
    public void weChatSignInSignsTheUserIn() throws Exception {
        page("loginWithWechat", new JSONObject().put("nextButtonCallback", "onWeChat"));
        answer(started(web, WeChatLoginActivity.class.getName()), WeChatLoginActivity.class);
        assertEquals(0, pageGot("onWeChat").getInt("errCode"));
        pageSignsIn(SignIn.BOB);
        assertSignedIn(SignIn.BOB);
    }

    @Test
    public void googleSignInSignsTheDevicesAccountIn() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account(SignIn.ALICE, "com.google"));
        page("loginWithGoogle", new JSONObject().put("nextButtonCallback", "onGoogle"));
        answer(started(web, SignInHubActivity.class.getName()), SignInHubActivity.class);
        assertEquals(SignIn.ALICE, pageGot("onGoogle").getString("email"));
        pageSignsIn(SignIn.ALICE);
        assertSignedIn(SignIn.ALICE);
    }
}
