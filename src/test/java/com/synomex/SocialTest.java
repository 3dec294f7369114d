package com.synomex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.ProfileManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.synomex.model.AuthenticatedUser;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;
import com.synomex.testing.WebPage;
import com.synomex.wechat.WeChatLoginActivity;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A web app's page signs the user in with a social account, and shares to a network. */
public class SocialTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WebPage page;

    @Before
    public void openWebApp() {
        page = WebPage.open();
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
        page.call("loginNativeCallV2", new JSONObject().put("nextButtonCallback", "onSignedIn").put("response", reply)
                .put("authToken", reply.getString("token")).put("authSecretKey", reply.getString("secretKey")));
    }

    private void assertSignedIn(String email) {
        assertEquals(backend.store().userByEmail(email).optString("userID"), AuthenticatedUser.getInstance().getUserId());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.web.isFinishing());
    }

    @Test
    public void weChatSignInSignsTheUserIn() throws Exception {
        page.call("loginWithWechat", new JSONObject().put("nextButtonCallback", "onWeChat"));
        page.answer(page.started(WeChatLoginActivity.class.getName()), WeChatLoginActivity.class);
        assertEquals(0, page.got("onWeChat").getInt("errCode"));
        pageSignsIn(SignIn.BOB);
        assertSignedIn(SignIn.BOB);
    }

    @Test
    public void googleSignInSignsTheDevicesAccountIn() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account(SignIn.ALICE, "com.google"));
        page.call("loginWithGoogle", new JSONObject().put("nextButtonCallback", "onGoogle"));
        page.answer(page.started(SignInHubActivity.class.getName()), SignInHubActivity.class);
        assertEquals(SignIn.ALICE, page.got("onGoogle").getString("email"));
        pageSignsIn(SignIn.ALICE);
        assertSignedIn(SignIn.ALICE);
    }

    /** Facebook's SDK as the app starts it in a fresh process (Robolectric keeps its statics, with an earlier test's context). */
    private void facebookAsNewProcess() {
        ReflectionHelpers.setStaticField(FacebookSdk.class, "sdkInitialized", false);
        for (Class<?> manager : new Class<?>[]{LoginManager.class, AccessTokenManager.class, ProfileManager.class}) {
            ReflectionHelpers.setStaticField(manager, "instance", null);
        }
        FacebookSdk.sdkInitialize(app);
    }

    @Test
    public void facebookSignInHandsTheDevicesAccountProfileToThePage() throws Exception {
        facebookAsNewProcess();
        shadowOf(AccountManager.get(app)).addAccount(new Account(SignIn.CAROL, "com.facebook.auth.login"));
        page.call("loginWithFB", new JSONObject().put("nextButtonCallback", "onFacebook"));
        ShadowActivity.IntentForResult started = page.started(FacebookActivity.class.getName());
        ActivityController<FacebookActivity> screen = Robolectric.buildActivity(FacebookActivity.class, started.intent);
        shadowOf(screen.get()).setCallingActivity(page.web.getComponentName());
        Activity done = screen.setup().get();
        shadowOf(page.web).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        waitUntil("the profile handed to the page", () -> String.valueOf(shadowOf(page.view).getLastEvaluatedJavascript()).startsWith("javascript:onFacebook("));
        JSONObject profile = page.got("onFacebook");
        assertEquals(SignIn.CAROL, profile.getString("email"));
        assertEquals(SignIn.CAROL.substring(0, SignIn.CAROL.indexOf('@')), profile.getString("name"));
        assertEquals(AccessToken.getCurrentAccessToken().getUserId(), profile.getString("fbIdToken"));
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), profile.getString("token"));
    }

    @Test
    public void cancelledFacebookSignInLeavesNoTokenAndTellsThePage() throws Exception {
        facebookAsNewProcess();
        page.call("loginWithFB", new JSONObject().put("nextButtonCallback", "onFacebook"));
        shadowOf(page.web).receiveResult(page.started(FacebookActivity.class.getName()).intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:handleCancelEvent()", shadowOf(page.view).getLastEvaluatedJavascript());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void sharingToTwitterSignsInAndPostsTheTweet() throws Exception {
        page.call("shareOnTwitter", new JSONObject().put("message", "Hello team").put("callbackFunction", "onTweeted"));
        Intent composer = shadowOf(page.web).getNextStartedActivity();
        assertEquals(ComposerActivity.class.getName(), composer.getComponent().getClassName());
        assertEquals("Hello team", composer.getStringExtra("EXTRA_TEXT"));
        Robolectric.buildActivity(ComposerActivity.class, composer).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, page.got("onTweeted").getInt("status"));
    }

    @Test
    public void sharingByTextMessageAndMailOpensTheSystemsScreens() throws Exception {
        page.call("shareAppData", new JSONObject().put("type", "message").put("data", "Meet at ten"));
        Intent sms = shadowOf(page.web).getNextStartedActivity();
        assertEquals("smsto:", sms.getDataString());
        assertEquals("Meet at ten", sms.getStringExtra("sms_body"));
        page.call("shareAppData", new JSONObject().put("type", "mail").put("data", "Meet at ten"));
        Intent mail = shadowOf(page.web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Meet at ten", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharingPhotosToFacebookWithoutItsAppTellsThePage() throws Exception {
        page.call("sharePhotosOnFB", new JSONObject().put("imageURLs", new JSONArray().put(backend.url() + "/images/site.png"))
                .put("callbackFunction", "onFacebookShared"));
        assertEquals("App not installed", page.got("onFacebookShared").getString("error"));
    }
}
