package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group changes: create, add and remove members, rename or new photo, new owner, delete, leave,
 * and the group's details. The activity messages the app sends with a change (emitActivity) are
 * stored in the group's chat, and the members hear of the change as groupUpdated (groupDeleted).
 */
class GroupCalls {

    static void register(Backend b) {
        Store s = b.store;
        b.on("createGroupV3", c -> {
            String id = c.body.optString("groupID", Store.id());
            if (s.groups.containsKey(id)) {
                return Call.ok("group", details(c, s.groups.get(id)));
            }
            JSONArray members = new JSONArray().put(c.userId());
            for (String member : Store.strings(c.body.optJSONArray("groupMembers"))) {
                if (!member.equals(c.userId()) && s.users.containsKey(member)) {
                    members.put(member);
                }
            }
            JSONObject group = new JSONObject().put("groupID", id).put("organizationID", c.orgId())
                    .put("groupName", c.body.optString("groupName")).put("adminUserID", c.userId())
                    .put("isPublic", c.body.optBoolean("isPublic")).put("isDelete", false).put("createdOn", Store.now())
                    .put("updatedOn", Store.now()).put("groupProfileImage", "").put("groupProfileThumb", "")
                    .put("groupMembers", members);
            synchronized (s) {
                s.groups.put(id, group);
            }
            changed(c, group, members);
            return Call.ok("group", details(c, group));
        });
        b.on("addMembersToGroupV2", c -> {
            JSONObject group = adminGroup(c);
            if (group == null) {
                return Call.error(403, "Only the group's admin may add members");
            }
            JSONArray members = group.getJSONArray("groupMembers");
            for (String member : Store.strings(c.body.optJSONArray("groupMembers"))) {
                if (!Store.contains(members, member) && c.store.users.containsKey(member)) {
                    members.put(member);
                }
            }
            return changed(c, group, members);
        });
        b.on("removeMembersFromGroupV2", c -> {
            JSONObject group = adminGroup(c);
            if (group == null) {
                return Call.error(403, "Only the group's admin may remove members");
            }
            JSONArray before = group.getJSONArray("groupMembers");
            remove(group, Store.strings(c.body.optJSONArray("groupMembers")));
            return changed(c, group, before);
        });
        b.on("resignFromGroupV2", c -> {
            JSONObject group = s.groups.get(c.body.optString("groupID"));
            if (group == null || !Store.contains(group.optJSONArray("groupMembers"), c.userId())) {
                return Call.error(404, "No such group");
            }
            JSONArray before = group.getJSONArray("groupMembers");
            remove(group, Store.strings(new JSONArray().put(c.userId())));
            if (group.optString("adminUserID").equals(c.userId()) && group.getJSONArray("groupMembers").length() > 0) {
                group.put("adminUserID", group.getJSONArray("groupMembers").getString(0));
            }
            return changed(c, group, before);
        });
        b.on("updateGroupV2", c -> {
            JSONObject group = s.groups.get(c.body.optString("groupID"));
            if (group == null || !Store.contains(group.optJSONArray("groupMembers"), c.userId())) {
                return Call.error(404, "No such group");
            }
            Store.merge(group, c.body, "groupName", "groupProfileImage", "groupProfileThumb");
            if (c.body.has("groupProfileImage")) {
                group.put("imageUpdateDate", Store.now());
            }
            return changed(c, group, group.getJSONArray("groupMembers"));
        });
        b.on("transferOwnerShipV2", c -> {
            JSONObject group = adminGroup(c);
            String owner = c.body.optString("newAdminUserID");
            if (group == null || !Store.contains(group.getJSONArray("groupMembers"), owner)) {
                return Call.error(403, "Only the group's admin may hand it to a member");
            }
            group.put("adminUserID", owner);
            return changed(c, group, group.getJSONArray("groupMembers"));
        });
        b.on("removeGroupV2", c -> {
            JSONObject group = adminGroup(c);
            if (group == null) {
                return Call.error(403, "Only the group's admin may delete it");
            }
            group.put("isDelete", true).put("updatedOn", Store.now());
            c.backend.pushAll(c.body.optJSONArray("emitUsers") != null ? c.body.getJSONArray("emitUsers")
                    : group.getJSONArray("groupMembers"), new JSONObject().put("serverEvent", "groupDeleted")
                    .put("groupID", group.getString("groupID")), c.userId());
            return Call.ok("groupID", group.getString("groupID"));
        });
        b.on("getGroupDetailsV2", c -> {
            JSONObject group = s.groups.get(c.body.optString("groupID"));
            if (group == null || !group.optString("organizationID").equals(c.orgId())) {
                return Call.error(404, "No such group");
            }
            return Call.ok("group", details(c, group));
        });
    }

    /** The group named in the request when the caller is its admin, else null. */
    private static JSONObject adminGroup(Call c) {
        JSONObject group = c.store.groups.get(c.body.optString("groupID"));
        return group != null && !group.optBoolean("isDelete") && group.optString("adminUserID").equals(c.userId()) ? group : null;
    }

    private static void remove(JSONObject group, java.util.List<String> ids) throws JSONException {
        JSONArray kept = new JSONArray();
        JSONArray left = group.optJSONArray("leftMembers") != null ? group.getJSONArray("leftMembers") : new JSONArray();
        for (String member : Store.strings(group.getJSONArray("groupMembers"))) {
            if (ids.contains(member)) {
                left.put(member);
            } else {
                kept.put(member);
            }
        }
        group.put("groupMembers", kept).put("leftMembers", left);
    }

    /**
     * After a change: the activity messages are stored, and everyone who was or is a member
     * (and the emitUsers) hears groupUpdated. The reply names the members now.
     */
    private static JSONObject changed(Call c, JSONObject group, JSONArray told) throws JSONException {
        group.put("updatedOn", Store.now());
        JSONArray activities = c.body.optJSONArray("emitActivity");
        for (int i = 0; activities != null && i < activities.length(); i++) {
            JSONObject activity = activities.getJSONObject(i);
            activity.put("targetID", group.getString("groupID"));
            ChatCalls.store(c, new JSONObject().put("mID", activity.optString("messageID")).put("tT", 2)
                    .put("tID", group.getString("groupID")).put("cT", 6).put("activityMetaData", activity.optJSONObject("activityMetaData")));
        }
        JSONObject event = new JSONObject().put("serverEvent", "groupUpdated").put("groupID", group.getString("groupID"))
                .put("groupMembers", group.getJSONArray("groupMembers")).put("emitActivity", activities == null ? new JSONArray() : activities)
                .put("groupProfileImage", group.optString("groupProfileImage")).put("groupProfileThumb", group.optString("groupProfileThumb"));
        JSONArray everyone = new JSONArray();
        for (JSONArray list : new JSONArray[]{told, group.getJSONArray("groupMembers"), c.body.optJSONArray("emitUsers")}) {
            for (String id : Store.strings(list)) {
                if (!Store.contains(everyone, id)) {
                    everyone.put(id);
                }
            }
        }
        c.backend.pushAll(everyone, event, c.userId());
        return Call.ok("groupID", group.getString("groupID"), "groupMembers", group.getJSONArray("groupMembers"));
    }

    /** The group as getGroupDetailsV2 and createGroupV3 answer it, members with their names. */
    static JSONObject details(Call c, JSONObject group) throws JSONException {
        JSONObject json = Store.copy(group, "leftMembers", "updatedOn");
        JSONArray members = new JSONArray();
        for (String id : Store.strings(group.getJSONArray("groupMembers"))) {
            JSONObject user = c.store.users.get(id);
            members.put(new JSONObject().put("userId", id).put("userName", user.optString("name"))
                    .put("userPhone", user.optString("mNumber")).put("isDelete", false)
                    .put("isAdmin", id.equals(group.optString("adminUserID")) ? 1 : 0));
        }
        JSONObject favorites = c.user.optJSONObject("favorites");
        return json.put("groupMembers", members).put("dateCreated", group.optString("createdOn"))
                .put("IsFavorite", favorites != null && favorites.has(group.getString("groupID")) ? 1 : 0);
    }
}
