/*
 * Drains locally pending chat messages one at a time, then asks the server for everything since
 * the last sync. A request enters through setPriority or requestSync and passes resetSync, runSync
 * and syncAll, which loads the messages to sync. syncMessageQueue sends one message; that send's
 * success or error callback removes it and recurses until the iterator is exhausted, and then the
 * queue is cleared and startSync runs. startSync posts a ChatSyncRequest onto ChatManager's sync
 * queue, and its reply calls notifyStop.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.App;
import com.synomex.model.ApiError;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ChatMessage;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class MessageSyncClientEvent extends BaseRequest {
    /**
     * Lazily created single instance. getInstance is synchronized, so concurrent first calls share
     * one object.
     */
    static MessageSyncClientEvent instance;
    static String buffer = "";

    public static synchronized MessageSyncClientEvent getInstance() {
        if (MessageSyncClientEvent.instance == null) {
            MessageSyncClientEvent.instance = new MessageSyncClientEvent();
        }
        return MessageSyncClientEvent.instance;
    }

    private synchronized void startSync(final int interval) {
        final Context context = App.getInstance().getApplicationContext();
        final AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();
        final long lastSyncDate = authenticatedUser.getLastSyncMessageDate();
        String sinceDate;
        // A positive stored sync date is the lower bound for the server request. Zero or a
        // negative value means no sync has been recorded, so the authentication date is used
        // instead; for example, 0 picks the authentication date. Both are formatted with
        // milliseconds and a literal Z suffix.
        if (lastSyncDate > 0L) {
            sinceDate = AppUtils.formatDate(authenticatedUser.getLastSyncMessageDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        }
        else {
            sinceDate = AppUtils.formatDate(authenticatedUser.getAuthenticationDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        }
        // The sync request is built and fired on ChatManager.syncQueue rather than on the caller's
        // thread. notifyStop runs whenever the listener is called, whether or not an error was
        // reported.
        ChatManager.syncQueue.post(new Runnable() {
            @Override
            public void run() {
                final ChatSyncRequest chatSyncRequest = new ChatSyncRequest(context, sinceDate, false);
                chatSyncRequest.setListener(new ResponseListener() {
                    @Override
                    public void onResponse(final ApiError apiError, final Object o, final ClientEvent clientEvent) {
                        notifyStop();
                    }
                });
                chatSyncRequest.fire();
            }
        });
    }

    /**
     * Messages go out strictly one after another, because the next send starts only from the
     * callback of the previous one. A null iterator does nothing, and an exhausted one clears
     * ChatManager's queue and starts the server sync.
     */
    private void syncMessageQueue(final Iterator<ChatMessage> iterator) {
        if (iterator == null) {
            return;
        }
        try {
            if (iterator.hasNext()) {
                // Locking on the iterator serialises the next() call with any other code that
                // locks on the same iterator.
                synchronized (iterator) {
                    final ChatMessage chatMessage = iterator.next();
                    final Context context = App.getInstance().getApplicationContext();
                    final ChatManager.ResponseCallback<JSONObject> responseCallback = new ChatManager.ResponseCallback<JSONObject>() {
                        @Override
                        public void onFailure(final JSONObject jsonObject) {
                            this.handleError(jsonObject);
                        }

                        @Override
                        public void onSuccess(final JSONObject jsonObject) {
                            this.handleSuccess(jsonObject);
                        }

                        /**
                         * Applies the server's copy of the message, then continues with the next queued message.
                         */
                        public void handleSuccess(JSONObject response) {
                            try {
                                ChatManager.getInstance(context).applyServerResponse(chatMessage, response);
                            }
                            catch (JSONException ex) {
                                ex.printStackTrace();
                                LogUtils.logThrowable("MessageSynchronize.onSuccess", ex);
                            }
                            catch (Exception ex2) {
                                ex2.printStackTrace();
                                LogUtils.logThrowable("MessageSynchronize.onSuccess", ex2);
                            }
                            finally {
                                // Removal and the recursive call sit in finally, so a failed store
                                // still drops this message and moves on. remove() applies to the
                                // element returned by next() above.
                                iterator.remove();
                                syncMessageQueue(iterator);
                            }
                        }

                        /**
                         * On a duplicate error (code 11000) the server's existing copy is applied,
                         * then the next queued message is sent.
                         */
                        public void handleError(final JSONObject jsonObject) {
                            try {
                                final JSONObject errorJson = (JSONObject) AppUtils.getJsonValue(jsonObject, "errorMessage");
                                // Only the op object from a duplicate error is applied. Any other
                                // error code is just logged, and the message is still removed in
                                // finally.
                                if (errorJson != null && AppUtils.getJsonInt(errorJson, "code") == 11000) {
                                    final JSONObject opJson = (JSONObject) AppUtils.getJsonValue(errorJson, "op");
                                    if (opJson != null) {
                                        ChatManager.getInstance(context).applyServerResponse(chatMessage, opJson);
                                    }
                                }
                                KinsisLogger.logCustom(KinsisLogger.logByType(4, chatMessage, jsonObject.toString()));
                            }
                            catch (JSONException ex) {
                                ex.printStackTrace();
                                LogUtils.logThrowable("MessageSynchronize.onError", ex);
                            }
                            catch (Exception ex2) {
                                LogUtils.logThrowable("MessageSynchronize.onError", ex2);
                            }
                            finally {
                                iterator.remove();
                                MessageSyncClientEvent.this.syncMessageQueue(iterator);
                            }
                        }
                    };
                    ChatManager.getInstance(context).sendMessage(chatMessage, responseCallback);
                    // Returning here leaves the clear-and-sync tail to the recursion started from
                    // the last message's callback.
                    return;
                }
            }
            // Reached only when the iterator has no more elements.
            ChatManager.getInstance(App.getInstance().getApplicationContext()).clearQueue();
            this.startSync(70);
        }
        catch (Exception e) {
            e.printStackTrace();
            LogUtils.logThrowable("MessageSynchronize", e);
        }
    }

    private void resetSync(final Priority priority) {
        // Listeners see start, then finish from runSync, then start again from syncAll, all before
        // the queue drain begins.
        super.notifyStart();
        this.runSync();
    }

    private void runSync() {
        this.notifyFinish();
        this.syncAll();
    }

    private synchronized void syncAll() {
        this.notifyStart();
        // A null or empty list skips sending and goes straight to the server sync.
        final List list = ChatMessage.getMessagesToSync(App.getInstance().getApplicationContext());
        if (list != null && !list.isEmpty()) {
            this.syncMessageQueue(list.iterator());
        }
        else {
            this.startSync(70);
        }
    }

    @Override
    public void setPriority(final Priority priority) {
        // isSyncEnabled returns true and isBusy returns false here, and the switch has only a
        // default branch, so each call reaches resetSync.
        if (this.isSyncEnabled()) {
            this.requestSync(priority);
        }
    }

    public void requestSync(final Priority priority) {
        if (!this.isBusy()) {
            switch (priority) {
                default: {
                    this.resetSync(priority);
                }
            }
        }
    }

    public boolean isSyncEnabled() {
        return true;
    }

    public boolean isBusy() {
        return false;
    }
}
