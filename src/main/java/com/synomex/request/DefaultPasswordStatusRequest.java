/*
 * Sends the profile locale as "subdomain", the user's email and the given password to
 * getDefaultPasswordStatus. Reply handling is left to the base class.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.model.AuthenticatedUser;
import com.synomex.model.integration.UserProfile;
import com.synomex.service.ChatManager;

import org.json.JSONObject;

public class DefaultPasswordStatusRequest extends RestClientRequest implements ChatManager.ResponseCallback {

  private String password;

  public DefaultPasswordStatusRequest(Context context, String password) throws Exception {
    super(context);

    // This check runs after super(context), so the base constructor has already received the null.
    if (context == null) {
      throw new IllegalArgumentException("Invalid context");
    }

    this.password = password;
  }

  @Override
  protected JSONObject buildParams() {
    try {
      JSONObject requestData = new JSONObject();
      UserProfile profile = UserProfile.loadCurrent(context);
      requestData.put("subdomain", profile.getLocale());
      requestData.put("email", AuthenticatedUser.getInstance().getEmail());
      requestData.put("password", password);
      return requestData;
    } catch (Exception ex) {
      // Any failure, such as a missing profile or user, sends the base parameters without the
      // password.
      ex.printStackTrace();
      return super.buildParams();
    }
  }

  @Override
  protected String getRequestName() {
    return "getDefaultPasswordStatus";
  }

}
