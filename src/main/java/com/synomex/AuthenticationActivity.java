package com.synomex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.alphabiov3.R;
import com.synomex.fragments.LandingFragment;
import com.synomex.utils.ThemeUtils;

/**
 * The logged-out home: hosts LandingFragment, whose buttons open sign-in or team creation. Logout
 * ends here through start, which clears the task so no signed-in screen stays behind it.
 */
public class AuthenticationActivity extends BaseActivity {

    public Toolbar toolbar;

    public static void start(Context context) {
        Intent intent = new Intent(context, AuthenticationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate.setContentView(R.layout.container_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        delegate.setSupportActionBar(toolbar);
        ThemeUtils.applyToolbarTheme(this, toolbar, userSession);

        // After recreation the retained fragment is restored by the fragment manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new LandingFragment(), LandingFragment.TAG).commit();
        }
    }
}
