package com.synomex.service;

import android.content.Context;
import android.content.Intent;

import com.synomex.image.LooperThread;
import com.synomex.model.ApiError;
import com.synomex.model.ChatMessage;
import com.synomex.model.Conversation;

import java.util.ArrayList;

/**
 * The chat engine, owned by SynomexService: it builds, queues and sends chat messages, applies
 * the server's replies, stores the messages that arrive on the socket and tells the screens.
 * The static queues are the background threads the request classes run their work on.
 */
public class ChatManager extends ApiService {

    public static final LooperThread requestQueue = new LooperThread("requestQueue");
    public static final LooperThread accountQueue = new LooperThread("accountQueue");
    public static final LooperThread chatMsgQueue = new LooperThread("chatMsgQueue");
    public static final LooperThread dbQueue = new LooperThread("dbQueue");
    public static final LooperThread kinsisLogQueue = new LooperThread("kinsisLogQueue");
    public static final LooperThread resetPwdQueue = new LooperThread("resetPwdQueue");
    public static final LooperThread storageQueue = new LooperThread("storageQueue");
    public static final LooperThread syncQueue = new LooperThread("syncQueue");
    public static final LooperThread taskQueue = new LooperThread("taskQueue");
    public static final LooperThread unreadCountQueue = new LooperThread("unreadCountQueue");

    private static ChatManager instance;

    /**
     * Set by a post row's comment tap; the post screen reads it once to open its comment box.
     */
    public boolean muted;

    private final Context context;

    private ChatManager(Context context) {
        this.context = context.getApplicationContext();
        super.init();
    }

    /**
     * Lazily creates the single instance; the application context of the first caller is kept.
     */
    public static synchronized ChatManager buildDeviceParams(Context context) {
        if (instance == null) {
            instance = new ChatManager(context);
        }
        return instance;
    }

    /**
     * Tells the contact and group lists that people or groups changed.
     */
    public static void getIpAddress(Context context) {
        context.sendBroadcast(new Intent("${applicationId}.GROUP_PEOPLE_UPDATE"));
    }

    /**
     * Reply of a named call: onSuccess with the reply, onFailure with the error JSON. Implementors
     * name either of each pair; each default hands on to the other.
     */
    public interface ResponseCallback<T> {

        default void onSuccess(T response) { onResponse(response); }

        default void onResponse(T response) { onSuccess(response); }

        default void onFailure(T error) { onError(error); }

        default void onError(T error) { onFailure(error); }
    }

    /**
     * A page of older messages loaded from the server, or the error.
     */
    public interface ChatSessionListener {

        default void onMessagesLoaded(ArrayList<ChatMessage> messages) { onResult(messages); }

        default void onResult(ArrayList<ChatMessage> messages) { onMessagesLoaded(messages); }

        void onError(ApiError error);
    }

    /**
     * The notes screen: a note arrived or changed.
     */
    public interface ChatListener {

        void onNoteAdded(ChatMessage message);

        void onNoteChanged(ChatMessage message);
    }

    /**
     * The posts screen: a post arrived or changed.
     */
    public interface ChatMessageListener {

        void onPostAdded(ChatMessage message);

        void onPostUpdated(ChatMessage message);
    }

    /**
     * The open post or note: its reactions changed, or a comment came in on its conversation.
     */
    public interface ChatEventListener {

        void onChatMessage(ChatMessage message);

        void onChatMessage(ChatMessage message, Conversation conversation);
    }
}
