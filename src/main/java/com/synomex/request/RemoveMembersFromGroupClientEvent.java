/*
 * Asks the server to remove the members held in the group object. When the reply has a
 * groupMembers key, each of those members is deleted from the local database.
 */
package com.synomex.request;

import android.content.Context;

import com.synomex.model.Group;
import com.synomex.model.GroupMember;
import com.synomex.service.GroupService;

import org.json.JSONObject;

public class RemoveMembersFromGroupClientEvent extends SocketEventRequest{

	private Group group;

	public RemoveMembersFromGroupClientEvent(Context context, Group group){
		super(context);
		this.group = group;
	}

	@Override
	protected JSONObject buildParams() {
		try {
			return GroupService.getInstance().buildMemberRemovalPayload(group);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return super.buildParams();
	}

	@Override
	protected void handleResponse(JSONObject response) {
		super.handleResponse(response);

		// The local deletion walks group.members, not the reply's contents, so even an empty
		// groupMembers array triggers it.
		if (response.has("groupMembers")) {
			for (GroupMember member : group.members) {
				group.removeMemberFromDb(context, member.memberId);
			}
		}
	}

	@Override
	protected String getEventName() {
		return "removeMembersFromGroupV2";
	}
}
