package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Messaging and the chat sync: sending (one or in bulk), receipts, edits, comments and likes,
 * message details, content-type and activity lists, and the compact sync gcmV2. A message is
 * stored in the full form peers receive as `newChatMessages`; its messageScore (milliseconds)
 * grows with every change, which is what the syncs ask about.
 */
class ChatCalls {

    private static long lastScore;

    static void register(Backend b) {
        Store s = b.store;
        b.on("sendNewChatMessageV2", c -> {
            if (!c.body.optBoolean("isBulk")) {
                return send(c, c.body);
            }
            JSONArray results = new JSONArray();
            JSONArray list = c.body.optJSONArray("messages");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject reply = send(c, list.getJSONObject(i));
                results.put(reply.has("op") ? reply.getJSONObject("op") : reply);
            }
            return Call.ok("messages", results);
        });
        b.on("scnt", b.handlers.get("sendNewChatMessageV2"));
        b.on("messageStatusUpdate", c -> {
            JSONArray updates = c.body.optJSONArray("emitData");
            JSONArray results = new JSONArray();
            for (int i = 0; updates != null && i < updates.length(); i++) {
                JSONObject update = updates.getJSONObject(i);
                JSONObject message = s.messages.get(update.optString("messageID"));
                if (message == null || !visible(s, message, c.userId())) {
                    continue;
                }
                synchronized (s) {
                    Store.merge(message, update, "readDate", "deliveredDate");
                    if (update.has("deleteDate")) {
                        message.put("isDelete", true).put("deleteDate", update.getString("deleteDate"))
                                .put("deletedBy", c.userId());
                    }
                    message.put("messageScore", score());
                }
                update.put("messageScore", message.getLong("messageScore"));
                c.backend.pushAll(update.optJSONArray("emitUsers"), Store.copy(update, "emitUsers"), c.userId());
                results.put(new JSONObject().put("messageID", message.getString("messageID"))
                        .put("messageScore", message.getLong("messageScore")));
            }
            return Call.ok("messages", results);
        });
        b.on("messageUpdateV2", c -> update(c));
        b.on("typing", c -> {
            relay(c);
            return Call.ok();
        });
        b.on("getMessageDetailsByID", c -> {
            JSONObject message = s.messages.get(c.body.optString("messageID"));
            if (message == null || !visible(s, message, c.userId())) {
                return Call.error(404, "No such message");
            }
            return Call.ok("message", full(s, message));
        });
        b.on("getOrganizationContentTypeMessagesV2", c -> {
            JSONArray list = new JSONArray();
            for (JSONObject message : visibleMessages(s, c.userId(), 0)) {
                if (message.optInt("contentType") == c.body.optInt("contentType")) {
                    list.put(full(s, message));
                }
            }
            return Call.ok("messages", list, "data", list);
        });
        b.on("getGroupActivityMessages", c -> {
            JSONObject group = s.groups.get(c.body.optString("groupID"));
            JSONArray list = new JSONArray();
            for (JSONObject message : group == null ? new ArrayList<JSONObject>() : visibleMessages(s, c.userId(), 0)) {
                JSONObject activity = message.optJSONObject("activityMetaData");
                if (activity != null && group.getString("groupID").equals(message.optString("targetID"))) {
                    JSONObject sender = s.users.get(message.optString("senderUserID"));
                    JSONObject entry = Store.copy(activity).put("messageID", message.getString("messageID"))
                            .put("groupID", group.getString("groupID")).put("createdDate", message.optString("createdDate"))
                            .put("senderUserID", message.optString("senderUserID")).put("senderName", message.optString("senderName"))
                            .put("senderPhone", sender == null ? "" : sender.optString("mNumber"));
                    list.put(entry);
                }
            }
            return Call.ok("messages", list);
        });
        b.on("gcmV2", c -> sync(c));
    }

    /** A new millisecond score, later than every score handed out before. */
    static synchronized long score() {
        lastScore = Math.max(lastScore + 1, System.currentTimeMillis());
        return lastScore;
    }

    /** Stores one message of the sender's (the compact form of ApiService.toMessageJson) and tells the others. */
    private static JSONObject send(Call c, JSONObject in) throws JSONException {
        Store s = c.store;
        JSONObject existing = s.messages.get(in.optString("mID"));
        if (existing != null) {
            JSONObject duplicate = Call.error(11000, "");
            duplicate.put("errorMessage", new JSONObject().put("code", 11000).put("op", full(s, existing)));
            return duplicate;
        }
        JSONObject message = store(c, in);
        if (message == null) {
            return Call.error(404, "No such chat " + in.optString("tID"));
        }
        c.backend.pushAll(participants(s, message), full(s, message).put("serverEvent", "newChatMessages"), c.userId());
        return Call.ok("messageID", message.getString("messageID"), "createdDate", message.getString("createdDate"),
                "messageScore", message.getLong("messageScore"));
    }

    /** Stores a message of the caller's into a chat the caller takes part in; null when not one. */
    static JSONObject store(Call c, JSONObject in) throws JSONException {
        Store s = c.store;
        int targetType = in.optInt("tT", 1);
        String targetId = in.optString("tID");
        // A group message comes from a member, or (its activity notice) from one who just left.
        JSONObject group = s.groups.get(targetId);
        if (targetType == 2 ? !Store.contains(members(s, targetId), c.userId())
                && (group == null || !Store.contains(group.optJSONArray("leftMembers"), c.userId())) : !s.users.containsKey(targetId)) {
            return null;
        }
        String id = in.optString("mID");
        JSONObject message = new JSONObject().put("messageID", id.isEmpty() ? Store.id() : id)
                .put("organizationID", c.orgId()).put("senderUserID", c.userId()).put("senderName", c.user.optString("name"))
                .put("targetID", targetId).put("targetType", targetType).put("contentType", in.optInt("cT"))
                .put("message", in.optString("m", "")).put("createdDate", Store.now()).put("messageScore", score());
        if (in.optBoolean("ph")) {
            message.put("isPost", true);
        }
        Store.merge(message, in, "mediaID", "mentions", "activityMetaData", "jsonData");
        synchronized (s) {
            s.messages.put(message.getString("messageID"), message);
        }
        return message;
    }

    /** messageUpdateV2: an edit (text), a comment, or a like, told to the emitUsers. */
    private static JSONObject update(Call c) throws JSONException {
        Store s = c.store;
        JSONObject message = s.messages.get(c.body.optString("messageID", c.body.optString("mID")));
        if (message == null || !visible(s, message, c.userId())) {
            return Call.error(404, "No such message");
        }
        JSONObject reply;
        synchronized (s) {
            if (c.body.has("message") || c.body.has("m")) {
                message.put("message", c.body.optString("message", c.body.optString("m")))
                        .put("updatedBy", c.userId()).put("updatedDate", Store.now())
                        .put("addedAction", c.body.optInt("addedAction"));
            }
            JSONObject comment = c.body.optJSONObject("comment");
            if (comment != null) {
                JSONArray comments = message.optJSONArray("comments") != null ? message.getJSONArray("comments") : new JSONArray();
                comment.put("userId", c.userId()).put("commentID", comment.optString("commentID", Store.id()));
                message.put("comments", comments.put(comment));
            }
            JSONObject like = c.body.optJSONObject("likes");
            if (like != null) {
                // A user's reaction of one kind toggles: given twice, it is taken back.
                JSONArray likes = message.optJSONArray("likes") != null ? message.getJSONArray("likes") : new JSONArray();
                JSONArray kept = new JSONArray();
                boolean removed = false;
                for (int i = 0; i < likes.length(); i++) {
                    JSONObject old = likes.getJSONObject(i);
                    boolean same = old.optString("userId").equals(c.userId()) && old.optString("shortcode").equals(like.optString("shortcode"));
                    removed |= same;
                    if (!same) {
                        kept.put(old);
                    }
                }
                if (!removed) {
                    kept.put(like.put("userId", c.userId()));
                }
                message.put("likes", kept);
            }
            message.put("messageScore", score());
            reply = Store.copy(message);
            if (comment != null) {
                reply.put("comment", comment);
            }
        }
        relay(c);
        return Call.ok("messages", reply);
    }

    /** Hands a request's emitData on to its emitUsers (leaving out the sender) as server events. */
    static void relay(Call c) throws JSONException {
        Object data = c.body.opt("emitData");
        JSONArray users = c.body.optJSONArray("emitUsers");
        if (data instanceof JSONObject && users != null) {
            c.backend.pushAll(users, (JSONObject) data, c.userId());
        }
    }

    /** The users who take part in a message's chat. */
    static JSONArray participants(Store s, JSONObject message) {
        if (message.optInt("targetType") == 2) {
            return members(s, message.optString("targetID"));
        }
        return new JSONArray().put(message.optString("senderUserID")).put(message.optString("targetID"));
    }

    static JSONArray members(Store s, String groupId) {
        JSONObject group = s.groups.get(groupId);
        return group == null || group.optBoolean("isDelete") ? new JSONArray() : group.optJSONArray("groupMembers");
    }

    static boolean visible(Store s, JSONObject message, String userId) {
        return Store.contains(participants(s, message), userId);
    }

    /** The user's messages changed after the given score, oldest first. */
    static List<JSONObject> visibleMessages(Store s, String userId, long since) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (s) {
            for (JSONObject message : s.messages.values()) {
                if (message.optLong("messageScore") > since && visible(s, message, userId)) {
                    list.add(message);
                }
            }
        }
        return list;
    }

    /** The message as peers receive it, with its file's name, thumbnail and size. */
    static JSONObject full(Store s, JSONObject message) throws JSONException {
        JSONObject json = Store.copy(message);
        FileHost.StoredFile file = s.files.get(message.optString("mediaID"));
        if (file != null) {
            json.put("filename", file.name).put("thumbnail", file.mediaId).put("size", file.bytes.length);
        }
        return json;
    }

    /** gcmV2: what changed for the user since the last sync, in the compact form. */
    private static JSONObject sync(Call c) throws JSONException {
        Store s = c.store;
        long since = Store.millis(c.body.opt("sinceDate"));
        JSONObject people = new JSONObject();
        JSONObject groups = new JSONObject();
        for (JSONObject message : visibleMessages(s, c.userId(), since)) {
            boolean inGroup = message.optInt("targetType") == 2;
            String key = inGroup ? message.getString("targetID")
                    : message.getString("senderUserID").equals(c.userId()) ? message.getString("targetID") : message.getString("senderUserID");
            JSONObject entry = (inGroup ? groups : people).optJSONObject(key);
            if (entry == null) {
                entry = inGroup ? compactGroup(s, s.groups.get(key), c.userId()) : new JSONObject().put("c", key).put("g", 0);
                entry.put("m", new JSONArray());
                (inGroup ? groups : people).put(key, entry);
            }
            entry.getJSONArray("m").put(compact(message));
            if (!message.getString("senderUserID").equals(c.userId()) && !message.has("readDate") && !message.optBoolean("isDelete")) {
                entry.put("g", entry.getInt("g") + 1);
            }
        }
        // Groups that changed (created, renamed, joined) without a message since.
        for (JSONObject group : new ArrayList<>(s.groups.values())) {
            if (Store.millis(group.optString("updatedOn", group.optString("createdOn"))) > since
                    && Store.contains(group.optJSONArray("groupMembers"), c.userId()) && !groups.has(group.getString("groupID"))) {
                groups.put(group.getString("groupID"), compactGroup(s, group, c.userId()).put("m", new JSONArray()));
            }
        }
        JSONArray left = new JSONArray();
        for (JSONObject group : new ArrayList<>(s.groups.values())) {
            if (Store.contains(group.optJSONArray("leftMembers"), c.userId()) || (group.optBoolean("isDelete")
                    && Store.millis(group.optString("updatedOn")) > since)) {
                left.put(group.getString("groupID"));
            }
        }
        JSONArray versions = new JSONArray();
        for (int i = 0; s.integrations != null && i < s.integrations.length(); i++) {
            JSONObject app = s.integrations.getJSONObject(i);
            versions.put(new JSONObject().put("1", app.getString("integrationID")).put("2", app.optInt("ver")));
        }
        return Call.ok("A", String.valueOf(System.currentTimeMillis()), "B", c.body.optString("sst"),
                "G", values(people), "F", values(groups), "N", left, "H", s.contentTypes, "J", versions,
                "E", false, "C", c.user.optBoolean("enabledLogs"), "D", c.user.optBoolean("sendLogs"), "Z", !c.user.optBoolean("termsAccepted", true));
    }

    private static JSONObject compactGroup(Store s, JSONObject group, String viewer) throws JSONException {
        JSONObject favorites = s.users.get(viewer).optJSONObject("favorites");
        return new JSONObject().put("a", group.optString("groupName")).put("b", group.getString("groupID"))
                .put("c", group.optString("adminUserID")).put("d", group.optJSONArray("groupMembers"))
                .put("e", group.optString("createdOn")).put("f", favorites != null && favorites.has(group.getString("groupID")) ? 1 : 0)
                .put("g", 0).put("l", group.optBoolean("isDelete")).put("o", group.optBoolean("isPublic"))
                .put("p", group.optString("groupProfileThumb")).put("groupProfileImage", group.optString("groupProfileImage"));
    }

    /** A message in gcmV2's short keys (ChatManager.processChatMessagesV2). */
    private static JSONObject compact(JSONObject m) throws JSONException {
        JSONObject json = new JSONObject().put("a", m.getString("messageID")).put("b", m.optString("senderUserID"))
                .put("c", m.optString("targetID")).put("d", m.optInt("contentType")).put("e", m.optString("createdDate"))
                .put("f", m.optString("message")).put("i", m.optLong("messageScore")).put("l", m.optBoolean("isDelete"));
        Store.merge(json, new JSONObject().put("g", m.opt("mediaID")).put("j", m.opt("readDate")).put("k", m.opt("deliveredDate")),
                "g", "j", "k");
        JSONObject activity = m.optJSONObject("activityMetaData");
        if (activity != null) {
            json.put("h", new JSONObject().put("0", activity.optInt("activityType")).put("2", activity.optString("affectedUserID")));
        }
        return json;
    }

    private static JSONArray values(JSONObject map) throws JSONException {
        JSONArray array = new JSONArray();
        for (String key : Store.keys(map)) {
            array.put(map.get(key));
        }
        return array;
    }
}
