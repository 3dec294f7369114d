package com.synomex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.alphabiov3.R;

/**
 * Shows one fragment in frame_container under the app toolbar; subclasses name the fragment and
 * the title.
 */
public abstract class FragmentHostActivity extends BaseActivity2 {

    protected Toolbar toolbar;

    protected abstract Fragment createFragment(Bundle extras);

    protected abstract String getScreenTitle(Bundle extras);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_post_or_note);
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        applyToolbarColor(toolbar);
        toolbar.setTitle(getScreenTitle(extras));
        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_container, createFragment(extras)).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
