package com.synomex.testing;

import android.os.Looper;

import com.synomex.App;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.request.ClientEvent;
import com.synomex.request.LoginClientEvent;
import com.synomex.scroll.ResponseListener;
import com.synomex.utils.AppUtils;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertNull;

/**
 * Signs a seeded user of the stand-in's team in through the app's own code: the team settings
 * (syncOS through AppUtils.fetchConfig), then LoginClientEvent, as the sign-in screen fires it.
 */
public final class SignIn {

    public static final String ALICE = "alice@company.example";
    public static final String BOB = "bob@company.example";
    public static final String CAROL = "carol@company.example";

    private SignIn() {
    }

    /** Signs in the seeded user with this email (alice, bob or carol) and returns their user id. */
    public static String as(String email) throws Exception {
        String password = email.equals(ALICE) ? "alice-pass" : email.equals(BOB) ? "bob-pass" : "carol-temp";
        final AtomicReference<Object> config = new AtomicReference<>();
        AppUtils.fetchConfig(new ResponseListener() {
            @Override
            public void onResponse(ApiError error, Object result, ClientEvent event) {
                config.set(error != null ? error : result);
            }
        });
        AppTest.waitUntil("team settings", () -> config.get() != null);
        assertNull("syncOS failed", config.get() instanceof ApiError ? config.get() : null);
        final AtomicReference<Object> reply = new AtomicReference<>();
        LoginClientEvent login = new LoginClientEvent(App.getInstance().getApplicationContext(), email, password);
        login.setDomain("cherryconsulting");
        login.setListener(new ResponseListener() {
            @Override
            public void onResponse(ApiError error, Object result, ClientEvent event) {
                reply.set(error != null ? error : result);
            }
        });
        login.setLooper(Looper.getMainLooper());
        login.fire();
        AppTest.waitUntil("sign-in", () -> reply.get() != null);
        assertNull("sign-in failed", reply.get() instanceof ApiError ? reply.get() : null);
        return AuthenticatedUser.getInstance().getUserId();
    }
}
