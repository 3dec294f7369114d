package com.synomex.messaging;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.synomex.App;
import com.synomex.request.SyncTaskManager;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Push: the device's token reaches the stand-in, and a message that comes in raises a notification. */
public class PushTest extends AppTest {

    private static final String BOB = "5f1e0c0a2b3c4d5e6f708202";

    @Test
    public void tokenIsRegisteredAndIncomingMessageIsNotified() throws Exception {
        String alice = SignIn.as(SignIn.ALICE);
        // What PushRegistrar.register starts once Play services answer (not present in this host).
        new RegistrationTask(App.getInstance(), PushRegistrar.getInstance(), RegistrationTask.RegistrationAction.REGISTER).execute();
        waitUntil("the token at the stand-in", () -> !backend.store().pushIdsOf(alice).isEmpty());
        assertEquals(PushRegistrar.getRegistrationId(App.getInstance()), backend.store().pushIdsOf(alice).get(0));

        // The app in the background; Bob writes to Alice.
        shadowOf((ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        backend.callAs(BOB, "sendNewChatMessageV2", new JSONObject().put("tID", alice).put("tT", 1).put("cT", 0).put("m", "Are you there?"));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
        waitUntil("the notification", () -> notifications.size() > 0);
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Are you there?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** A token that comes after the first sync is the one later syncs send, not the empty one of that sync. */
    @Test
    public void syncAfterTheTokenCameKeepsIt() throws Exception {
        String alice = SignIn.as(SignIn.ALICE);
        App.requestHeavySync();
        waitUntil("the first sync", () -> !((SyncTaskManager) SyncTaskManager.getInstance()).isRunning());
        new RegistrationTask(App.getInstance(), PushRegistrar.getInstance(), RegistrationTask.RegistrationAction.REGISTER).execute();
        waitUntil("the token at the stand-in", () -> !backend.store().pushIdsOf(alice).isEmpty());
        List<String> registered = backend.store().pushIdsOf(alice);

        App.requestHeavySync();
        waitUntil("the next sync", () -> !((SyncTaskManager) SyncTaskManager.getInstance()).isRunning());
        assertEquals(registered, backend.store().pushIdsOf(alice));
    }
}
