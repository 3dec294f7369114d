package com.synomex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.synomex.fragments.DownloadedFilesFragment;

import java.io.File;

/**
 * Lists the files of one download folder ("folderPath"), with the toolbar in the page's "color".
 */
public class DownloadedFilesActivity extends FragmentHostActivity {

    public static void start(Activity activity, Bundle args) {
        Intent intent = new Intent(activity, DownloadedFilesActivity.class);
        intent.putExtras(args);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String color = getIntent().getStringExtra("color");
        if (!TextUtils.isEmpty(color)) {
            toolbar.setBackgroundColor(Color.parseColor(color));
        }
    }

    @Override
    protected Fragment createFragment(Bundle extras) {
        return DownloadedFilesFragment.newInstance(extras);
    }

    @Override
    protected String getScreenTitle(Bundle extras) {
        String folderPath = extras.getString("folderPath");
        return folderPath == null ? "" : new File(folderPath).getName();
    }
}
