package com.synomex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.alphabiov3.R;
import com.synomex.fragments.BaseSearchFragment;
import com.synomex.fragments.ContactListFragment;
import com.synomex.fragments.FileTabFragment;
import com.synomex.fragments.RecentChatFragment;
import com.synomex.fragments.TagMembersFragment;
import com.synomex.utils.ThemeUtils;

/**
 * Hosts one chat list, chosen by the "chatTabType" extra, under the given title: 2 and 10
 * contacts, 3 files, 101 the members of one tag ("extra_tag_id"), anything else recent chats.
 * The rest of the extras are the fragment's arguments.
 */
public class CommonAppCompactActivity extends BaseActivity2 {

    private Toolbar toolbar;

    public static void start(Context context, int chatTabType, String title, Bundle args) {
        Intent intent = new Intent(context, CommonAppCompactActivity.class);
        intent.putExtra("chatTabType", chatTabType);
        intent.putExtra("title", title);
        intent.putExtra("extra_args", args == null ? new Bundle() : args);
        context.startActivity(intent);
    }

    private BaseSearchFragment createFragment(int chatTabType, Bundle args) {
        switch (chatTabType) {
            case 2:
            case 10:
                return ContactListFragment.newInstance(this, args);
            case 3:
                return FileTabFragment.newInstanceFromBundle(args);
            case 101:
                return TagMembersFragment.newInstance(this, args);
            default:
                return RecentChatFragment.newInstanceWithArgs(this, args);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        applyToolbarColor(toolbar);
        ThemeUtils.applyToolbarTheme(this, toolbar, currentUser);

        // After recreation the fragment manager restores the list itself.
        if (savedInstanceState == null) {
            BaseSearchFragment fragment = createFragment(getIntent().getIntExtra("chatTabType", 1),
                    getIntent().getBundleExtra("extra_args"));
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}
