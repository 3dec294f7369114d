package com.synomex.scroll;

/**
 * Marks a listener for the media of chat messages, as MessageAdapter2 keeps one.
 */
public interface MessageListener {
}
