/*
 * Lets the user pick a recipient for shared or forwarded content from three tabs (recent chats,
 * contacts, groups) and then sends the content through ChatManager. onCreate turns away signed-out
 * users and multi-shares of more than 10 items. It then copies the incoming share intent's text or
 * stream URIs into the extras bundle and passes that same bundle to every tab fragment. The static
 * share methods and the public forward and open methods each take a chosen recipient. Each one
 * confirms or prepares the message, sends it, opens the conversation and finishes this screen.
 * Toolbar theming is applied again in onResume.
 */
package com.synomex;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.alphabiov3.R;
import com.synomex.adapter.TabPagerAdapter;
import com.synomex.fragments.ContactListFragment;
import com.synomex.fragments.RecentChatFragment;
import com.synomex.fragments.SelectContactFragment2;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.prefs.PreferenceStore;
import com.synomex.scroll.PageCallbacks;
import com.synomex.scroll.TabPageSyncListener;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.AttachmentFile;
import com.synomex.utils.LogUtils;
import com.synomex.utils.ThemeUtils;

import java.util.ArrayList;

public class ForwardActionActivity extends BaseActivity2 {

    /**
     * Prefix for every tracked action and logged throwable in this class, including those from the
     * static share methods.
     */
    private static final String TAG = "ForwardActionActivity";
    private TabLayout tabLayout;

    /**
     * Asks for confirmation, then shares the text or the single file with the given user.
     */
    public static void shareSingleItem(final Activity activity, final Contact2 user, final String text, final Uri filePath, final int type) {
        // The dialog text is the share_message_dialog format string filled with the recipient's
        // name; nothing is sent unless the user confirms in the OK listener.
        String message = String.format(activity.getResources().getString(R.string.share_message_dialog), user.name);
        AppUtils.showConfirmDialog(activity, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface inDialog, int i) {
                LogUtils.trackAction(TAG + " , performShareAction() onClick(), OK");
                try {
                    // A non-empty serverName takes precedence over userId as the destination, and
                    // the boolean tells ChatManager which kind of id it received.
                    boolean isServerName = !TextUtils.isEmpty(user.serverName);
                    String userId = isServerName ? user.serverName : user.userId;

                    // 0 means a plain text share
                    if (type == 0) {
                        ChatManager mgr = ChatManager.getInstance(activity);
                        mgr.sendTextMessage(text, userId, isServerName);
                    } else {
                        // Any type other than 0 is treated as a file: the URI is wrapped in an
                        // AttachmentFile, an outgoing message named after the file is built and
                        // attached back to it, and only then is send() called.
                        AttachmentFile attachmentFile = new AttachmentFile(activity, filePath);
                        ChatMessage message = ChatMessage.createOutgoingMessage(activity, attachmentFile, attachmentFile.getFile().getName(), userId, isServerName);
                        attachmentFile.setMessage(message);
                        attachmentFile.send();
                    }
                    // Reached only if sending did not throw; on an exception the dialog and this
                    // activity stay open and a toast is shown instead.
                    MainActivity.launchGroupWithUser(activity, user, true);

                    inDialog.dismiss();
                    activity.finish();

                } catch (Exception e) {
                    LogUtils.logThrowable(TAG + ":performShareAction", e);
                    e.printStackTrace();
                    Toast.makeText(activity, "Could not share the item", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Asks for confirmation, then shares the text or every given file with the given user.
     */
    public static void shareMultipleItems(final Activity activity, final Contact2 user, final String text, final ArrayList<Uri> filePath, final int type) {
        // Same flow as shareSingleItem, except that each URI in the list becomes its own outgoing
        // message, sent in list order.
        String message = String.format(activity.getResources().getString(R.string.share_message_dialog), user.name);
        AppUtils.showConfirmDialog(activity, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface inDialog, int i) {
                LogUtils.trackAction(TAG + " , performShareAction() onClick(), OK");
                try {
                    boolean isServerName = !TextUtils.isEmpty(user.serverName);
                    String userId = isServerName ? user.serverName : user.userId;

                    // 0 means a plain text share
                    if (type == 0) {
                        ChatManager mgr = ChatManager.getInstance(activity);
                        mgr.sendTextMessage(text, userId, isServerName);
                    } else {
                        // A null list sends nothing but still opens the conversation and closes
                        // the screen.
                        if (filePath != null) {
                            // An exception on one URI ends the loop, so the files before it have
                            // been handed to send() and the rest have not; the catch then shows
                            // the "Some items" toast.
                            for (Uri path : filePath) {
                                AttachmentFile attachmentFile = new AttachmentFile(activity, path);
                                ChatMessage message = ChatMessage.createOutgoingMessage(activity, attachmentFile, attachmentFile.getFile().getName(), userId, isServerName);
                                attachmentFile.setMessage(message);
                                attachmentFile.send();
                            }
                        }
                    }
                    MainActivity.launchGroupWithUser(activity, user, true);

                    inDialog.dismiss();
                    activity.finish();

                } catch (Exception e) {
                    LogUtils.logThrowable(TAG + ":performShareAction", e);
                    e.printStackTrace();
                    Toast.makeText(activity, "Some items could not be shared", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Index of the tab shown first, read from the "selected_tab" extra in onCreate; it stays 0
     * when the extra is absent.
     */
    private int selectedTab;
    private ViewPager viewPager;
    private Toolbar toolbar;
    /**
     * Starts as an empty bundle but is replaced by the intent's extras in hasTooManyItems and
     * again in onCreate; that bundle, with the share keys added, is what each tab fragment is
     * given.
     */
    private Bundle extras = new Bundle();

    private void initPager(ViewPager viewPager) {
        populateTabs(viewPager);
    }

    private void populateTabs(ViewPager viewPager) {
        // The order of these calls fixes the page positions: 0 is recent chats, 1 is contacts and
        // 2 is groups, which is what the "selected_tab" index refers to.
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(RecentChatFragment.newInstanceWithArgs(this, extras), getString(R.string.recent_tab));
        adapter.addFragment(ContactListFragment.newInstance(this, extras), getString(R.string.people_tab));
        adapter.addFragment(SelectContactFragment2.newInstance(this, extras), getString(R.string.group_tab));
        viewPager.setAdapter(adapter);
    }

    // Returns true when more than 10 items are shared at once.
    private boolean hasTooManyItems() {
        try {
            String action = getIntent().getAction();
            String type = getIntent().getType();
            extras = getIntent().getExtras();

            if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                ArrayList<Uri> fileUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (fileUris != null && fileUris.size() > 10) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void setupViewPager() {
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        initPager(viewPager);
        // setupWithViewPager builds the tabs from the adapter's page titles, so initPager must
        // already have set the adapter.
        tabLayout.setupWithViewPager(viewPager);
        // The page-selected callback only looks up the fragment at the new position; the scroll
        // callbacks are empty.
        viewPager.addOnPageChangeListener(new TabPageSyncListener(tabLayout,new PageCallbacks() {
            @Override
            public void onPageScrollStateChanged(int position) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                TabPagerAdapter t = (TabPagerAdapter) viewPager.getAdapter();
                Fragment f = t.getItem(position);
                if (f != null && f instanceof SelectContactFragment2) {
                }
            }
        }));

        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        // With three pages, a limit of 3 keeps every tab's fragment alive while switching tabs.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(selectedTab);
        ThemeUtils.applyTabLayoutTheme(this, tabLayout, currentUser);
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_send_to);
        applyToolbarColor(toolbar);
    }

    /**
     * Hands the chosen contact back to the caller under "extra_user_details" with RESULT_OK and
     * finishes the given activity, which need not be this one.
     */
    public void returnUserResult(Activity activity, Contact2 user) {
        Intent intent = new Intent();
        intent.putExtra("extra_user_details", user);
        activity.setResult(RESULT_OK, intent);
        activity.finish();
    }

    public void setToolbarTitle(String pageTitle) {
        toolbar.setTitle(pageTitle);
    }

    /**
     * After confirmation, asks ChatManager to forward the existing message identified by
     * messageKey and messageType to user, opens UserCommunicationActivity for that user, and
     * closes this screen. Unlike the share methods, this method catches no exceptions.
     */
    public void forwardSearchMessage2(final String messageKey, final int messageType, final Contact2 user) {
        String message = String.format(getResources().getString(R.string.forward_dialog_message), user.getName());
        AppUtils.showConfirmDialog(ForwardActionActivity.this, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface inDialog, int i) {
                LogUtils.trackAction(TAG + " , forwardSearchMessage() onClick(), OK");
                ChatManager mgr = ChatManager.getInstance(ForwardActionActivity.this);
                mgr.forwardMessage(messageKey, messageType, user);

                Bundle bundle = new Bundle();
                bundle.putParcelable("extra_user_details", user);
                UserCommunicationActivity.open(ForwardActionActivity.this, bundle);
                finish();
            }
        });
    }

    /**
     * prepareMessage receives the recipient's resolved display name and server-name flag. A null
     * result closes the screen without sending anything or opening a chat.
     */
    public void openChat(String id, Contact2 user) {
        ChatManager mgr = ChatManager.getInstance(this);
        ChatMessage message = mgr.prepareMessage(id, user.resolveDisplayName(), (user.hasServerName()));
        if (message == null) {
            finish();
            return;
        }
        mgr = ChatManager.getInstance(this);
        mgr.sendMessage(message);
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_user_details", user);
        UserCommunicationActivity.open(this, bundle);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden on entry, and pans the window rather than resizing it when the
        // keyboard does appear.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        PreferenceStore store = new PreferenceStore(this);
        String userId = store.getUserId();

        // Without a stored user id nothing can be sent, so the screen closes before any layout is
        // set.
        if (TextUtils.isEmpty(userId)) {
            AppUtils.showToast(this, R.string.error_msg_not_authenticated);
            finish();
            return;
        }

        if (hasTooManyItems()) {
            // The toast uses the application context because this activity finishes right after.
            AppUtils.showToast(App.getInstance().getApplicationContext(), R.string.error_msg_cannot_shared_more_items);
            finish();
            return;
        }

        setContentView(R.layout.activity_send_to);

        // Get intent, action and MIME type
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        extras = getIntent().getExtras();

        // For a single share, a text/plain type stores the text and file type 0. Any other type
        // stores only the stream URI under "extra_share_file_path", without putting a file type.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            extras.putBoolean("extra_is_share_with", true);
            if (type.startsWith("text/plain")) {
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                extras.putString("extra_share_text_message", text);
                extras.putInt("extra_share_file_type", 0);
            } else {
                Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                extras.putParcelable("extra_share_file_path", fileUri);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            extras.putBoolean("extra_is_share_with", true);
            extras.putBoolean("extra_share_with_multiple", true);
            ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            extras.putParcelableArrayList("extra_share_file_path", fileUris);
        }

        if (extras != null) {
            selectedTab = extras.getInt("selected_tab");
        }

        // These run after extras is complete, so the fragments created in setupViewPager receive
        // the share keys.
        setupToolbar();
        setupViewPager();

    }

    // handle action menu item clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        LogUtils.trackAction(TAG + " , onOptionsItemSelected(), " + AppUtils.describeMenuItem(item, true));

        switch (item.getItemId()) {
            // The up arrow just finishes, which returns to whatever launched this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the toolbar follows currentUser's theme even if it changed
        // while the screen was in the background.
        ThemeUtils.applyToolbarTheme(this, toolbar, currentUser);
    }
}
