package com.synomex.testing;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.alphabiov3.R;
import com.synomex.SplashHomeScreenActivity;
import com.synomex.WebAppActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A web app's page as its script drives the app: the News Bytes app opened as the launcher opens
 * it, the page's bridge calls, what the app hands back to the page, and the screens it starts.
 */
public final class WebPage {

    public final WebAppActivity web;
    public final WebView view;

    private WebPage(WebAppActivity web) {
        this.web = web;
        this.view = web.findViewById(R.id.webkitWebView1);
    }

    public static WebPage open() {
        Application app = RuntimeEnvironment.getApplication();
        SplashHomeScreenActivity.openNewsBytes(Robolectric.buildActivity(SplashHomeScreenActivity.class).create().get());
        return new WebPage(Robolectric.buildActivity(WebAppActivity.class, shadowOf(app).getNextStartedActivity()).setup().get());
    }

    /** What the page's script does: Android.method(json). */
    public void call(String method, Object json) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("Android");
        bridge.getClass().getMethod(method, String.class).invoke(bridge, json.toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the app last handed to the page's function, as the page receives it. */
    public JSONObject got(String function) throws Exception {
        String script = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(script, script != null && script.startsWith("javascript:" + function + "("));
        return new JSONObject(script.substring(function.length() + 12, script.length() - 1));
    }

    /** The screen the web app started for a result, by its class or action. */
    public ShadowActivity.IntentForResult started(String what) {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(web).getNextStartedActivityForResult()) != null) {
            if (what.equals(next.intent.getAction())
                    || next.intent.getComponent() != null && what.equals(next.intent.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError("not started: " + what);
    }

    /** Runs the screen started for a result and hands its result back to the web app. */
    public Activity answer(ShadowActivity.IntentForResult started, Class<? extends Activity> screen) {
        Activity done = Robolectric.buildActivity(screen, started.intent).setup().get();
        shadowOf(web).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return done;
    }
}
