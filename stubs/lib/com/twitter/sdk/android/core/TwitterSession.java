package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's TwitterSession (Twitter is a host not rebuilt here): the signed-in
 * user's handle, made by the stand-in TwitterAuthClient.
 */
public class TwitterSession {

    private final long userId;
    private final String userName;

    public TwitterSession(long userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
