package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The team's people and groups: the contact sync, favourites and blocking, tags, the profile
 * (and the sign-up's last step, updateProfileV2 with isSignUp), last seen, and every group
 * change, each told to the users it concerns.
 */
class PeopleCalls {

    static void register(Backend b) {
        Store s = b.store;
        b.on("syncPeopleV2", c -> {
            long since = Store.millis(c.body.opt("sinceDate"));
            JSONArray contacts = new JSONArray();
            JSONArray deleted = new JSONArray();
            for (JSONObject user : s.users.values()) {
                // The team's people, the user among them (the app lists itself and opens its own profile).
                if (!user.optString("organizationID").equals(c.orgId())
                        || Store.millis(user.optString("updatedOn")) < since && since > 0) {
                    continue;
                }
                if (user.optBoolean("isDelete")) {
                    deleted.put(user.getString("userID"));
                } else {
                    contacts.put(contact(c, user));
                }
            }
            return Call.ok("serverDate", Store.now(), "contacts", contacts, "users", contacts, "deletedObjects", deleted);
        });
        b.on("user:block_user", c -> block(c, true));
        b.on("user:unblock_user", c -> block(c, false));
        b.on("updateContactUserV3", c -> {
            JSONObject data = c.body.getJSONObject("emitData");
            JSONObject favorites = c.user.optJSONObject("favorites") != null ? c.user.getJSONObject("favorites") : new JSONObject();
            if (data.optInt("IsFavoriteAdded") == 1) {
                favorites.put(data.getString("userTargetID"), Store.now());
            } else {
                favorites.remove(data.getString("userTargetID"));
            }
            c.user.put("favorites", favorites);
            // The user's other devices hear of it (emitUsers is the user).
            c.backend.pushAll(c.body.optJSONArray("emitUsers"), data, null);
            return Call.ok();
        });
        b.on("getTags", c -> {
            JSONArray tags = new JSONArray();
            for (int i = 0; s.tags != null && i < s.tags.length(); i++) {
                JSONObject tag = s.tags.getJSONObject(i);
                if (tag.optString("organizationId").equals(c.orgId())
                        && (!c.body.has("type") || tag.optInt("type") == c.body.optInt("type"))) {
                    tags.put(Store.copy(tag).put("_id", tag.getString("tagID")));
                }
            }
            return Call.ok("data", tags);
        });
        b.on("updateProfileV2", c -> c.body.optInt("isSignUp") == 1 ? signUp(c) : c.user == null
                ? Call.error(1101, "Invalid token") : profile(c));
        b.on("getUsersLastSeenV2", c -> {
            JSONObject user = s.users.get(c.body.optString("targetUserId"));
            JSONArray data = new JSONArray();
            if (user != null && lastSeenShown(user)) {
                boolean online = !s.sessionsOf(user.getString("userID")).isEmpty() && user.optBoolean("isOnline");
                data.put(new JSONObject().put("_id", user.getString("userID"))
                        .put("lastSeen", online ? Store.now() : user.optString("lastSeen")).put("isOnline", online));
            }
            return Call.ok("data", data);
        });
        b.on("updateUserLastSeenV3", c -> {
            c.user.put("lastSeen", Store.now()).put("isOnline", c.body.optBoolean("isOnline"));
            return Call.ok();
        });
        b.on("uuc", c -> {
            // A pairing label and its position, kept on the user.
            c.user.put("pair", new JSONObject().put("label", c.body.opt("A")).put("position", c.body.opt("B")));
            return Call.ok();
        });
        GroupCalls.register(b);
    }

    /** Whether the user shows their last seen: the profile's switch stores 1 (shown) or 2 (hidden). */
    static boolean lastSeenShown(JSONObject user) {
        return user.optInt("lastSeenPrivacy", 1) == 1;
    }

    /** A user as the contact sync lists them, with the viewer's favourite and block flags and who may see their last seen. */
    static JSONObject contact(Call c, JSONObject user) throws JSONException {
        JSONObject json = Store.copy(user, AccountCalls.PRIVATE);
        String id = user.getString("userID");
        JSONObject favorites = c.user.optJSONObject("favorites");
        return json.put("userId", id).put("emailAddress", user.optString("email")).put("phoneNumber", user.optString("mNumber"))
                .put("profileThumbURL", user.optString("profileThumb")).put("profileKey", user.optString("photoID"))
                .put("roleId", user.optInt("roleType")).put("isFavorite", favorites != null && favorites.has(id))
                .put("isBlocked", Store.contains(c.user.optJSONArray("blocked"), id))
                .put("privacy_lastseen", lastSeenShown(user) ? "Anyone" : "Nobody");
    }

    private static JSONObject block(Call c, boolean block) throws JSONException {
        String id = c.body.optString("userId");
        JSONArray blocked = new JSONArray();
        for (String old : Store.strings(c.user.optJSONArray("blocked"))) {
            if (!old.equals(id)) {
                blocked.put(old);
            }
        }
        if (block && c.store.users.containsKey(id)) {
            blocked.put(id);
        }
        c.user.put("blocked", blocked);
        return Call.ok("userId", id, "isBlocked", block);
    }

    /** A profile change of the signed-in user, told to the team as contactUpdate. */
    private static JSONObject profile(Call c) throws JSONException {
        JSONObject event = new JSONObject().put("serverEvent", "contactUpdate").put("userId", c.userId());
        Store.merge(event, c.body, "name", "status", "lastSeenPrivacy", "fieldTags", "photoID", "profileThumb");
        JSONObject user = c.body.optJSONObject("user");
        if (user != null && user.has("email")) {
            event.put("email", user.getString("email"));
        }
        for (String key : Store.keys(event)) {
            if (!key.equals("serverEvent")) {
                c.user.put(key.equals("userId") ? "userID" : key, event.get(key));
            }
        }
        c.user.put("updatedOn", Store.now());
        if (event.has("photoID") || event.has("profileThumb")) {
            c.user.put("profilePhotoUpdateDate", Store.now());
        }
        for (JSONObject other : c.store.usersOf(c.orgId())) {
            if (other != c.user) {
                c.backend.push(other.getString("userID"), event);
            }
        }
        return Call.ok("userId", c.userId(), "user", Store.copy(c.user, AccountCalls.PRIVATE), "profileThumb",
                c.user.optString("profileThumb"), "photoID", c.user.optString("photoID"));
    }

    /** The sign-up's last step: the new user's name, phone and password, then signed in (the user's record at the top). */
    private static JSONObject signUp(Call c) throws JSONException {
        JSONObject user = c.store.users.get(c.body.optString("userID"));
        if (user == null || !c.store.orgs.containsKey(c.body.optString("organizationID"))) {
            return Call.error(404, "No such user or team");
        }
        user.put("name", c.body.optString("name", user.optString("name"))).put("mNumber", c.body.optString("phonenumber"))
                .put("password", c.body.optString("password")).put("organizationID", c.body.getString("organizationID"))
                .put("updatedOn", Store.now());
        Store.Session session = c.store.newSession(user.getString("userID"));
        session.deviceId = c.header("deviceid");
        session.deviceName = c.header("devicename");
        session.deviceType = 2;
        session.ip = c.header("ip") != null ? c.header("ip") : c.remoteIp;
        // The sign-up's reader (UpdateProfileRequest) stores the user from the reply's top level.
        JSONObject reply = AccountCalls.signedIn(c, user, session);
        JSONObject record = reply.getJSONObject("user");
        for (String key : Store.keys(record)) {
            if (!reply.has(key)) {
                reply.put(key, record.get(key));
            }
        }
        return reply;
    }
}
