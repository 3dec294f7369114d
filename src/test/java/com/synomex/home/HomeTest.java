package com.synomex.home;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TabLayout;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.MainActivity;
import com.synomex.OnboardingScreenActivity;
import com.synomex.SyncSplashScreen;
import com.synomex.database.DatabaseContract;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The signed-in home: after sign-in the sync splash waits for the first heavy sync, which fills
 * the app's database from the stand-in, then the home shows its tabs and the onboarding tour.
 */
public class HomeTest extends AppTest {

    @Test
    public void firstSyncFillsTheDatabaseThenHomeShowsTabs() throws Exception {
        SignIn.as(SignIn.ALICE);
        // The home as the sign-in screen opens it (SignupAppCompActivity.launchMainActivity).
        Intent home = new Intent(App.getInstance(), MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, home).setup();
        Intent splashIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(SyncSplashScreen.class.getName(), splashIntent.getComponent().getClassName());
        SyncSplashScreen splash = Robolectric.buildActivity(SyncSplashScreen.class, splashIntent).setup().get();
        waitUntil("the first sync", splash::isFinishing);

        try (Cursor c = App.getInstance().getContentResolver().query(DatabaseContract.ChatMessageTables.ChatMessageTextTable.chatMessageTextUri,
                null, "message_content=?", new String[]{"Welcome to the team!"}, null)) {
            assertEquals(1, c.getCount());
        }
        TabLayout tabs = main.get().findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        shadowOf(main.get()).receiveResult(splashIntent, Activity.RESULT_OK, shadowOf(splash).getResultIntent());
        assertEquals(OnboardingScreenActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
