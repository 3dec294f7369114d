package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for GoogleAuthUtil of Play services auth-base 17.0.0, whose tokens come from Google's
 * account service through the Play services app (a host not rebuilt here; the rest of the library
 * is the real one). getToken hands out an access token made on this machine for a Google account
 * of the device, and refuses an account the device does not hold.
 */
public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return "ya29." + UUID.randomUUID().toString().replace("-", "");
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
