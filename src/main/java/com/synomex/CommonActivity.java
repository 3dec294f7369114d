package com.synomex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.alphabiov3.R;
import com.synomex.fragments.AddFavouriteFragment;
import com.synomex.fragments.FeedbackFragment;
import com.synomex.fragments.NewGroupFragment;
import com.synomex.fragments.NewMessageFragment;
import com.synomex.fragments.OrderingIntegrationFragment;
import com.synomex.fragments.ShowGroupsFragment;
import com.synomex.utils.AppUtils;
import com.synomex.utils.ThemeUtils;

/**
 * Hosts one screen chosen by the "screenId" extra: 2 new group, 3 new broadcast list, 4 my
 * groups, 5 my broadcast lists, 7 feedback, 9 new chat, 13 add favourites, 14 the commands of
 * one app (the extras carry integrationId and integrationTitle).
 */
public class CommonActivity extends BaseActivity {

    public Toolbar toolbar;

    public static void launch(Context context, int screenId) {
        start(context, screenId, null);
    }

    public static void start(Context context, int screenId, Bundle extras) {
        Intent intent = new Intent(context, CommonActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("screenId", screenId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void showScreen(int screenId, Bundle extras) {
        switch (screenId) {
            case 2:
                NewGroupFragment.newWithVisibility(this, false, false);
                break;
            case 3:
                NewGroupFragment.newWithVisibility(this, true, false);
                break;
            case 4:
                ShowGroupsFragment.newInstance(this, 1, false);
                break;
            case 5:
                ShowGroupsFragment.newInstance(this, 2, false);
                break;
            case 7:
                FeedbackFragment.newInstance(this, false);
                break;
            case 9:
                extras.putBoolean("extra_is_group_with", !AppUtils.isAllUsersMode());
                NewMessageFragment.newInstance(this, false, extras);
                break;
            case 13:
                AddFavouriteFragment.newInstance(this, false);
                break;
            case 14:
                OrderingIntegrationFragment fragment = OrderingIntegrationFragment.getInstance();
                fragment.setArguments(extras);
                getFragmentManager().beginTransaction().replace(R.id.container, fragment, OrderingIntegrationFragment.TAG).commit();
                break;
            default:
                finish();
                break;
        }
    }

    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    public void setToolbarTitle(int resId) {
        toolbar.setTitle(resId);
    }

    /**
     * Activity.setTitle lands here; the title is shown on the toolbar, which is the action bar.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    /**
     * Makes the toolbar the action bar again with an up arrow, and rebuilds its menu for the
     * fragment now shown.
     */
    public void setupActionBar() {
        delegate.setSupportActionBar(toolbar);
        delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        delegate.invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate.setContentView(R.layout.container_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupActionBar();
        ThemeUtils.applyToolbarTheme(this, toolbar, userSession);

        Bundle extras = getIntent().getExtras();
        // After recreation the fragment manager restores the screen itself.
        if (savedInstanceState == null) {
            showScreen(extras == null ? -1 : extras.getInt("screenId", -1), extras);
        }
    }
}
