package com.synomex.profile;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.MainActivity;
import com.synomex.UserProfileActivity;
import com.synomex.account.SignInScreen;
import com.synomex.testing.AppTest;
import com.synomex.testing.Peer;
import com.synomex.testing.SignIn;
import com.synomex.widgets.CustomTextViewWithImage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * My profile: it shows the user's e-mail; name and status edited on it reach the stand-in and
 * another member.
 * (Robolectric's Activity.onBackPressed finishes the screen instead of popping the edit page, so
 * each edit opens the profile anew, as the user would see it after coming back.)
 */
public class UserProfileTest extends AppTest {

    private static UserProfileActivity open() {
        return Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)).setup().get();
    }

    private static void edit(int button, String value) throws Exception {
        UserProfileActivity activity = open();
        activity.findViewById(button).findViewById(R.id.edit_image_button).performClick();
        waitUntil("edit screen", () -> activity.findViewById(R.id.editText) != null);
        ((EditText) activity.findViewById(R.id.editText)).setText(value);
        activity.findViewById(R.id.button_ok).performClick();
    }

    private static String text(UserProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void nameAndStatusEditedReachTheTeam() throws Exception {
        Peer bob = new Peer(backend, SignIn.BOB, SignIn.password(SignIn.BOB), SignIn.TEAM);
        SignIn.as(SignIn.ALICE);
        JSONObject alice = backend.store().userByEmail(SignIn.ALICE);

        edit(R.id.edit_user_profile_view, "Alice Wonder");
        waitUntil("name stored", () -> "Alice Wonder".equals(alice.optString("name")));
        edit(R.id.edit_user_status_view, "In the lab");
        waitUntil("status stored", () -> "In the lab".equals(alice.optString("status")));
        assertEquals("Alice Wonder", alice.optString("name"));
        assertEquals("Alice Wonder", bob.event("contactUpdate").optString("name"));
        bob.close();

        UserProfileActivity activity = open();
        assertEquals("Alice Wonder", text(activity, R.id.name));
        assertEquals("In the lab", text(activity, R.id.status));
    }

    @Test
    public void theProfileOpenedFromTheDrawerShowsTheEmail() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                SignInScreen.as(SignIn.ALICE, "alice-pass", SignIn.TEAM)).setup().get();
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.profile_image).performClick();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(SignIn.ALICE, ((CustomTextViewWithImage) profile.findViewById(R.id.edit_user_email_view)).getText());
    }
}
