package com.synomex.account;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alphabiov3.R;
import com.synomex.ActiveSessionsActivity;
import com.synomex.AuthenticationActivity;
import com.synomex.ChangePasswordActivity;
import com.synomex.MainActivity;
import com.synomex.SettingCompatActivity;
import com.synomex.SignupAppCompActivity;
import com.synomex.model.AuthenticatedUser;
import com.synomex.socket.SocketManager;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;
import com.synomex.utils.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signed-in account: invite people, log out, end another device's session. */
public class AccountTest extends AppTest {

    /** The phone's address book: one contact with one e-mail address. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean emails = uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString());
            cursor.addRow(emails ? new Object[] {"erin@elsewhere.example", 1, "7"} : new Object[] {"7", "Erin Example", null});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void invitesAPhoneContact() throws Exception {
        SignIn.as(SignIn.ALICE);
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignupAppCompActivity.class);
        intent.putExtra("mode", 103);
        final SignupAppCompActivity screen = Robolectric.buildActivity(SignupAppCompActivity.class, intent).setup().get();
        assertTrue("the toolbar's height", screen.findViewById(R.id.toolbar).getHeight() > AppUtils.getStatusBarHeight(screen));
        screen.findViewById(R.id.chk_select_all).performClick();
        screen.findViewById(R.id.btn_invite).performClick();
        waitUntil("the invitation", () -> screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        List<JSONObject> mails = backend.store().received();
        JSONObject mail = mails.get(mails.size() - 1);
        assertEquals("invitation", mail.getString("mail"));
        assertEquals("erin@elsewhere.example", mail.getJSONObject("to").getString("email"));
    }

    /** Settings' "Change password": a short one is refused as sign-up refuses it; the new one signs in next. */
    @Test
    public void changedPasswordIsTheOneThatWorksNext() throws Exception {
        SignIn.as(SignIn.BOB);
        SettingCompatActivity settings = Robolectric.setupActivity(SettingCompatActivity.class);
        settings.findViewById(R.id.setting_change_password).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        final ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        EditText password = (EditText) change.findViewById(R.id.new_password);
        EditText confirm = (EditText) change.findViewById(R.id.confirm_password);
        password.setText("short");
        confirm.setText("short");
        change.findViewById(R.id.btn_change_password).performClick();
        assertEquals("The password must be at least 8 characters long.", String.valueOf(password.getError()));

        password.setText("bobs-new-pass");
        confirm.setText("bobs-new-pass");
        change.findViewById(R.id.btn_change_password).performClick();
        waitUntil("the change", () -> change.isFinishing());
        Intent next = SignInScreen.as(SignIn.BOB, "bobs-new-pass", "cherryconsulting");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void logoutEndsTheSessionAndShowsTheLoggedOutHome() throws Exception {
        final String userId = SignIn.as(SignIn.BOB);
        SettingCompatActivity settings = Robolectric.setupActivity(SettingCompatActivity.class);
        settings.findViewById(R.id.setting_logout).performClick();
        confirm();
        waitUntil("the logged-out home", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && AuthenticationActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertNull(AuthenticatedUser.getInstance());
        assertEquals(0, backend.store().devicesOf(userId));
        // The logout also has the server close the socket; it is done before the test ends.
        waitUntil("the socket closed", () -> !SocketManager.getInstance().isConnected());
    }

    @Test
    public void terminatesAnotherDevicesSession() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "bobs-phone");
        String userId = SignIn.as(SignIn.BOB);
        post("loginV2", new JSONObject().put("email", SignIn.BOB).put("password", "bob-pass")
                .put("domain", "cherryconsulting"));
        assertEquals(2, backend.store().devicesOf(userId));
        final ActiveSessionsActivity sessions = Robolectric.setupActivity(ActiveSessionsActivity.class);
        final LinearLayout list = (LinearLayout) sessions.findViewById(R.id.allSessionLayout);
        waitUntil("the session list", () -> list.getChildCount() >= 2);
        for (int i = 0; i < list.getChildCount(); i++) {
            View terminate = list.getChildAt(i).findViewById(R.id.tvTerminateSession);
            if (terminate != null && terminate.getVisibility() == View.VISIBLE) {
                terminate.performClick();
                confirm();
                break;
            }
        }
        waitUntil("the other session ended", () -> backend.store().devicesOf(userId) == 1);
    }

    /**
     * Signed out from another device: the next call answers 1101, the token refresh 1100, and the
     * app logs out by force.
     */
    @Test
    public void endedSessionForcesLogout() throws Exception {
        SignInScreen.as(SignIn.BOB, "bob-pass", "cherryconsulting");
        JSONObject other = post("loginV2", new JSONObject().put("email", SignIn.BOB).put("password", "bob-pass")
                .put("domain", "cherryconsulting"));
        post("terminateAllSessions", new JSONObject().put("token", other.getString("token")));
        Robolectric.setupActivity(ActiveSessionsActivity.class);
        waitUntil("the logged-out home", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && AuthenticationActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertNull(AuthenticatedUser.getInstance());
    }

    private static void confirm() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /** A call from another device, straight to the stand-in. */
    private JSONObject post(String name, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + "/" + name).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("deviceid", "other-phone");
        connection.setRequestProperty("devicename", "Other phone");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(readAll(connection), StandardCharsets.UTF_8));
    }

    private static byte[] readAll(HttpURLConnection connection) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        java.io.InputStream in = connection.getInputStream();
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
