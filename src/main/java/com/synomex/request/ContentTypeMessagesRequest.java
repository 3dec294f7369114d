/*
 * Requests the organization's messages of one content type. ChatManager.buildContentTypeJson
 * builds the body, and a JSONException falls back to the base parameters.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.service.ChatManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentTypeMessagesRequest extends RestClientRequest {

  private int             contentType;

  public ContentTypeMessagesRequest(Context context, int contentType) {
    super(context);
    this.contentType = contentType;
  }
  
  @Override
  protected JSONObject buildParams() {
    try {
      ChatManager mgr = ChatManager.getInstance(getContext());
      return mgr.buildContentTypeJson(contentType);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return super.buildParams();
  }

  @Override
  protected String getRequestName() {
    return "getOrganizationContentTypeMessagesV2";
  }
}
