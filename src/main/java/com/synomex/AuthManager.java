package com.synomex;

import android.text.TextUtils;

import com.synomex.prefs.PreferenceStore;
import com.synomex.socket.SocketManager;

/**
 * Where the signed-in session stands: the user is logged in once a user token is stored, and
 * authenticated once the socket is connected with that token.
 */
public class AuthManager {

    private static AuthManager instance;

    public static synchronized AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(new PreferenceStore(App.getInstance().getApplicationContext()).getUserToken());
    }

    public boolean isAuthenticated() {
        return isLoggedIn() && SocketManager.getInstance().isConnected();
    }
}
