package com.synomex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alphabiov3.R;
import com.synomex.fragments.RecentChatFragment;
import com.synomex.utils.AppUtils;

/**
 * Chat tab types 6 and 7: the recent chats with the users the page stored ("jsonArrUserId";
 * RecentChatFragment keeps to them while "isFromUserIds" is set).
 */
public class ConfigTabCommonActivity extends FragmentHostActivity {

    public static void start(Activity activity, Bundle bundle) {
        activity.startActivity(new Intent(activity, ConfigTabCommonActivity.class).putExtras(bundle));
    }

    public static void startForResult(Activity activity, Bundle bundle, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ConfigTabCommonActivity.class).putExtras(bundle), requestCode);
    }

    @Override
    protected Fragment createFragment(Bundle extras) {
        return RecentChatFragment.newInstanceWithArgs(this, extras);
    }

    @Override
    protected String getScreenTitle(Bundle extras) {
        return AppUtils.getString(R.string.recent_tab);
    }
}
