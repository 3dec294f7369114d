package com.synomex.account;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.alphabiov3.R;
import com.synomex.SignupAppCompActivity;
import com.synomex.fragments.DomainListFragment;
import com.synomex.fragments.LoginFragment;

import com.synomex.testing.AppTest;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Signs a seeded user in through the app's own sign-in screens: SignupAppCompActivity in mode 102
 * (as the landing page's "Log in" opens it), the email step, the team list when the user belongs
 * to several teams, and the password step. Returns the screen; the app has then started the next
 * Activity (MainActivity, or ChangePasswordActivity for a default password).
 */
public final class SignInScreen {

    private SignInScreen() {
    }

    /** Opens the sign-in screen as the landing page's "Log in" does. */
    static SignupAppCompActivity open() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SignupAppCompActivity.class);
        intent.putExtra("mode", 102);
        ActivityController<SignupAppCompActivity> controller = Robolectric.buildActivity(SignupAppCompActivity.class, intent);
        return controller.setup().get();
    }

    /** Types the email and goes on; with several teams, picks the one whose subdomain is team. */
    static void email(final SignupAppCompActivity screen, String email, String team) throws Exception {
        ((EditText) screen.findViewById(R.id.etEmail)).setText(email);
        screen.nextButton.performClick();
        AppTest.waitUntil("the team list or the password step", () -> step(screen) instanceof DomainListFragment
                || isPasswordStep(screen));
        if (step(screen) instanceof DomainListFragment) {
            final ListView list = (ListView) screen.findViewById(R.id.domainList);
            for (int i = 0; i < list.getCount(); i++) {
                if (team.equals(((JSONObject) list.getItemAtPosition(i)).optString("subdomain"))) {
                    list.performItemClick(list.getChildAt(i), i, i);
                }
            }
            AppTest.waitUntil("the password step", () -> isPasswordStep(screen));
        }
    }

    /** Types the password and signs in with the step's "Log in" button, as shown. */
    static void password(final SignupAppCompActivity screen, String password) throws Exception {
        ((EditText) screen.findViewById(R.id.etPassword)).setText(password);
        AppTest.waitUntil("the Log in button", () -> screen.nextButton.isShown() && screen.nextButton.getWidth() > 0
                && screen.getString(R.string.label_login).equals(screen.nextButton.getText().toString()));
        screen.nextButton.performClick();
    }

    /**
     * The whole sign-in of a seeded user into team (a subdomain), ending when the app has started
     * the home screen. Returns the Intent of that start.
     */
    public static Intent as(String email, String password, String team) throws Exception {
        final SignupAppCompActivity screen = open();
        email(screen, email, team);
        password(screen, password);
        AppTest.waitUntil("the home screen", () -> screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    static Fragment step(SignupAppCompActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static boolean isPasswordStep(SignupAppCompActivity screen) {
        Fragment step = step(screen);
        return step instanceof LoginFragment && step.isResumed()
                && ((LoginFragment) step).getLoginMode() == LoginFragment.LoginMode.PASSWORD;
    }
}
