/*
 * Tracks per-target typing and online flags in a process-wide map and broadcasts each change.
 * updateTyping and updateOnline create a TypingState for a new target ID on demand, and the
 * queries treat an unknown target as neither typing nor online. Setting typing to true starts a
 * six-second timer that sets it back to false unless another true arrives first. Every typing or
 * online change sends a broadcast carrying the target ID.
 */
package com.synomex.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alphabiov3.R;
import com.synomex.App;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TypingStatus {

    /**
     * Keyed by target ID, with one TypingState per target.
     */
    HashMap<String, TypingState> states = new HashMap<>();
    static TypingStatus instance;

    public static synchronized TypingStatus getInstance() {
        if (instance == null) {
            instance = new TypingStatus();
        }
        return instance;
    }

    /**
     * The user is stored before setTyping, so the state already holds the new user when setTyping
     * broadcasts.
     */
    public static void updateTyping(String targetId, String typingUser, boolean isTyping) {
        TypingState state = getInstance().states.get(targetId);
        if (state == null) {
            state = new TypingState();
            state.setTargetId(targetId);
            getInstance().states.put(targetId, state);
        }
        state.setTypingUser(typingUser);
        state.setTyping(isTyping);
    }

    public static void updateOnline(String targetId, boolean isOnline) {
        TypingState state = getInstance().states.get(targetId);
        if (state == null) {
            state = new TypingState();
            state.setTargetId(targetId);
            getInstance().states.put(targetId, state);
        }
        state.setOnline(isOnline);
    }

    /**
     * containsKey is checked first, so an unknown target returns false instead of throwing on a
     * null state.
     */
    public static boolean isOnline(String targetId) {
        return getInstance().states.containsKey(targetId)
                && getInstance().states.get(targetId).isOnline;
    }

    public static boolean isTyping(String targetId) {
        return getInstance().states.containsKey(targetId)
                && getInstance().states.get(targetId).isTyping;
    }

    /**
     * Prefixes the typing string with the contact's name when a typing user is set and Contact2
     * finds them; otherwise it returns the bare string. The isTyping flag is not consulted here.
     */
    public static String getTypingLabel(String targetId) {
        Context context = App.getInstance().getApplicationContext();
        if (getInstance().states.containsKey(targetId)) {
            TypingState state = getInstance().states.get(targetId);
            if (!TextUtils.isEmpty(state.getTypingUser())) {
                Contact2 contact = Contact2.findByUserId(state.getTypingUser());
                if (contact != null) {
                    return String.format("%s is " + context.getString(R.string.typing), contact.getName());
                }
            }
        }
        return context.getString(R.string.typing);
    }

    public static class TypingState {

        private String targetId;
        private String typingUser;

        private boolean isTyping;

        private boolean isOnline;

        /**
         * Recreated each time typing starts; scheduled tasks compare against it to know whether
         * they are still current.
         */
        private Timer timer;

        private Intent buildIntent(String action) {
            return new Intent(action).putExtra("targetId", targetId);
        }

        /**
         * Cancelling first restarts the countdown: typing at 0 s and again at 4 s clears at 10 s,
         * not at 6 s.
         */
        private void startTypingTimer() {
            cancelTimer();
            if (timer == null) {
                timer = new Timer();
            }
            scheduleAutoClear();
        }

        private void scheduleAutoClear() {
            final Timer owner = timer;
            // A task that started before its timer was replaced sees timer != owner and leaves the
            // newer state alone. It locks the same monitor that setTyping holds.
            owner.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (TypingState.this) {
                        if (timer == owner) {
                            setTyping(false);
                        }
                    }
                    this.cancel();
                }
            }, 1000l * 6);
        }

        private void cancelTimer() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        public String getTypingUser() {
            return typingUser;
        }

        public void setTargetId(String targetId) {
            this.targetId = targetId;
        }

        public synchronized void setTyping(boolean typing) {
            if (typing) {
                startTypingTimer();
            } else {
                cancelTimer();
            }
            // The flag is updated before the broadcast, so receivers that query isTyping see the
            // new value.
            this.isTyping = typing;
            App.getInstance().getApplicationContext().sendBroadcast(buildIntent("${applicationId}.ACTION_SHOW_TYPING_STATUS"));
        }

        public void setTypingUser(String typingUser) {
            this.typingUser = typingUser;
        }

        public void setOnline(boolean online) {
            // Unlike setTyping, this is not synchronized and has no timer, so the online flag
            // stays as set until it is changed again.
            this.isOnline = online;
            App.getInstance().getApplicationContext().sendBroadcast(buildIntent("${applicationId}.ACTION_SHOW_ONLINE_STATUS"));
        }

        public boolean isTyping() {
            return isTyping;
        }

        public boolean isOnline() {
            return isOnline;
        }
    }
}
