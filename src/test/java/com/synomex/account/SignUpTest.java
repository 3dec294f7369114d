package com.synomex.account;

import android.content.Intent;
import android.widget.EditText;

import com.alphabiov3.R;
import com.synomex.AuthenticationActivity;
import com.synomex.MainActivity;
import com.synomex.SignupAppCompActivity;
import com.synomex.fragments.CreateProfileFragment;
import com.synomex.fragments.CreateTeamFragment;
import com.synomex.fragments.ProfileSummaryFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up from the logged-out home: a new team and its first user, who can then sign in. */
public class SignUpTest extends AppTest {

    @Test
    public void createsATeamItsFirstUserThenSignsIn() throws Exception {
        AuthenticationActivity home = Robolectric.setupActivity(AuthenticationActivity.class);
        home.findViewById(R.id.buttonSignUp).performClick();
        Intent createTeam = shadowOf(home).getNextStartedActivity();
        final SignupAppCompActivity screen = Robolectric.buildActivity(SignupAppCompActivity.class, createTeam).setup().get();

        type(screen, R.id.etEmail, "dave@newteam.example");
        screen.nextButton.performClick();
        waitUntil("the team step", () -> SignInScreen.step(screen) instanceof CreateTeamFragment);
        type(screen, R.id.textCreateTeam, "Dave Works");
        screen.nextButton.performClick();
        waitUntil("the profile step", () -> SignInScreen.step(screen) instanceof CreateProfileFragment);
        type(screen, R.id.etName, "Dave Doer");
        type(screen, R.id.etPassword, "dave-pass");
        type(screen, R.id.etCnfPassword, "dave-pass");
        screen.nextButton.performClick();
        waitUntil("the summary step", () -> SignInScreen.step(screen) instanceof ProfileSummaryFragment);
        assertEquals("Dave Works", text(screen, R.id.etTeamName));
        assertEquals("https://daveworks.teamspace.example", text(screen, R.id.etTeamUrl));
        assertEquals("Dave Doer", text(screen, R.id.etDisplayName));
        assertEquals("dave@newteam.example", text(screen, R.id.etProfileName));
        screen.nextButton.performClick();
        waitUntil("the home screen", () -> screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The team's creator, as the app stored them: name, address, and the admin role.
        AuthenticatedUser creator = AuthenticatedUser.getInstance();
        assertEquals("Dave Doer", creator.getName());
        assertEquals("dave@newteam.example", creator.getEmail());
        assertEquals(1, creator.getRoleId());

        Intent next = SignInScreen.as("dave@newteam.example", "dave-pass", "daveworks");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    private static String text(SignupAppCompActivity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private static void type(SignupAppCompActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
