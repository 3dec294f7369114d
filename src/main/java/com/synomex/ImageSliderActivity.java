package com.synomex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.synomex.adapter.ImageSliderAdapter;
import com.synomex.prefs.PreferenceStore;

import org.json.JSONArray;

/**
 * Full-screen carousel of the page's images. The list comes with the intent or, when that is
 * empty, from the "imageList" the page stored last; the carousel opens at "index".
 */
public class ImageSliderActivity extends BaseActivity2 {

    public static void start(Activity activity, JSONArray images, int index) {
        Intent intent = new Intent(activity, ImageSliderActivity.class);
        intent.putExtra("imageList", images.toString());
        intent.putExtra("index", index);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONArray images = new JSONArray();
        try {
            images = new JSONArray(getIntent().getStringExtra("imageList"));
            if (images.length() == 0) {
                String stored = new PreferenceStore(this).getString("imageList");
                if (!TextUtils.isEmpty(stored)) {
                    images = new JSONArray(stored);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ViewPager pager = new ViewPager(this);
        setContentView(pager);
        pager.setAdapter(new ImageSliderAdapter(this, images));
        pager.setCurrentItem(getIntent().getIntExtra("index", 0));
    }
}
