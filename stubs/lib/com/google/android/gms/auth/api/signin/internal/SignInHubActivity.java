package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the Google sign-in screen of Play services auth 17.0.0 (the screen that
 * Auth.GoogleSignInApi.getSignInIntent starts; Google's sign-in service behind it is a host not
 * rebuilt, the rest of the library is the real one). It signs in the device's Google account (the
 * first account of type com.google) and answers as the screen does, with the account and a
 * success status, which getSignInResultFromIntent reads; with no Google account on the device the
 * sign-in is cancelled.
 */
public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        try {
            if (accounts.length == 0) {
                throw new IllegalStateException("no Google account on this device");
            }
            String email = accounts[0].name;
            // The account in the library's own JSON form (GoogleSignInAccount.fromJson, shrunk to zaa).
            JSONObject account = new JSONObject().put("id", String.valueOf(email.hashCode() & 0x7fffffffL))
                    .put("tokenId", UUID.randomUUID().toString()).put("email", email)
                    .put("displayName", email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@')))
                    .put("expirationTime", System.currentTimeMillis() / 1000 + 3600).put("obfuscatedIdentifier", email)
                    .put("grantedScopes", new JSONArray().put("email").put("profile").put("openid"));
            setResult(RESULT_OK, new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(account.toString()))
                    .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        finish();
    }
}
