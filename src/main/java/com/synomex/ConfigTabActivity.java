package com.synomex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.synomex.fragments.TagMembersFragment;
import com.synomex.model.config.AppDefaults;
import com.synomex.utils.AppUtils;

import org.json.JSONObject;

/**
 * Chat tab type 5: the people of the tag the page chose (AppDefaults.tagId), titled with the
 * page's "pageTitle" from the request JSON passed as "title".
 */
public class ConfigTabActivity extends FragmentHostActivity {

    public static void start(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, ConfigTabActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    protected Fragment createFragment(Bundle extras) {
        Bundle args = new Bundle(extras);
        args.putString("extra_tag_id", AppDefaults.tagId);
        return TagMembersFragment.newInstance(this, args);
    }

    @Override
    protected String getScreenTitle(Bundle extras) {
        try {
            return AppUtils.getJsonString(new JSONObject(extras.getString("title", "{}")), "pageTitle");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
