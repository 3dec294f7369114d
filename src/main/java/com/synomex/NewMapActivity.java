package com.synomex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alphabiov3.R;
import com.synomex.fragments.MapFragment;
import com.synomex.model.MapLocationModel;

/**
 * Hosts MapFragment, which reads its trip from this activity's "mapData" extra and sets up its own
 * toolbar.
 */
public class NewMapActivity extends BaseActivity2 {

    public static void start(Activity activity, MapLocationModel mapLocationModel) {
        Intent intent = new Intent(activity, NewMapActivity.class);
        intent.putExtra("mapData", mapLocationModel);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_post_or_note);
        findViewById(R.id.toolbar).setVisibility(View.GONE);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_container, new MapFragment()).commit();
        }
    }
}
