package com.synomex;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.alphabiov3.R;
import com.synomex.fragments.WebAppFragment;

/**
 * Hosts a single WebAppFragment in frame_container and lets it decide how back navigation behaves.
 */
public class WebAppCompActivity extends BaseActivity2 {

    private Toolbar toolbar;

    public void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        applyToolbarColor(toolbar);
    }

    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    public void setToolbarVisible(boolean isVisible) {
        toolbar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when the fragment's handleBackPress returns true. If the first
        // fragment is not a WebAppFragment, back does nothing.
        if (getSupportFragmentManager().getFragments().get(0) instanceof WebAppFragment) {
            WebAppFragment fragment = (WebAppFragment) getSupportFragmentManager().getFragments().get(0);
            if (fragment.handleBackPress()) {
                super.onBackPressed();
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_post_or_note);
        setupToolbar();
        Bundle extras = getIntent().getExtras();
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it and adding again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_container,
                            WebAppFragment.newInstance(extras),
                            "WebAppFragment").commit();
        }
    }

    @Override
    public void setTitle(int titleId) {
        // Needs the toolbar, so this may only be called after setupToolbar.
        toolbar.setTitle(titleId);
    }
}
