/*
 * Fetches a group's activity messages by "groupID". onSuccess first feeds each non-null "messages"
 * entry to processActivityMessage and broadcasts a status update, then passes the raw reply to the
 * listener. Parse errors are only logged, so the listener still gets the reply. onError handles
 * status 1101 apart from other errors, as its comment describes.
 */
package com.synomex.request;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.synomex.App;
import com.synomex.model.ApiError;
import com.synomex.model.ChatMessage;
import com.synomex.scroll.ResponseListener;
import com.synomex.service.ChatManager;
import com.synomex.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class GroupActivityMessagesRequest extends RestClientRequest {

  private String              groupId;

  public GroupActivityMessagesRequest(Context context, String groupId) {
    super(context);
    this.groupId = groupId;
  }

  /**
   * The broadcast is sent only when "messages" is present, even if every entry is null; both
   * exception types are logged and swallowed.
   */
  private void parseMessages(JSONObject response) {
    try {

      JSONArray messagesArr = (JSONArray) AppUtils.getJsonValue(response, "messages");
      ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
      ChatManager mgr = ChatManager.getInstance(getContext());
      if (messagesArr != null) {
        for (int i = 0; i < messagesArr.length(); i++) {
          if (!messagesArr.isNull(i)) {
            mgr.processActivityMessage(messagesArr.getJSONObject(i), messages);
          }
        }
        Context ctx = App.getInstance().getApplicationContext();
        ctx.sendBroadcast(new Intent("${applicationId}.ACTION_UPDATE_MESSAGE_STATUS"));
      }
    } catch (JSONException e) {
      KinsisLogger.logDebug("GetGroupActivityMessages :: parseGroupActivityMessages : JSONException = " + e.getMessage());
      e.printStackTrace();
    } catch (Exception ex) {
      KinsisLogger.logDebug("GetGroupActivityMessages :: parseGroupActivityMessages : Exception = " + ex.getMessage());
      ex.printStackTrace();
    }
  }

  @Override
  protected JSONObject buildParams() {
    try {
      JSONObject obj = new JSONObject();
      obj.put("groupID", groupId);
      return obj;
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return super.buildParams();
  }

  @Override
  public void onResult(Object result) {
   onError((JSONObject)result);
  }

  @Override
  protected String getRequestName() {
    return "getGroupActivityMessages";
  }
  
  @Override
  public void onSuccess(final JSONObject response) {
    try {

      // Parsing runs before the listener is told, on the thread that called onSuccess.
      parseMessages(response);
      // With a looper set, the listener runs on that looper's thread; otherwise it runs here.
      if (looper != null) {
        Handler handler = new Handler(looper);
        handler.post(new Runnable() {
          @Override
          public void run() {
            GroupActivityMessagesRequest.this.getListener().onResponse(null, response, GroupActivityMessagesRequest.this);
          }
        });
      }
      else {
        getListener().onResponse(null, response, this);
      }
    } catch (Exception e) {
      onError(new ApiError(-1, e.getMessage()).toJson());
      KinsisLogger.logDebug("GetGroupActivityMessages :: onSuccess : Exception = " + e.getMessage());
    }
  }

  /**
   * Status 1101 runs refreshToken, and when that returns results this request is fired again; the
   * listener is told of the first failure only when it returns none. Any other error goes to the
   * listener, posted to the main looper whenever a looper is set.
   */
  @Override
  public void onError(JSONObject error) {
    if (error != null) {
      KinsisLogger.logInfo("GetGroupActivityMessages :: onError : " + error.toString());
    }

    final ApiError err = ApiError.parse(error);
    // A refired request that fails with 1101 again goes through this same path.
    if (err.getStatusCode() == 1101) {
      this.notifyListener(context, new ResponseListener() {
        
        @Override
        public void onResponse(ApiError apiError, Object results, ClientEvent clientEvent) {
          if (results != null) {
            GroupActivityMessagesRequest.this.fire();
          } else {
            GroupActivityMessagesRequest.this.getListener().onResponse(err, null, GroupActivityMessagesRequest.this);
          }
        }
      });
      
    }
    else if (looper != null) {
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
        @Override
        public void run() {
          GroupActivityMessagesRequest.this.getListener().onResponse(err, null, GroupActivityMessagesRequest.this);
        }
      });
    }
    else {
      getListener().onResponse(err, null, this);
    }

  }
}
