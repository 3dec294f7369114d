/*
 * Deletes a group on the server with removeGroupV2, then removes it from local storage once the
 * response arrives.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.App;
import com.synomex.model.Group;
import com.synomex.model.GroupMember;
import com.synomex.prefs.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoveGroupClientEvent extends SocketEventRequest {

	private String groupId;

	public RemoveGroupClientEvent(Context context, String groupId){
		super(context);
		this.groupId = groupId;
	}

	@Override
	protected JSONObject buildParams() {
		try {
			// The group's current member ids and the groupDeleted params are combined by
			// buildEmitPayload. The token and groupID are then added at the top level of the
			// result.
			JSONArray members = toJsonArray(GroupMember.getMemberIds(context, groupId), null);

			JSONObject params = new JSONObject();
			params.put("groupID", groupId);
			params.put("serverEvent", "groupDeleted");

			JSONObject emitPayload = buildEmitPayload(context, members, params);

			emitPayload.put("token", new PreferenceStore(context).getUserToken());
			emitPayload.put("groupID", groupId);

			return emitPayload;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return super.buildParams();
	}

	@Override
	protected void handleResponse(JSONObject response) {
		super.handleResponse(response);
		// Local removal runs after the parent handling, whatever the response contains.
		Group.removeGroup(App.getInstance().getApplicationContext(), groupId);
	}

	@Override
	protected String getEventName() {
		return "removeGroupV2";
	}
}
