/*
 * Asks for a message's app key, sending msgId and appURL with the auth object and action
 * "getMessageAppKey". fire checks the network first: with no connection, nothing is sent, and an
 * ApiError with code -1 carrying the localized network message goes to onError.
 */
package com.synomex.request;

import android.content.Context;

import com.alphabiov3.R;
import com.synomex.model.ApiError;
import com.synomex.utils.AppUtils;
import com.synomex.utils.LogUtils;

import org.json.JSONObject;

public class MessageAppKeyRequest extends RestClientRequest {

  private String messageId;
  private String appUrl;

  public MessageAppKeyRequest(Context context, String messageId, String appUrl) {
    super(context);
    this.messageId = messageId;
    this.appUrl = appUrl;
  }

  @Override
  protected JSONObject buildParams() {
    try {
      JSONObject message = buildAuthObject(context);
      message.put("action", "getMessageAppKey");
      message.put("msgId", messageId);
      message.put("appURL", appUrl);
      return message;
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Reached when building the auth object or a put throws, so none of the message fields are
    // sent.
    return super.buildParams();
  }

  @Override
  protected String getRequestName() {
    return "getMessageAppKey";
  }
  
  @Override
  public void fire() {
    if (!AppUtils.isNetworkAvailable(context)) {
      try {
        ApiError error = new ApiError(-1, getContext().getString(R.string.network_connection_unavailable));
        LogUtils.error(getClass().getSimpleName() + " = " + error.toString());
        onError(error.toJson());
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      super.fire();
    }
  }

}
