/*
 * Tracks when the last named server event arrived and, on each Socket.IO ping forwarded by
 * SocketManager, asks the server to end the connection once the app is idle and in the background.
 * SocketManager's server event handler refreshes the timestamp, and its ping handler calls
 * disconnectIfNeeded().
 */
package com.synomex.socket;

import android.content.Context;

import com.synomex.App;
import com.synomex.utils.AppUtils;
import com.synomex.utils.KinsisLogger;
import com.synomex.utils.LogUtils;

public class SocketWatcher {
    /**
     * Created on first use with the current time as last activity, so the idle time starts at
     * zero.
     */
    static SocketWatcher instance = null;
    private long lastActiveTime = 0;

    public static SocketWatcher getInstance() {
        if (instance == null) {
            instance = new SocketWatcher();
            instance.lastActiveTime = System.currentTimeMillis();
        }
        return instance;
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
        LogUtils.info("Last Active Time Updated to : " + AppUtils.formatDate(lastActiveTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
    }

    public long getIdleTime() {
        return System.currentTimeMillis() - lastActiveTime;
    }

    /**
     * All three conditions must hold: 90000 ms idle, app in the background and connected gives
     * true, while the same idle time in the foreground gives false.
     */
    public boolean shouldDisconnect() {
        Context context = App.getInstance().getApplicationContext();
        // Idle for more than one minute
        return getIdleTime() > 60000L && !AppUtils.isAppInForeground(context) && SocketManager.getInstance().isConnected();
    }

    public void disconnectIfNeeded() {
        KinsisLogger.logEmit("SocketWatcher :: disconnectSocketIfNeeded : Heartbeat check socket state :: isConnected = " + SocketManager.getInstance().isConnected());
        LogUtils.info("Heartbeat check socket state :: isConnected =" + SocketManager.getInstance().isConnected());
        if (shouldDisconnect()) {
            LogUtils.info("Heartbeat Disconnecting Socket");
            KinsisLogger.logEmit("SocketWatcher :: disconnectSocketIfNeeded : Heartbeat Disconnecting Socket");
            // Only the server-side request is made; the local socket and flags are left to
            // SocketManager's disconnect handler.
            SocketManager.getInstance().requestDisconnect();
        }
    }
}
