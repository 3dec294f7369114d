package com.synomex.fragments;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synomex.App;
import com.synomex.MainActivity;
import com.synomex.request.UserIntegrationsRequest;
import com.synomex.service.IntegrationLoader;
import com.synomex.service.SettingsManager;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Apps home: the user's web apps and favourites, from the stand-in (a tall screen shows every section). */
@Config(qualifiers = "h2400dp")
public class AppsHomeTest extends AppTest {

    @Test
    public void appsTabListsTheUsersApps() throws Exception {
        final Context app = App.getInstance();
        SignIn.as(SignIn.ALICE);
        UserIntegrationsRequest.fetchAndBroadcast(app, true);
        waitUntil("apps stored", () -> IntegrationLoader.getInstance(app).getEnabledIntegrations().size() == 4);
        List<String> texts = texts(openHome().getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Home", "News", "Profile", "Call history")));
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
