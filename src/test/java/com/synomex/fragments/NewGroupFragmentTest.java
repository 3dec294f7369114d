package com.synomex.fragments;

import android.app.Activity;
import android.content.Intent;

import com.alphabiov3.R;
import com.synomex.CommonActivity;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class NewGroupFragmentTest extends AppTest {

    @Test
    public void aCustomerSeesNoNewGroup() throws Exception {
        SignIn.as(SignIn.GUEST);
        assertFalse(shadowOf(myGroups()).getOptionsMenu().findItem(R.id.menu_create).isVisible());
    }

    /** "My groups", as the drawer opens it. */
    static CommonActivity myGroups() {
        Activity drawer = Robolectric.setupActivity(Activity.class);
        CommonActivity.launch(drawer, 4);
        Intent intent = shadowOf(drawer).getNextStartedActivity();
        return Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
    }
}
