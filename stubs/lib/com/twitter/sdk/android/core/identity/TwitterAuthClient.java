package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for Twitter Kit's TwitterAuthClient. Twitter's sign-in is a host not rebuilt here:
 * authorize signs the device's user in locally, makes that the active session and reports success,
 * so the app's code goes on to its result.
 */
public class TwitterAuthClient {

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (activity == null || activity.isFinishing()) {
            callback.failure(new com.twitter.sdk.android.core.TwitterException("Authorization failed, activity is finishing."));
            return;
        }
        TwitterSession session = new TwitterSession(System.currentTimeMillis(), "user");
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // authorize answers at once, so no screen result is pending.
    }
}
