/*
 * Conversation record that persists itself through CommentStore and sorts by last activity.
 * sessionId starts at -1. The first persist inserts the row and stores the returned ID, and later
 * calls update it. Calling setSessionId with a stored ID therefore makes the next persist an
 * update.
 */
package com.synomex.model;

import android.content.Context;

import com.synomex.integration.CommentStore;
import com.synomex.utils.LogUtils;

public class Conversation implements Comparable {

    /**
     * -1 means the conversation has not been persisted yet.
     */
    private long sessionId = -1l;
    private String name;
    private String lastMessage;
    private String avatarUrl;
    private String draft;
    private long lastActivity;
    private Contact2 participant;

    public Conversation() {

    }

    public long getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public void persist(Context context) {
        try {
            CommentStore store = new CommentStore(context, this);
            if (store == null) return;
            // Exceptions from the store are logged and swallowed, so callers get no signal that
            // the write failed.
            if (sessionId == -1l) {
                sessionId = store.insert();
            } else {
                store.update();
            }
        } catch (Exception e) {
            LogUtils.logThrowable(CommentStore.class.getSimpleName(), e);
        }
    }

    public void setParticipant(Contact2 participant) {
        this.participant = participant;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * Orders by lastActivity ascending, so a sorted list puts the oldest first; for example, 100
     * against 200 returns -1. A null argument returns -1, and an object that is not a Conversation
     * throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {

        if(this != null){
            if(o == null) return -1;
            if(this.lastActivity > ((Conversation)o).lastActivity)
                return 1;
            else if (this.lastActivity < ((Conversation)o).lastActivity)
                return -1;
            else
                return 0;
        }
        else{
            return -1;
        }
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public long getSessionId() {
        return sessionId;
    }

    public String getDraft() {
        return draft;
    }

    public Contact2 getParticipant() {
        return participant;
    }
}
