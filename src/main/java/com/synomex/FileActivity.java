package com.synomex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.alphabiov3.R;
import com.synomex.fragments.FileTabFragment;
import com.synomex.utils.ThemeUtils;

/**
 * The files list (FileTabFragment) as a screen of its own, for when the home shows no Files tab.
 * Its fragment keeps the options menu it built, so BaseSearchFragment skips rebuilding it here.
 */
public class FileActivity extends BaseActivity2 {

    public static void start(Context context) {
        context.startActivity(new Intent(context, FileActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.navdrawer_item_file);
        applyToolbarColor(toolbar);
        ThemeUtils.applyToolbarTheme(this, toolbar, currentUser);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, FileTabFragment.newInstance(0, null, false), FileTabFragment.TAG).commit();
        }
    }
}
