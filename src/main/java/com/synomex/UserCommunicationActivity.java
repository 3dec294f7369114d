package com.synomex;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.alphabiov3.R;
import com.synomex.database.DatabaseContract;
import com.synomex.fragments.ChatMessageFragment2;
import com.synomex.fragments.NoteFragment;
import com.synomex.fragments.PostListFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.model.Contact2;
import com.synomex.prefs.PreferenceStore;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ShareUtils;
import com.synomex.utils.ThemeUtils;
import com.synomex.widgets.NonSwipableViewPager;
import com.synomex.widgets.PostOrNoteView;

import java.util.ArrayList;

/**
 * The conversation with a contact or a group ("extra_user_details", a Contact2; a group has a
 * serverName): the chat, its posts and its notes on three pages. The extras are every page's
 * arguments.
 */
public class UserCommunicationActivity extends NavigationDrawerActivity {

    private NonSwipableViewPager pager;
    private TabLayout tabLayout;
    private Contact2 contact;
    private final Fragment[] pages = new Fragment[3];
    private Uri capturedImageUri;
    private String currentPhotoPath;

    public static void open(Activity activity, Bundle data) {
        Intent intent = new Intent(activity, UserCommunicationActivity.class);
        intent.putExtras(data);
        activity.startActivity(intent);
    }

    /**
     * Opens a post, or a note in view mode with its Edit button.
     */
    public static void openMessage(Activity activity, ChatMessage message) {
        openMessageEditable(activity, message, true);
    }

    /**
     * A note opens in the editor (extra_type 3), in view mode while editVisible is set; a post
     * opens with its comments.
     */
    public static void openMessageEditable(Activity activity, ChatMessage message, boolean editVisible) {
        Bundle bundle = PostOrNoteView.getBundle(message);
        if (message.getMessageType() == 9) {
            bundle.putInt("extra_type", 3);
            bundle.putBoolean("isEditVisible", editVisible);
        }
        UpdatePostOrNoteMessageCompActivity.launch(activity, bundle);
    }

    /**
     * The newest messages of one type (8 posts, 9 notes) in the chat with userKey, a group id when
     * isGroup is set; count is how many, newest first.
     */
    public static ArrayList<ChatMessage> loadMessages(Activity activity, String userKey, boolean isGroup, int type, int count) {
        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
        String me = AuthenticatedUser.getInstance().getUserId();
        String selection = "((sender =? AND target =?) OR (sender =? AND target =?)) AND type =?";
        String[] selectionArgs = {me, userKey, userKey, me, String.valueOf(type)};
        if (isGroup) {
            selection = "target =? AND type =?";
            selectionArgs = new String[]{userKey, String.valueOf(type)};
        }
        Cursor cursor = activity.getContentResolver().query(DatabaseContract.ChatMessageTables.chatMessageRawQueryUri,
                null, selection, selectionArgs, "sortDate DESC LIMIT " + count);
        if (cursor == null) {
            return messages;
        }
        try {
            while (cursor.moveToNext()) {
                ChatMessage message = ChatMessage.fromCursor(activity, cursor);
                if (message != null && !message.deleted) {
                    messages.add(message);
                }
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    /**
     * Tells the recent chats and other lists that every message of the type was removed.
     */
    public static void broadcastAllDeleted(Activity activity, int type) {
        Intent intent = new Intent("${applicationId}.ACTION_UPDATE_MESSAGE_STATUS");
        intent.putExtra("messageType", type);
        activity.sendBroadcast(intent);
    }

    public NonSwipableViewPager getPager() {
        return pager;
    }

    public void setCurrentPage(int page) {
        pager.setCurrentItem(page);
    }

    public void setCapturedImageUri(Uri uri) {
        capturedImageUri = uri;
    }

    public Uri getCapturedImageUri() {
        return capturedImageUri;
    }

    public void setCurrentPhotoPath(String path) {
        currentPhotoPath = path;
    }

    public String getCurrentPhotoPath() {
        return currentPhotoPath;
    }

    /**
     * E-mails the posts (8) or notes (9) of this chat; writing the transcript needs the storage
     * permission, asked for first with the type as request code.
     */
    public void saveWithPermission(Activity activity, int type) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        try {
            ShareUtils.emailChatHistory(activity, contact, false, type);
        } catch (Exception e) {
            AppUtils.showToast(activity, e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ((requestCode == 8 || requestCode == 9) && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveWithPermission(this, requestCode);
        }
    }

    /**
     * Framework fragments on the pager's pages: each page is added once, under a tag that finds
     * it again after recreation, and all three stay alive.
     */
    private class ChatPagerAdapter extends PagerAdapter {
        private FragmentTransaction transaction;

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int[] titles = {R.string.label_chats, R.string.label_post, R.string.label_note};
            return getString(titles[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FragmentManager manager = getFragmentManager();
            if (transaction == null) {
                transaction = manager.beginTransaction();
            }
            String tag = "chat_page_" + position;
            Fragment fragment = manager.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = pages[position];
                transaction.add(container.getId(), fragment, tag);
            }
            pages[position] = fragment;
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (transaction != null) {
                transaction.commitAllowingStateLoss();
                transaction = null;
                getFragmentManager().executePendingTransactions();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return ((Fragment) object).getView() == view;
        }
    }

    private void setupPages() {
        Bundle args = getIntent().getExtras();
        pages[0] = new ChatMessageFragment2();
        pages[1] = new PostListFragment();
        pages[2] = new NoteFragment();
        for (Fragment page : pages) {
            page.setArguments(args);
        }
        pager.setAdapter(new ChatPagerAdapter());
        pager.setOffscreenPageLimit(2);
        // The posts and notes tabs read their lists from the database when first shown.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (pages[position] instanceof PostListFragment) {
                    ((PostListFragment) pages[position]).refreshIfEmpty();
                } else if (pages[position] instanceof NoteFragment) {
                    ((NoteFragment) pages[position]).loadIfEmpty();
                }
            }
        });
        tabLayout.setupWithViewPager(pager);
        ThemeUtils.applyTabLayoutTheme(this, tabLayout, currentUser);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contact = getIntent().getParcelableExtra("extra_user_details");
        if (contact == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_user_communication);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(contact.getDisplayName(-1));
        applyToolbarColor(toolbar);
        ThemeUtils.applyToolbarTheme(this, toolbar, currentUser);
        setupDrawer();

        pager = (NonSwipableViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        setupPages();

        if (savedInstanceState != null) {
            capturedImageUri = savedInstanceState.getParcelable("capturedImageUri");
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
        } else if (!new PreferenceStore(this).getBoolean("isOnBoardingChat")) {
            Bundle data = new Bundle();
            data.putBoolean("isChatScreenOnBoarding", true);
            OnboardingScreenActivity.start(this, data);
        }
    }

    /**
     * A camera capture may outlive this activity; the photo's place is kept for its result.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("capturedImageUri", capturedImageUri);
        outState.putString("currentPhotoPath", currentPhotoPath);
    }
}
