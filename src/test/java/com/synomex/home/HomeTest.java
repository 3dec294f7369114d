package com.synomex.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.CommonActivity;
import com.synomex.MainActivity;
import com.synomex.OnboardingScreenActivity;
import com.synomex.SettingCompatActivity;
import com.synomex.SplashHomeScreenActivity;
import com.synomex.SyncSplashScreen;
import com.synomex.UpdatePostOrNoteMessageCompActivity;
import com.synomex.WebAppActivity;
import com.synomex.chat.PostsAndNotesTest;
import com.synomex.database.DatabaseContract;
import com.synomex.fragments.ContactListFragment;
import com.synomex.fragments.FavouritesFragment;
import com.synomex.fragments.FeedbackFragment;
import com.synomex.fragments.FileTabFragment;
import com.synomex.fragments.NewMessageFragment;
import com.synomex.model.Group;
import com.synomex.prefs.PreferenceStore;
import com.synomex.service.GroupService;
import com.synomex.testing.AppTest;
import com.synomex.testing.Peer;
import com.synomex.testing.SignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The signed-in home: after sign-in the sync splash waits for the first heavy sync, which fills
 * the app's database from the stand-in, then the home shows its tabs, the onboarding tour (once)
 * and its drawer.
 */
public class HomeTest extends AppTest {

    /** The seeded group of the whole team. */
    private static final String GENERAL = "5f1e0c0a2b3c4d5e6f708301";

    /** Signs alice in and opens the home as the sign-in screen does; the sync splash runs first. */
    private MainActivity home() throws Exception {
        SignIn.as(SignIn.ALICE);
        Intent intent = new Intent(App.getInstance(), MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Intent splashIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SyncSplashScreen.class.getName(), splashIntent.getComponent().getClassName());
        SyncSplashScreen splash = Robolectric.buildActivity(SyncSplashScreen.class, splashIntent).setup().get();
        waitUntil("the first sync", splash::isFinishing);
        shadowOf(main).receiveResult(splashIntent, Activity.RESULT_OK, shadowOf(splash).getResultIntent());
        return main;
    }

    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstSyncFillsTheDatabaseThenHomeShowsTabs() throws Exception {
        MainActivity main = home();
        try (Cursor c = App.getInstance().getContentResolver().query(DatabaseContract.ChatMessageTables.ChatMessageTextTable.chatMessageTextUri,
                null, "message_content=?", new String[]{"Welcome to the team!"}, null)) {
            assertEquals(1, c.getCount());
        }
        // Apps, Recent, Contacts, Files and Settings, as the team's settings switch them on.
        assertEquals(5, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());
        assertEquals(OnboardingScreenActivity.class.getName(), next(main));
    }

    @Test
    public void onboardingTourSwitchesTabsAndShowsOnce() throws Exception {
        MainActivity main = home();
        Intent tourIntent = shadowOf(main).getNextStartedActivity();
        OnboardingScreenActivity tour = Robolectric.buildActivity(OnboardingScreenActivity.class, tourIntent).setup().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        tour.findViewById(R.id.btnNext).performClick();
        tour.findViewById(R.id.btnNext).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.recent_tab), pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        tour.findViewById(R.id.btnNext).performClick();
        tour.findViewById(R.id.btnNext).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.label_files), pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        tour.findViewById(R.id.btnNext).performClick();
        assertTrue(tour.isFinishing());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Intent started; (started = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertNotEquals(OnboardingScreenActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void drawerOpensEachEntrysScreen() throws Exception {
        MainActivity main = home();
        shadowOf(main).getNextStartedActivity();
        ListView drawer = main.findViewById(R.id.left_drawer);
        ViewPager pager = main.findViewById(R.id.viewpager);
        // New chat, Favourites, Contacts, Files, Feedback, Settings.
        assertEquals(6, drawer.getCount());
        Class<?>[] tabs = {null, FavouritesFragment.class, ContactListFragment.class, FileTabFragment.class};
        for (int i = 1; i < tabs.length; i++) {
            shadowOf(drawer).performItemClick(i);
            Fragment shown = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
            assertEquals(tabs[i], shown.getClass());
        }
        Class<?>[] screens = {NewMessageFragment.class, null, null, null, FeedbackFragment.class};
        for (int i : new int[]{0, 4}) {
            shadowOf(drawer).performItemClick(i);
            Intent intent = shadowOf(main).getNextStartedActivity();
            CommonActivity screen = Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
            assertEquals(screens[i], screen.getFragmentManager().findFragmentById(R.id.container).getClass());
        }
        shadowOf(drawer).performItemClick(5);
        assertEquals(SettingCompatActivity.class.getName(), next(main));
    }

    @Test
    public void aGroupChatWithANewMessageIsListedOnTheRecentTab() throws Exception {
        MainActivity main = home();
        GroupService.getInstance().fetchGroup(GENERAL);
        waitUntil("the group", () -> Group.findByGroupId(GENERAL) != null);
        Peer bob = new Peer(backend, SignIn.BOB, SignIn.password(SignIn.BOB), SignIn.TEAM);
        bob.call("sendNewChatMessageV2", new JSONObject().put("tID", GENERAL).put("tT", 2).put("cT", 0).put("m", "Standup at ten"));
        RecyclerView chats = main.findViewById(R.id.recentChatList);
        waitUntil("the group's chat listed", () -> PostsAndNotesTest.lists(chats, "General"));
    }

    @Test
    public void newChatOffersNewGroupBroadcastListAndPostEachOpeningItsScreen() throws Exception {
        MainActivity main = home();
        shadowOf(main).getNextStartedActivity();
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(0);
        Intent newChat = shadowOf(main).getNextStartedActivity();
        int[] rows = {R.id.new_group_layout, R.id.new_broadcast_layout, R.id.new_post_layout};
        int[] titles = {R.string.menu_new_group, R.string.menu_new_broadcast_list};
        for (int i = 0; i < rows.length; i++) {
            CommonActivity screen = Robolectric.buildActivity(CommonActivity.class, newChat).setup().get();
            // New post (and New note) start hidden and show once the search is opened.
            screen.toolbar.getMenu().findItem(R.id.action_search).expandActionView();
            assertEquals(View.VISIBLE, screen.findViewById(rows[i]).getVisibility());
            screen.findViewById(rows[i]).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (i < titles.length) {
                assertEquals(screen.getString(titles[i]), screen.toolbar.getTitle().toString());
            } else {
                assertEquals(UpdatePostOrNoteMessageCompActivity.class.getName(), next(screen));
            }
        }
    }

    @Test
    public void upgradeSyncThatFailsShowsTheSplashDialog() throws Exception {
        SignIn.as(SignIn.ALICE);
        // What an upgraded app keeps until its upgrade sync succeeds: the splash leaves that sync to the page.
        new PreferenceStore(App.getInstance()).setUpgrade(true);
        SyncSplashScreen splash = Robolectric.buildActivity(SyncSplashScreen.class).setup().get();
        SplashHomeScreenActivity.openNewsBytes(Robolectric.buildActivity(SplashHomeScreenActivity.class).create().get());
        WebAppActivity web = Robolectric.buildActivity(WebAppActivity.class, shadowOf(App.getInstance()).getNextStartedActivity()).setup().get();
        shadowOf((ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The page of an upgraded app asks for the upgrade sync, which fails without a network.
        Object bridge = shadowOf((WebView) web.findViewById(R.id.webkitWebView1)).getJavascriptInterface("Android");
        bridge.getClass().getMethod("syncMobileOnUpgradeApp", String.class).invoke(bridge, "{}");
        shadowOf(android.os.Looper.getMainLooper()).idle();

        AlertDialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (splash.getString(R.string.network_connection_unavailable).contentEquals(shadowOf((AlertDialog) shown).getMessage())) {
                dialog = (AlertDialog) shown;
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started;
        do {
            started = shadowOf(splash).getNextStartedActivity();
        } while (!MainActivity.class.getName().equals(started.getComponent().getClassName()));
        assertTrue(splash.isFinishing());
    }
}

