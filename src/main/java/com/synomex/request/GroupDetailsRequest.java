package com.synomex.request;

import android.content.Context;

import com.synomex.App;
import com.synomex.model.Group;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupService;

import org.json.JSONException;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

public class GroupDetailsRequest extends RestClientRequest {

  private String     groupId;

  public GroupDetailsRequest(Context context, String groupId) {
    super(context);
    this.groupId = groupId;
  }

  @Override
  protected JSONObject buildParams() {
    try {
      JSONObject object = new JSONObject();
      object.put("groupID", groupId);
      return object;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return super.buildParams();
  }

  /**
   * Groups are updated when they exist by id, otherwise inserted. Local groups return early, which
   * also skips notifyGroupPeopleUpdate. A response without "group" stores nothing. JSON errors are only
   * logged.
   */
  @Override
  protected void parseResponse(JSONObject response) {
    super.parseResponse(response);

    try {
      if (response.has("group")) {

        Group group = GroupService.parseGroup(response.getJSONObject("group"));
        // Local groups are not stored
        if (group.isLocal) {
          return;
        }

        // Update/Insert group into database
        if (Group.groupExists(group.groupId)) {
          group.updateInDb(App.getInstance().getApplicationContext());
        }
        else {
          group.insertGroup(App.getInstance().getApplicationContext());
        }
      }

      ChatManager.notifyGroupPeopleUpdate(context);
    } catch (JSONException je) {
      KinsisLogger.logDebug("GetGroupDetailsClientEvent :: parseResponse : JSONException = " + je.getMessage());
      je.printStackTrace();
    }
  }

  @Override
  protected String getRequestName() {
    return "getGroupDetailsV2";
  }

}
