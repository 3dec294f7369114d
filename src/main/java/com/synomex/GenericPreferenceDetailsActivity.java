/*
 * Hosts one preference screen chosen by the integer "preferenceID" extra. start() launches the
 * screen, and onCreate sets the layout and toolbar. showPreferenceFragment then adds the matching
 * fragment to the container: id 2 gives the account fragment and 3 the feedback fragment. Any
 * other value leaves the container empty. A launch without extras closes the screen at once.
 */
package com.synomex;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.alphabiov3.R;
import com.synomex.fragments.AccountPreferenceFragment;
import com.synomex.fragments.BaseFragment;
import com.synomex.fragments.FeedbackFragment;
import com.synomex.utils.ThemeUtils;

public class GenericPreferenceDetailsActivity extends BaseActivity {

    /**
     * -1 means no id was supplied.
     */
    private int preferenceId = -1;

    public Toolbar toolbar;

    public static void start(Activity activity, int preferId) {
        Intent intent = new Intent(activity, GenericPreferenceDetailsActivity.class);
        intent.putExtra("preferenceID", preferId);
        activity.startActivity(intent);
    }

    private void addFragment(Fragment inFragment, String tag) {
        getFragmentManager().beginTransaction().add(R.id.container, inFragment, tag)
                .commit();
    }

    private void showPreferenceFragment() {

        // finish() does not return here, but -1 then reaches the default case, which returns
        // before any fragment is added.
        if (preferenceId == -1) {
            finish();
        }
        BaseFragment preferenceFragment = null;
        String tag = "";
        switch (preferenceId) {
            case 2:
                preferenceFragment = new AccountPreferenceFragment();
                tag = AccountPreferenceFragment.TAG;
                break;

            case 3:
                preferenceFragment = new FeedbackFragment();
                tag = FeedbackFragment.TAG;
                break;

            default:
                return;
        }

        addFragment(preferenceFragment, tag);
    }

    public void setToolbarTitle(String pageTitle) {
        toolbar.setTitle(pageTitle);
    }

    /**
     * Must run after the layout is set, because it looks up R.id.toolbar in the inflated container
     * layout.
     */
    public void applyTheme() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        delegate.setSupportActionBar(toolbar);

        delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ThemeUtils.applyToolbarTheme(this, toolbar, userSession);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        delegate.setContentView(R.layout.container_layout);
        applyTheme();
        // A missing key keeps the -1 default.
        preferenceId = (bundle.containsKey("preferenceID")) ? bundle.getInt("preferenceID") : preferenceId;

        // The fragment is added only on a fresh start, so a recreated activity does not get a
        // second copy on top of the restored one.
        if (savedInstanceState == null) {
            showPreferenceFragment();
        }
    }
}
