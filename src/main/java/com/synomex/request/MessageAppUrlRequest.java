/*
 * Fetches the app URL for a message by "messageId" with the auth object. fireTask sends
 * synchronously and returns the okhttp Response as is, leaving the caller to read and close it.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.utils.LogUtils;

import okhttp3.Response;

import java.io.IOException;

import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class MessageAppUrlRequest extends RestClientRequest {

  private String messageId;

  public MessageAppUrlRequest(Context context, String messageId) {
    super(context);
    this.messageId = messageId;
  }

  @Override
  protected JSONObject buildParams() {
    try {
      JSONObject created = buildAuthObject(context);
      created.put("messageId", messageId);
      return created;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return super.buildParams();
  }
  
  @Override
  protected String getRequestName() {
    return "getAppUrlForMyBeepsAppsV2";
  }
  
  public Response fireTask() {
    try {
      // Returns null on any exception, so callers must check for null before reading the body.
      return sendRequest(getRequestName(), buildParams());
    } catch (IOException e) {
      KinsisLogger.logDebug("GetMessageAppUrlForMBAppsV2 :: fireTask : IOException = " + e.getMessage());
      e.printStackTrace();
      LogUtils.logThrowable(MessageAppUrlRequest.class.getSimpleName(), e);
    } catch (Exception e) {
      KinsisLogger.logDebug("GetMessageAppUrlForMBAppsV2 :: fireTask : Exception = " + e.getMessage());
      e.printStackTrace();
    }
    return null;
  }

}
