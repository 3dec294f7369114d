package com.synomex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.alphabiov3.R;
import com.synomex.adapter.TabPagerAdapter;
import com.synomex.fragments.ContactListFragment;
import com.synomex.fragments.FavouritesFragment;
import com.synomex.fragments.FileTabFragment;
import com.synomex.fragments.RecentChatFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.model.MediaItem;
import com.synomex.model.config.AppConfig;
import com.synomex.prefs.PreferenceStore;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ThemeUtils;

import java.util.ArrayList;

/**
 * The signed-in home: a drawer and the tabs the org settings switch on, Apps, Recent, Contacts,
 * Files (pages of the pager) and Settings (opens SettingCompatActivity). Tabs are numbered 1 to 4
 * as the web app's links and the onboarding tour number them. While the first heavy sync runs it
 * shows SyncSplashScreen, then the onboarding tour until it was once completed. Extras:
 * "selectedTab" picks a tab; "extra_user_details" (a Contact2) or "targetId" (a user id) opens
 * that chat.
 */
public class MainActivity extends NavigationDrawerActivity implements NavigationDrawerActivity.OnNavItemSelectedListener {

    private static final int TAB_APPS = 1;
    private static final int TAB_RECENT = 2;
    private static final int TAB_CONTACTS = 3;
    private static final int TAB_FILES = 4;

    public ViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    // Tab numbers of the pager's pages, in page order.
    private final ArrayList<Integer> pageTabs = new ArrayList<Integer>();

    /**
     * Opens the home over whatever the task holds, clearing the screens above it.
     */
    public static void launchGroupScreen(Context context) {
        start(context, null);
    }

    public static void start(Context context, Bundle extras) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    /**
     * Back to the home, with the chat of user opened on top of it when openChat is set.
     */
    public static void launchGroupWithUser(Activity activity, Contact2 user, boolean openChat) {
        Bundle extras = new Bundle();
        if (openChat) {
            extras.putParcelable("extra_user_details", user);
        }
        start(activity, extras);
    }

    /**
     * Brings the Recent tab to the front, where a chat just created or sent to shows first.
     */
    public static void sendPagerPositionUpdate(Context context) {
        context.getApplicationContext().sendBroadcast(new Intent("${applicationId}.RECENT_ONBOARD_RECEIVER"));
    }

    /**
     * Runs an app command from the Apps tab: the built command text is forwarded to the chat the
     * user picks next.
     */
    public void forwardCommand(String command) {
        Intent intent = new Intent(this, ForwardActionActivity.class);
        intent.putExtra("extra_fwd_command_msg", command);
        startActivity(intent);
    }

    public int getRecentTabIndex() {
        return Math.max(pageTabs.indexOf(TAB_RECENT), 0);
    }

    private void selectTab(int tab) {
        int page = pageTabs.indexOf(tab);
        if (page != -1) {
            viewPager.setCurrentItem(page);
        }
    }

    private void setupTabs() {
        AppConfig settings = SettingsManager.getSettings();
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        if (settings.isFeatureF()) {
            adapter.addFragment(FavouritesFragment.newInstance(this), getString(R.string.label_custom_apps));
            pageTabs.add(TAB_APPS);
        }
        if (settings.isFeatureG()) {
            Bundle recentArgs = new Bundle();
            recentArgs.putBoolean("extra_is_group_with", !AppUtils.isAllUsersMode());
            adapter.addFragment(RecentChatFragment.newInstanceWithArgs(this, recentArgs), getString(R.string.recent_tab));
            pageTabs.add(TAB_RECENT);
        }
        if (settings.isFeatureH()) {
            adapter.addFragment(ContactListFragment.newInstance(this), getString(R.string.contacts));
            pageTabs.add(TAB_CONTACTS);
        }
        if (settings.isFeatureI()) {
            adapter.addFragment(FileTabFragment.newInstance(0, null, false), getString(R.string.label_files));
            pageTabs.add(TAB_FILES);
        }
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(Math.max(adapter.getCount() - 1, 1));

        for (int i = 0; i < adapter.getCount(); i++) {
            tabLayout.addTab(tabLayout.newTab().setText(adapter.getPageTitle(i)), false);
        }
        // The Settings tab has no page: choosing it opens the settings screen and the tab of the
        // page shown stays selected.
        if (settings.isFeatureJ()) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.title_settings), false);
        }
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // The files list loads when its tab is first shown.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (pageTabs.get(position) == TAB_FILES) {
                    ((FileTabFragment) adapter.getItem(position)).refreshIfEmpty();
                }
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() < pageTabs.size()) {
                    viewPager.setCurrentItem(tab.getPosition());
                } else {
                    startActivityForResult(new Intent(MainActivity.this, SettingCompatActivity.class), 2201);
                    if (!pageTabs.isEmpty()) {
                        tabLayout.getTabAt(viewPager.getCurrentItem()).select();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onTabSelected(tab);
            }
        });
        if (!pageTabs.isEmpty()) {
            tabLayout.getTabAt(0).select();
        }
        ThemeUtils.applyTabLayoutTheme(this, tabLayout, currentUser);
    }

    /**
     * Handles the extras of the intent that started or reached the home: a tab to show and a chat
     * to open on top.
     */
    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        if (extras.containsKey("selectedTab")) {
            selectTab(extras.getInt("selectedTab"));
        }
        Contact2 user = extras.getParcelable("extra_user_details");
        if (user == null && !TextUtils.isEmpty(extras.getString("targetId"))) {
            user = Contact2.findByUserId(extras.getString("targetId"));
        }
        if (user != null) {
            Bundle args = new Bundle();
            args.putParcelable("extra_user_details", user);
            UserCommunicationActivity.open(this, args);
        }
    }

    private void showOnboardingIfNeeded() {
        if (!new PreferenceStore(this).getBoolean("isOnBoardingMain")) {
            OnboardingScreenActivity.start(this);
        }
    }

    @Override
    public void onNavItemSelected(MediaItem item) {
        switch (item.info) {
            case Contacts:
                selectTab(TAB_CONTACTS);
                break;
            case Favorite:
                selectTab(TAB_APPS);
                break;
            case File:
                if (pageTabs.contains(TAB_FILES)) {
                    selectTab(TAB_FILES);
                } else {
                    FileActivity.start(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The onboarding tour and sendPagerPositionUpdate switch tabs with these broadcasts.
     */
    private final BroadcastReceiver tabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.endsWith(".APPS_ONBOARD_RECEIVER")) {
                selectTab(TAB_APPS);
            } else if (action.endsWith(".RECENT_ONBOARD_RECEIVER")) {
                selectTab(TAB_RECENT);
            } else if (action.endsWith(".CONTACT_ONBOARD_RECEIVER")) {
                selectTab(TAB_CONTACTS);
            } else if (action.endsWith(".FILES_ONBOARD_RECEIVER")) {
                selectTab(TAB_FILES);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.app_name);
        applyToolbarColor(toolbar);
        ThemeUtils.applyToolbarTheme(this, toolbar, currentUser);

        setupDrawer();
        setNavItemListener(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        setupTabs();

        IntentFilter filter = new IntentFilter();
        filter.addAction("${applicationId}.APPS_ONBOARD_RECEIVER");
        filter.addAction("${applicationId}.RECENT_ONBOARD_RECEIVER");
        filter.addAction("${applicationId}.CONTACT_ONBOARD_RECEIVER");
        filter.addAction("${applicationId}.FILES_ONBOARD_RECEIVER");
        registerReceiver(tabReceiver, filter);

        if (savedInstanceState == null) {
            selectTab(SettingsManager.getSettings().getMinVersion());
            handleIntent(getIntent());
            // Until the first heavy sync has stored contacts, the splash waits for it; the tour
            // follows when it closes.
            AuthenticatedUser user = AuthenticatedUser.getInstance();
            if (user != null && user.getSyncContactsDate() <= 0) {
                startActivityForResult(new Intent(this, SyncSplashScreen.class), 103);
            } else {
                showOnboardingIfNeeded();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.hint_search).setIcon(R.drawable.ic_search_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The search opens the server search of messages and files; offline, the search of the
     * contacts and messages stored on the device.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_search) {
            return super.onOptionsItemSelected(item);
        }
        if (AppUtils.isNetworkAvailable(this)) {
            GlobalSearchActivity.start(this, GlobalSearchActivity.SearchMode.IDLE, null);
        } else {
            GlobalLocalSearchActivity.start(this);
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103) {
            showOnboardingIfNeeded();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(tabReceiver);
        super.onDestroy();
    }
}
