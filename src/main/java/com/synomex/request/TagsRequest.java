/*
 * Requests tags for the current user by name: the auth object plus action "getTags", type 1 and
 * isAppliedToAll 1. Reply parsing is left entirely to the base class.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.model.AuthenticatedUser;

import org.json.JSONObject;

public class TagsRequest extends RestClientRequest {

  public TagsRequest(Context context) {
    super(context);
  }

  @Override
  protected JSONObject buildParams() {
    try {
      JSONObject created = buildAuthObject(context);
      created.put("action", "getTags");
      created.put("userName", AuthenticatedUser.getInstance().getName());
      created.put("type", 1);
      created.put("isAppliedToAll", 1);
      return created;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return super.buildParams();
  }

  @Override
  protected void parseResponse(JSONObject response) {
    super.parseResponse(response);
  }

  @Override
  protected String getRequestName() {
    return "getTags";
  }
}
