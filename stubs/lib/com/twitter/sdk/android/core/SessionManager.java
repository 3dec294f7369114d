package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's SessionManager: holds the active session for the process.
 */
public class SessionManager<T> {

    private T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }
}
