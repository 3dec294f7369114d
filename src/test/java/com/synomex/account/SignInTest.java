package com.synomex.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.ChangePasswordActivity;
import com.synomex.MainActivity;
import com.synomex.SignupAppCompActivity;
import com.synomex.adapter.MemberAdapter;
import com.synomex.chat.ChatTest;
import com.synomex.fragments.LoginFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.testing.AppTest;
import com.synomex.testing.Peer;
import com.synomex.testing.SignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in with email and password through the sign-in screens, and the password jobs on its path. */
public class SignInTest extends AppTest {

    /** alice, in two teams, picks one; its password step shows "Log in" (the team list had hidden it). */
    @Test
    public void signsIntoTheChosenTeam() throws Exception {
        Intent next = SignInScreen.as("alice@company.example", "alice-pass", "secondteam");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5f1e0c0a2b3c4d5e6f708205", AuthenticatedUser.getInstance().getUserId());
    }

    @Test
    public void emptyEmailIsRefused() throws Exception {
        SignupAppCompActivity screen = SignInScreen.open();
        ((EditText) screen.findViewById(R.id.etEmail)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(screen.getString(R.string.error_msg_email_is_required), errorText(screen));
        assertTrue(SignInScreen.step(screen) instanceof LoginFragment);
    }

    @Test
    public void wrongPasswordShowsInvalidLogin() throws Exception {
        final SignupAppCompActivity screen = SignInScreen.open();
        SignInScreen.email(screen, "bob@company.example", "cherryconsulting");
        SignInScreen.password(screen, "not-bobs");
        final String message = screen.getString(R.string.invalid_login);
        final TextView error = screen.findViewById(R.id.tvErrorText);
        waitUntil("the error shown", () -> message.equals(errorText(screen)) && error.isShown() && error.getWidth() > 0);
        assertTrue(!screen.isFinishing());
    }

    /** A default password opens the change screen; the new password then signs in. */
    @Test
    public void defaultPasswordMustBeChanged() throws Exception {
        final SignupAppCompActivity screen = SignInScreen.open();
        SignInScreen.email(screen, "carol@company.example", "cherryconsulting");
        SignInScreen.password(screen, "carol-temp");
        waitUntil("the change screen", () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent change = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());

        final ChangePasswordActivity changeScreen = Robolectric.buildActivity(ChangePasswordActivity.class, change).setup().get();
        ((EditText) changeScreen.findViewById(R.id.new_password)).setText("carol-own-pass");
        ((EditText) changeScreen.findViewById(R.id.confirm_password)).setText("carol-own-pass");
        changeScreen.findViewById(R.id.btn_change_password).performClick();
        waitUntil("the change", () -> changeScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(changeScreen).getResultCode());

        Intent next = SignInScreen.as("carol@company.example", "carol-own-pass", "cherryconsulting");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** "Forgot password" mails a new one, which is the one that signs in next. */
    @Test
    public void resetPasswordWorksOnTheNextSignIn() throws Exception {
        final SignupAppCompActivity screen = SignInScreen.open();
        SignInScreen.email(screen, "bob@company.example", "cherryconsulting");
        screen.findViewById(R.id.tvForgotPwd).performClick();
        waitUntil("the reset step", () -> SignInScreen.step(screen) instanceof LoginFragment
                && ((LoginFragment) SignInScreen.step(screen)).getLoginMode() == LoginFragment.LoginMode.RESET_PASSWORD
                && SignInScreen.step(screen).isResumed());
        assertEquals("bob@company.example", ((EditText) screen.findViewById(R.id.etEmail)).getText().toString());
        screen.nextButton.performClick();
        waitUntil("the reset", () -> screen.isFinishing());
        assertEquals(screen.getString(R.string.success_msg_for_reset_password), ShadowToast.getTextOfLatestToast());

        List<JSONObject> mails = backend.store().received();
        String mailed = mails.get(mails.size() - 1).getString("password");
        SignupAppCompActivity again = SignInScreen.open();
        SignInScreen.email(again, "bob@company.example", "cherryconsulting");
        SignInScreen.password(again, mailed);
        final SignupAppCompActivity signIn = again;
        waitUntil("the change screen", () -> shadowOf(signIn).peekNextStartedActivityForResult() != null);
    }

    /** The first sync after the sign-in screens brings the team: its people, a member's chat and the user's group. */
    @Test
    public void firstSyncBringsTheTeamsPeopleChatsAndGroup() throws Exception {
        new Peer(backend, SignIn.BOB, "bob-pass", SignIn.TEAM).call("sendNewChatMessageV2", ChatTest.text("5f1e0c0a2b3c4d5e6f708201", "Hi Alice"));
        Intent next = SignInScreen.as(SignIn.ALICE, "alice-pass", SignIn.TEAM);
        waitUntil("the first sync", () -> AuthenticatedUser.getInstance().getSyncContactsDate() > 0);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = home.findViewById(R.id.viewpager);
        View recent = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
        final RecyclerView people = ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView().findViewById(R.id.lst_view);
        waitUntil("the team's people", () -> people.getAdapter().getItemCount() == 2);
        assertEquals("Bob Builder", ((Contact2) ((MemberAdapter) people.getAdapter()).getItem(0)).name);
        final RecyclerView chats = recent.findViewById(R.id.recentChatList);
        waitUntil("Bob's chat", () -> chats.getChildCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < chats.getChildCount(); i++) {
            rows.add(text(chats.getChildAt(i), R.id.profile_name_textview) + ": " + text(chats.getChildAt(i), R.id.last_chat_message_textview));
        }
        assertTrue(rows.toString(), rows.contains("Bob Builder: Hi Alice"));
        Group general = Group.findByGroupId("5f1e0c0a2b3c4d5e6f708301");
        assertEquals("General", general.groupName);
        assertEquals(3, general.members.size());
    }

    private static String errorText(SignupAppCompActivity screen) {
        return text(screen.getWindow().getDecorView(), R.id.tvErrorText);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
