/*
 * Keeps the device's push-messaging token and handles incoming push payloads through a lazily
 * created shared instance. register() checks Google Play services, then starts a RegistrationTask
 * whose callback, onRegistrationResult, saves the token with the current version code in a private
 * preferences file and then sends it to the server through registerWithServer. Incoming message
 * maps go from onMessageReceived to handleMessage, which either requests chat details by message
 * ID or passes the map to ChatManager. showNotification and getAppVersion are static helpers that
 * need no instance.
 */
package com.synomex.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.AuthManager;
import com.synomex.WebAppActivity;
import com.synomex.model.ApiError;
import com.synomex.prefs.PreferenceStore;
import com.synomex.request.ClientEvent;
import com.synomex.request.MessageDetailsRequest;
import com.synomex.request.PushIdentifierEvent;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.ChatManager;
import com.synomex.service.SettingsManager;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import java.util.Map;

import org.json.JSONObject;

public class PushRegistrar implements RegistrationListener {
  private static final String TAG = "a";
  /**
   * Created on first use inside getInstance while holding the class lock, so concurrent first
   * calls share one object.
   */
  private static PushRegistrar sInstance;

  public static PushRegistrar getInstance() {
    synchronized (PushRegistrar.class) {
      if (sInstance == null) {
        sInstance = new PushRegistrar();
      }
      return sInstance;
    }
  }

  /**
   * Returns the stored token, or an empty string when none was saved. The saved version is
   * compared with the current one, but the comparison does not change the result.
   */
  public static String getRegistrationId(Context context) {
    final SharedPreferences prefs = getPreferences(context);
    String registrationId = prefs.getString("registration_id", "");
    if (registrationId.isEmpty()) {
      return "";
    }
    int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
    int currentVersion = getAppVersion(context);
    if (registeredVersion != currentVersion) {
      // A version change does not clear the stored ID; it is still returned.
    }
    return registrationId;
  }

  /**
   * Saves the token together with the current version code so later reads can tell which build
   * stored it. commit() writes synchronously and blocks the calling thread until the write
   * finishes.
   */
  public static void storeRegistrationId(Context context, String regId) {
    final SharedPreferences prefs = getPreferences(context);
    int appVersion = getAppVersion(context);
    final SharedPreferences.Editor editor = prefs.edit();
    editor.putString("registration_id", regId);
    editor.putInt("appVersion", appVersion);
    editor.commit();
  }

  /**
   * The getter and the setter both use this file, so the keys "registration_id" and "appVersion"
   * must match in both.
   */
  private static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences("GCMPref", Context.MODE_PRIVATE);
  }


  /**
   * RegistrationTask calls this on the main thread. Only a REGISTER result with a non-empty token
   * is stored and sent on; UNREGISTER results pass through with no effect.
   */
  @Override
  public void onRegistrationResult(String registrationId, RegistrationTask.RegistrationAction action) {
    if (action == RegistrationTask.RegistrationAction.REGISTER) {
      if (!TextUtils.isEmpty(registrationId)) {
        storeRegistrationId(App.getInstance().getApplicationContext(), registrationId);
        registerWithServer();
      }
    }
  }

  @Override
  public void onRegistrationError(String result, RegistrationTask.RegistrationAction action) {

  }

  /**
   * A null or empty map is dropped before dispatch.
   */
  public void onMessageReceived(Map<String, String> messages) {
    if (messages != null && messages.size() > 0) {
      handleMessage(messages);
    }
  }

  public void register() {
    Context context = App.getInstance().getApplicationContext();
    // A registration task starts only when Play services reports SUCCESS; otherwise the method
    // only logs an error.
    if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == com.google.android.gms.common.ConnectionResult.SUCCESS) {
      RegistrationTask task = new RegistrationTask(context, this, RegistrationTask.RegistrationAction.REGISTER);
      // From Honeycomb on, the pool executor lets this task run beside other AsyncTasks instead of
      // waiting behind them on the serial default.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } else {
        task.execute();
      }
    } else {
      LogUtils.error(TAG + ":actionGCMRegister == No valid Google Play Services APK found.");
    }
  }


  /**
   * Reads the token back from preferences rather than taking it as a parameter, so it sends
   * whatever was last stored. Failures while building or firing the request are printed and
   * logged, not rethrown.
   */
  public void registerWithServer() {
    try {
      String registrationId = getRegistrationId(App.getInstance().getApplicationContext());
      PushIdentifierEvent req = new PushIdentifierEvent(App.getInstance().getApplicationContext(), registrationId);
      req.setListener(new ResponseListener() {
        @Override
        public void onRequestComplete(ApiError error, Object responseData, ClientEvent clientEvent) {

        }
      });
      req.fire();

    } catch (Exception e) {
      e.printStackTrace();
      LogUtils.logThrowable(TAG, e);
    }
  }

  /**
   * Acts only on maps with a "msg" key. When "isBig" is "true", "msg" is parsed as JSON, and a
   * serverEvent of "newChatMessages" (case ignored) leads to a server request for that messageID.
   * All other "msg" payloads go straight to ChatManager.
   */
  private void handleMessage(Map<String, String> messageBundle) {
    ChatManager chatManager = ChatManager.getInstance(App.getInstance().getApplicationContext());
    if (messageBundle.containsKey("msg")) {
      if (messageBundle.containsKey("isBig") && messageBundle.get("isBig").equals("true")) {
        try {
          JSONObject jItem = new JSONObject(messageBundle.get("msg"));
          String name = jItem.getString("serverEvent");
          if (name.equalsIgnoreCase("newChatMessages")) {
            String messageID = (String) AppUtils.getJsonValue(jItem, "messageID");
            fetchChatMessages(messageID);
          }
        } catch (Exception e) {
          // On a parse error or a missing serverEvent, the error is printed and the message is
          // dropped.
          e.printStackTrace();
        }
      } else {
        chatManager.handlePushMessage(messageBundle);
      }
    }
  }

  private void fetchChatMessages(String messageID) {
    try {
      MessageDetailsRequest req = new MessageDetailsRequest(App.getInstance().getApplicationContext(), messageID);
      req.setListener(new ResponseListener() {
        @Override
        public void onRequestComplete(ApiError error, Object responseData, ClientEvent clientEvent) {
        }
      });
      req.fire();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Posts a notification only while the app is in the background and the stored preference has
   * notifications switched on.
   */
  public static void showNotification(Map<String, String> data, String messageId, boolean sendAck) {
    if (!AppUtils.isAppInForeground(App.getInstance().getApplicationContext())) {
      PreferenceStore pn = new PreferenceStore(App.getInstance().getApplicationContext());
      if (pn.isNotificationEnabled()) {
        Context context = App.getInstance().getApplicationContext();
        String title = context.getResources().getString(R.string.app_name);
        String messageText = data.get("messageText");

        // Either check is enough: a logged-in user passes even when the system reports the app's
        // notifications as disabled.
        if ((AuthManager.getInstance().isLoggedIn()) || (android.support.v4.app.NotificationManagerCompat.from(context).areNotificationsEnabled())) {
          // The current time in milliseconds, cast to int, becomes the notification id, so
          // notifications posted at different moments usually get different ids.
          AppUtils.showNotification(context, R.drawable.ic_launcher, title, messageText, 0L, WebAppActivity.class, (int) System.currentTimeMillis(), messageId, sendAck);
        }
      }
    }
  }

  /**
   * Returns this package's versionCode. A NameNotFoundException is wrapped in an unchecked
   * RuntimeException, which then reaches callers such as storeRegistrationId.
   */
  public static int getAppVersion(Context context) {
    try {
      PackageInfo packageInfo = context.getPackageManager()
              .getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {

      throw new RuntimeException("Could not get package name: " + e);
    }
  }
}
