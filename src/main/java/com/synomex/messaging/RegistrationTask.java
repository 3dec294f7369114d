/*
 * Gets the Firebase instance token in the background and passes it to a RegistrationListener,
 * first checking that the listener is still alive. A token that AppUtils.isEmpty does not reject
 * goes to onRegistrationResult; any other value goes to onRegistrationError, tagged with the
 * action given at construction.
 */
package com.synomex.messaging;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.google.firebase.iid.FirebaseInstanceId;

import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

/**
 * Loads the registration ID off the main thread, then reports it to the listener on the main thread.
 */
public class RegistrationTask extends AsyncTask<Void, Void, String> {

  public final String tag;

  private RegistrationListener listener;
  private Context context;
  private String senderId;

  private RegistrationAction action;

  public RegistrationTask(Context context, RegistrationListener listener, RegistrationAction action) {
    super();
    this.tag = RegistrationTask.class.getSimpleName();
    this.context = context;
    this.listener = listener;
    this.action = action;
  }

  /**
   * A null listener counts as dead. A Service, a BroadcastReceiver or any other type counts as
   * alive, a support Fragment only while it is visible, and an Activity until it starts finishing.
   */
  private boolean isListenerAlive(RegistrationListener delegate) {
    if (delegate == null) {
      return false;
    }

    if (delegate instanceof Service) {
      return true;
    } else if (delegate instanceof BroadcastReceiver) {
      return true;
    } else if (delegate instanceof Fragment) {
      return ((Fragment) delegate).isVisible();
    } else if (delegate instanceof Activity) {
      Activity activity = (Activity) delegate;
      return activity != null && !activity.isFinishing();
    }
    return true;
  }

  public enum RegistrationAction{
    REGISTER, UNREGISTER
  }

  /**
   * Whatever getToken() returns, null included, is handed on unchanged to deliverResult.
   */
  protected String loadRegistrationId(Void... params) {
    return FirebaseInstanceId.getInstance().getToken();
  }


  /**
   * Called from onPostExecute on the main thread. If the listener is no longer alive, the result
   * is logged and dropped.
   */
  protected void deliverResult(String registrationId) {
    super.onPostExecute(registrationId);
    if (!isListenerAlive(listener)) {
      LogUtils.error(tag + ":onPostExecute == UIDelegate is not live");
      return;
    }
    if (!AppUtils.isEmpty(registrationId)) {
      listener.onRegistrationResult(registrationId, action);
    } else {
      listener.onRegistrationError(senderId, action);
    }
  }

  @Override
  protected String doInBackground(Void... voids) {
    return loadRegistrationId(voids);
  }

  @Override
  protected void onPostExecute(String registrationId) {
    deliverResult(registrationId);
  }
}
