/*
 * Keeps one process-wide map from message id to an int status, created on the first getInstance
 * call; setStatus records status 2 for the given id, replacing any earlier value.
 */
package com.synomex.model;

import java.util.HashMap;

public class MessageStatusCache {
    static MessageStatusCache instance;

    HashMap<String, Integer> statusMap = new HashMap<>();

    public static synchronized MessageStatusCache getInstance() {
        if (instance == null) {
            instance = new MessageStatusCache();
        }
        return instance;
    }

    public static void setStatus(String messageId) {
        getInstance().statusMap.put(messageId, 2);
    }

}
