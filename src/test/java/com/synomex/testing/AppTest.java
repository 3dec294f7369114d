package com.synomex.testing;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import com.synomex.config.Constants;
import com.synomex.model.ApiError;
import com.synomex.image.LooperThread;
import com.synomex.request.ClientEvent;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.ChatManager;
import com.synomex.service.SynomexService;
import com.synomex.socket.SocketManager;
import com.synomex.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;
import io.socket.client.IO;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the backend stand-in: the stand-in is started (seed
 * reloaded) before the app reads its server setting, and the app's socket address names it.
 * Each test starts as a fresh process would: the app's singletons of an earlier test are dropped
 * (Robolectric keeps static fields), the device has its id, and the service the app starts on
 * create (SynomexService, which hears the server's pushes) runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The app's lazily made singletons, which hold a user, a socket or an earlier test's context. */
    private static final String[] SINGLETONS = {"model.AuthenticatedUser", "model.NotificationHelper",
            "model.TypingStatus", "model.MessageStatusCache", "socket.SocketWatcher", "service.SettingsManager",
            "service.ChatManager", "service.ContactManager", "service.GroupService", "service.UserService",
            "service.SessionManager", "service.SearchService", "service.IntegrationLoader", "service.ImageLoader",
            "service.DownloadManager", "service.AudioRecorder", "request.RefreshTokenClientEvent",
            "request.MessageSyncClientEvent", "request.ContactSynchronizer", "request.onboarding.OnboardManager",
            "twiliovideo.CallManager", "image.ProfileUploadManager", "messaging.PushRegistrar", "AuthManager",
            "utils.CameraManager", "scanner.TextScanner", "request.SyncTaskManager", "fragments.OrderingIntegrationFragment"};

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        startAsNewProcess();
        backend = Backend.shared();
        Constants.ServerUrls.socketUrl = backend.socketUrl();
        startService();
    }

    /**
     * The app's work of this test ends with it: what it still sends to the stand-in, and the
     * replies that come back, are handled here (a late reply would reach the next test), then
     * its socket is closed.
     */
    @After
    public void finishAppWork() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (backend.busy(500) && System.currentTimeMillis() < end);
        // Preference writes still queued are done, as a process does before it ends (the next
        // test's reset drops them, and a commit waiting for one would wait for ever).
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        if (SocketManager.getInstance().socket != null) {
            SocketManager.getInstance().socket.close();
        }
    }

    private static void startAsNewProcess() throws Exception {
        // What an earlier test queued on the app's work threads is done before its state goes.
        for (Field field : ChatManager.class.getFields()) {
            if (field.getType() == LooperThread.class) {
                final CountDownLatch done = new CountDownLatch(1);
                ((LooperThread) field.get(null)).post(done::countDown);
                done.await(10, TimeUnit.SECONDS);
            }
        }
        // The socket of an earlier test is closed, and socket.io-client's connections per address
        // (kept for the process, with the token they were opened with) are dropped.
        if (SocketManager.getInstance().socket != null) {
            SocketManager.getInstance().socket.close();
        }
        clear("socket.SocketManager", "instance");
        Field managers = IO.class.getDeclaredField("managers");
        managers.setAccessible(true);
        ((Map<?, ?>) managers.get(null)).clear();
        for (String name : SINGLETONS) {
            clear(name, name.equals("messaging.PushRegistrar") ? "sInstance" : "instance");
        }
        // The sync chain's requests of an earlier test, with their user and token, and its terms mode.
        clear("request.EventDispatcher", "instances");
        ReflectionHelpers.setStaticField(AppUtils.class, "atacStarted", false);
        // The FileProvider's folders (an earlier test's are gone).
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private static void startService() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1e0c0a2b3c4d5e");
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(SynomexService.class, service).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clear(String className, String fieldName) throws Exception {
        Field field = Class.forName("com.synomex." + className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Fires a request of the app with a listener on the main looper, as the screens fire them, and
     * returns its ApiError or its result.
     */
    public static Object answer(ClientEvent request) throws Exception {
        final AtomicReference<Object> reply = new AtomicReference<>();
        request.setListener(new ResponseListener() {
            @Override
            public void onResponse(ApiError error, Object result, ClientEvent event) {
                reply.set(error != null ? error : result);
            }
        });
        request.setLooper(Looper.getMainLooper());
        request.fire();
        waitUntil(request.getClass().getSimpleName(), () -> reply.get() != null);
        return reply.get();
    }

    /** Runs the main looper until the condition holds; fails after thirty seconds (tests run side by side on a loaded machine). */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
