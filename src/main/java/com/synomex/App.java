package com.synomex;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.util.LruCache;

import com.facebook.FacebookSdk;
import com.synomex.broadcastreceiver.ForceAppUpgradeReceiver;
import com.synomex.broadcastreceiver.NetworkChangeReceiver;
import com.synomex.broadcastreceiver.UserRoleChangeReceiver;
import com.synomex.messaging.PushRegistrar;
import com.synomex.request.BaseRequest;
import com.synomex.request.SyncTaskManager;
import com.synomex.service.SettingsManager;
import com.synomex.service.SynomexService;
import com.synomex.socket.SocketManager;
import com.synomex.utils.AppUtils;

import java.io.File;

/**
 * The Application: loads the stored settings before anything reads Constants, initializes the
 * Facebook SDK (its login, share and the YouTube credential read its context), starts
 * SynomexService and hands it socket events, registers the app-wide receivers and push, and keeps
 * a keyed memory cache of bitmaps (keys are message, row, group or user ids, or URLs).
 */
public class App extends Application {

    private static App instance;

    private LruCache<String, Bitmap> bitmapCache;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // A quarter of the heap, counted in KB.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 4);
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };

        SettingsManager.getSettings();
        FacebookSdk.sdkInitialize(getApplicationContext());

        Intent serviceIntent = new Intent(this, SynomexService.class);
        startService(serviceIntent);
        bindService(serviceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                SocketManager.getInstance().setEventListener(SynomexService.getInstance());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);

        registerAppReceiver(new NetworkChangeReceiver(), ConnectivityManager.CONNECTIVITY_ACTION);
        registerAppReceiver(new UserRoleChangeReceiver(), "${applicationId}.USER_ROLE_CHANGE_RECEIVER");
        registerAppReceiver(new ForceAppUpgradeReceiver(), "${applicationId}.FORCE_APP_UPGRADE_RECEIVER");

        PushRegistrar.getInstance().register();
    }

    /**
     * The app's own broadcasts (and system ones) only; from Android 13 on this must be said.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, String action) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter(action));
        }
    }

    /**
     * Puts the sync chain of the logged-in user at the head of the work.
     */
    public static void requestHeavySync() {
        SyncTaskManager.getInstance().setPriority(BaseRequest.Priority.HEAVY);
    }

    public Bitmap getCachedBitmap(String key) {
        if (key == null) {
            return null;
        }
        return bitmapCache.get(key);
    }

    public void cacheBitmap(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        bitmapCache.put(key, bitmap);
    }

    public void removeCachedBitmap(String key) {
        if (key == null) {
            return;
        }
        bitmapCache.remove(key);
    }

    public boolean isBitmapCached(String key) {
        return getCachedBitmap(key) != null;
    }

    /**
     * The cached bitmap for the key, or else the stored thumbnail file of that key, decoded and
     * cached; null when neither exists.
     */
    public Bitmap loadBitmap(String key) {
        Bitmap bitmap = getCachedBitmap(key);
        if (bitmap != null) {
            return bitmap;
        }
        File file = AppUtils.getThumbFile(key);
        if (file == null || !file.exists()) {
            return null;
        }
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        cacheBitmap(key, bitmap);
        return bitmap;
    }
}
