/*
 * Sets up Google Sign-In and turns its result into a JSON object of account fields. connect must
 * run first: it builds the shared static client with options that ask for the email and an ID
 * token for the client ID that getClientId picks from the package name. launchSignIn and signOut
 * use that client and do nothing while it is null. The Intent that the sign-in screen returns is
 * what parseSignInResult reads.
 */
package com.synomex.auth;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.synomex.App;
import com.synomex.WebAppActivity;

import org.json.JSONObject;

public class GoogleSignInHelper {

    /**
     * Shared by every caller and replaced on each connect; it stays null until the first connect.
     */
    public static GoogleApiClient client;

    /**
     * Picks the OAuth client ID from the running app's package name. Any package not listed falls
     * back to the default ID, so a new package name gets the default unless a case is added here.
     */
    public static String getClientId() {

        String clientId = "GOOGLE_CLIENT_ID_DEFAULT.apps.googleusercontent.com";
        String packageName = App.getInstance().getApplicationContext().getPackageName();
        switch (packageName) {
            case "com.fivekmv3customer" : clientId = "GOOGLE_CLIENT_ID_2.apps.googleusercontent.com"; break;
            case "com.fiveKmBeepup" : clientId = "GOOGLE_CLIENT_ID_3.apps.googleusercontent.com"; break;
            case "com.entrecapv7" : clientId = "GOOGLE_CLIENT_ID_4.apps.googleusercontent.com"; break;
            case "com.rocketent" : clientId = "GOOGLE_CLIENT_ID_1.apps.googleusercontent.com"; break; 
        }
        return clientId;
    }

    public static JSONObject parseSignInResult(Intent data) {

        GoogleSignInResult result =
                Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        Log.d("GOOGLE_RESULT", result.getStatus()+"");
        JSONObject userInfo = new JSONObject();
        try {
            // On failure, or if building the JSON throws, the method returns null rather than an
            // empty object, so callers must null-check the result.
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();

                userInfo.put("email", acct.getEmail());
                userInfo.put("name", acct.getDisplayName());
                // The same ID token is stored under both googleIdToken and idToken. It is present
                // because connect asks for it with requestIdToken.
                userInfo.put("googleIdToken", acct.getIdToken());
                userInfo.put("idToken", acct.getIdToken());
                userInfo.put("userId", acct.getId());

                return userInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void launchSignIn(Activity activity) {
        // Without a prior connect there is no client, and the call returns without any feedback.
        if (client == null) return;
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(client);
        // The outcome arrives in the activity's onActivityResult under request code 9122, and the
        // Intent delivered there is the one parseSignInResult expects.
        activity.startActivityForResult(signInIntent, 9122);
    }

    public static void connect(WebAppActivity activity) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getClientId())
                .build();

        // Each call replaces the shared client, which connects at once (play-services 17 manages
        // only AndroidX activities itself). Connection failures are only printed and are not
        // reported to the caller.
        if (client != null) {
            client.disconnect();
        }
        client = new GoogleApiClient.Builder(activity)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        System.out.println("Connection status : " + connectionResult.getErrorCode() + " " + connectionResult.getErrorMessage());
                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        client.connect();
    }

    public static void signOut() {
        if (client == null) return;
        // The result callback is empty, so a failed sign-out is not reported. The shared client is
        // kept for later calls.
        Auth.GoogleSignInApi.signOut(client).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
            }
        });
    }

}
