package com.google.android.gms.auth.api.signin.internal;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play services auth 17.0.0's GoogleSignInApi (Auth.GoogleSignInApi; the library
 * shrinks its name to zzf), whose calls go to Google's sign-in service through the Play services
 * app, a host not rebuilt here. The sign-in intent opens the sign-in screen stand-in
 * (SignInHubActivity); its result is read as the library reads it. Nothing is kept signed in on
 * the service's side, so sign-out and revoke succeed at once and a silent sign-in asks for the screen.
 */
public final class zzf implements GoogleSignInApi {

    @Override
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setClass(client.getContext(), SignInHubActivity.class);
    }

    @Override
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return PendingResults.immediatePendingResult(new GoogleSignInResult(null, new Status(GoogleSignInStatusCodes.SIGN_IN_REQUIRED)));
    }

    @Override
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, client);
    }

    @Override
    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, client);
    }

    @Override
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return zzh.getSignInResultFromIntent(data);
    }
}
