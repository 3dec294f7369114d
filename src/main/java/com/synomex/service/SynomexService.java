package com.synomex.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.synomex.socket.SocketManager.EventListener;

import io.socket.client.Ack;

/**
 * Android service that owns the ChatManager and a background "MessageThread" handler, and forwards
 * every socket event to the ChatManager.
 */
public class SynomexService extends Service implements EventListener {

    public static final String TAG = "SynomexService";
    public static SynomexService instance;
    public ServiceHandler handler;

    private LocalBinder binder = new LocalBinder();
    private ChatManager chatManager;

    public static synchronized SynomexService getInstance() {
        return instance;
    }

    /**
     * Posts a message carrying only the given code to the background thread. If it is called
     * before onCreate has built the handler, the message is dropped silently.
     */
    public void sendWhat(int what) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = what;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onEvent(String event, Ack ack, Object... args) {
        chatManager.handleEvent(event, ack, args);
    }

    public void initChatManager() {
        this.chatManager = ChatManager.getInstance(this);
        this.chatManager.registerTaskListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Published before the chat manager and handler exist, so getInstance can return a service
        // whose handler is still null. sendWhat allows for that.
        instance = this;

        initChatManager();
        // The bundled commands are read once; their sync date lets the server's command sync run.
        IntegrationLoader.getInstance(getApplicationContext()).reload();

        HandlerThread thread = new HandlerThread("MessageThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new ServiceHandler(thread.getLooper());
    }

    @Override
    public void onDestroy() {
        handler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    public class LocalBinder extends Binder {
    }

    public interface ServiceListener {
        void onServiceReady();

        void onNetworkChanged();
    }

    public class ServiceHandler extends Handler {
        public ServiceHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only code 1 drains the chat queue. This runs on the background thread, not the main
            // thread.
            if (msg.what != 1) {
                return;
            }
            chatManager.processQueue();
        }
    }

}
