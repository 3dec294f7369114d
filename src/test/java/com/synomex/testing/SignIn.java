package com.synomex.testing;

import com.synomex.App;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.request.ClientEvent;
import com.synomex.request.LoginClientEvent;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.SettingsManager;
import com.synomex.socket.SocketManager;
import com.synomex.utils.AppUtils;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertNull;

/**
 * Signs a seeded user of the stand-in's team in through the app's own code, as the sign-in
 * screen's password step does: the team settings (syncOS through AppUtils.fetchConfig), then
 * LoginClientEvent; then the socket connects, as the app connects it on reaching the home screen.
 * Call from an AppTest (the stand-in is started first).
 */
public final class SignIn {

    public static final String TEAM = "cherryconsulting";
    public static final String ALICE = "alice@company.example";
    public static final String BOB = "bob@company.example";
    public static final String CAROL = "carol@company.example";
    /** The app's built-in guest account (role 100, a customer). */
    public static final String GUEST = "user@company.example";

    private SignIn() {
    }

    /** The seeded password of alice, bob, carol or the guest. */
    public static String password(String email) {
        return email.equals(ALICE) ? "alice-pass" : email.equals(BOB) ? "bob-pass"
                : email.equals(GUEST) ? "PASSWORD_PLACEHOLDER" : "carol-temp";
    }

    /** Signs in the seeded user with this email, waits for the socket, and returns the user id. */
    public static String as(String email) throws Exception {
        settings();
        Object reply = login(email, password(email));
        assertNull("sign-in failed", reply instanceof ApiError ? reply : null);
        // Connected as the app connects it, again after a drop (as each emit of the app does).
        AppTest.waitUntil("the socket", () -> {
            SocketManager.getInstance().retryConnect();
            return SocketManager.getInstance().isConnected();
        });
        return AuthenticatedUser.getInstance().getUserId();
    }

    /** Loads and stores the team settings (syncOS) as the password step does before signing in. */
    public static void settings() throws Exception {
        final AtomicReference<Object> config = new AtomicReference<>();
        AppUtils.fetchConfig(new ResponseListener() {
            @Override
            public void onResponse(ApiError error, Object result, ClientEvent event) {
                config.set(error != null ? error : result);
            }
        });
        AppTest.waitUntil("team settings", () -> config.get() != null);
        assertNull("syncOS failed", config.get() instanceof ApiError ? config.get() : null);
    }

    /** Fires LoginClientEvent as the password step does; returns its ApiError or its reply. */
    public static Object login(String email, String password) throws Exception {
        LoginClientEvent login = new LoginClientEvent(App.getInstance().getApplicationContext(), email, password);
        login.setDomain(TEAM);
        login.setAuthKey(SettingsManager.getSettings().getAuthKey());
        return AppTest.answer(login);
    }
}
