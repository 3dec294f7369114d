package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * The bulk message syncs answered as text the app runs against its database: smV8 (a first line
 * of sync flags, then the team's people, the user's groups with their members, and the whole
 * history) and gcmV6 (a page of one chat, after a blank first line, since the reader takes its
 * first byte to test for data). Each message is one
 * `INSERT OR REPLACE INTO ChatMessage VALUES(...)` in the column order the app's reader puts in
 * front of it, then its text row and its file row; a message stored before keeps its row.
 */
class SqlStream {

    /** The reader's column order of smV8 (SynomexContentProvider.loadDatabaseFile). */
    private static final String[] SM_V8 = {"_id", "orgID", "sender", "target", "messageId", "type", "chatMessageType",
            "creationDate", "serverReceivedDate", "readDate", "readNotifiedDate", "deliveryDate", "deliveryNotifiedDate",
            "sortDate", "updateDate", "syncDate", "isRead", "isDelivered", "messageScore", "mentions", "updatedBy",
            "addedAction", "actionTypeId", "mapAppMessageKey", "IntegrationId", "jsonData", "isTask", "isMessageDelete"};
    /** The reader's column order of gcmV6 (loadDatabaseStream). */
    private static final String[] GCM_V6 = {"_id", "orgID", "sender", "target", "messageId", "type", "chatMessageType",
            "creationDate", "serverReceivedDate", "readDate", "readNotifiedDate", "deliveryDate", "deliveryNotifiedDate",
            "sortDate", "updateDate", "syncDate", "isRead", "isDelivered", "messageScore", "mentions", "updatedBy",
            "addedAction", "actionTypeId", "mapAppMessageKey", "isTask", "isMessageDelete"};

    static void register(Backend b) {
        Store s = b.store;
        b.on("smV8", c -> {
            StringBuilder out = new StringBuilder();
            out.append(new JSONObject().put("A", Store.now()).put("B", "").put("E", false).put("C", false).put("D", false)
                    .put("Z", !c.user.optBoolean("termsAccepted", true)).put("H", s.contentTypes)).append('\n');
            // The team's people, as the contact sync lists them, and the user's groups with their members.
            for (JSONObject user : s.usersOf(c.orgId())) {
                JSONObject p = PeopleCalls.contact(c, user);
                upsert(out, "User", 1, "userId", p.getString("userId"), "name", p.optString("name"), "phoneNumber", p.optString("phoneNumber"),
                        "emailAddress", p.optString("emailAddress"), "status", p.optString("status"), "lastSeen", p.optString("lastSeen"),
                        "profileThumbURL", p.optString("profileThumbURL"), "profileKey", p.optString("profileKey"),
                        "profilePhotoUpdatedDate", p.optString("profilePhotoUpdateDate"), "personId", p.optString("personID"),
                        "roleId", p.optInt("roleId"), "userType", p.optInt("userType"), "lSPrivacy", p.optInt("lastSeenPrivacy", 1),
                        "isBlocked", String.valueOf(p.optBoolean("isBlocked")), "isFavorite", p.optBoolean("isFavorite") ? 1 : 0,
                        "privacy_about", p.optString("privacy_about"), "privacy_lastseen", p.optString("privacy_lastseen"), "orgID", c.orgId());
            }
            JSONObject favorites = c.user.optJSONObject("favorites");
            for (JSONObject group : s.groups()) {
                JSONArray members = group.optJSONArray("groupMembers");
                String id = group.getString("groupID");
                if (group.optBoolean("isDelete") || !Store.contains(members, c.userId())) {
                    continue;
                }
                upsert(out, "Groups", 1, "groupId", id, "groupName", group.optString("groupName"), "orgID", group.optString("organizationID"),
                        "adminUserId", group.optString("adminUserID"), "createdAt", group.optString("createdOn"),
                        "imageUpdateDate", group.optString("imageUpdateDate"), "isPublic", String.valueOf(group.optBoolean("isPublic")),
                        "groupProfileKey", group.optString("groupProfileImage"), "groupProfileThumbURL", group.optString("groupProfileThumb"),
                        "isFavorite", favorites != null && favorites.has(id) ? 1 : 0);
                for (String member : Store.strings(members)) {
                    JSONObject user = s.users.get(member);
                    upsert(out, "GroupMember", 2, "groupRefId", id, "memberId", member, "dateJoined", group.optString("createdOn"),
                            "userName", user.optString("name"), "userPhone", user.optString("mNumber"), "isDelete", "false");
                }
            }
            for (JSONObject message : ChatCalls.visibleMessages(s, c.userId(), 0)) {
                rows(out, s, message, SM_V8);
            }
            c.text = out.toString();
            return Call.ok();
        });
        b.on("gcmV6", c -> {
            // The chat's messages newest first, from start to end.
            List<JSONObject> chat = new java.util.ArrayList<>();
            for (JSONObject message : ChatCalls.visibleMessages(s, c.userId(), 0)) {
                boolean group = c.body.optInt("targetType") == 2;
                String other = c.body.optString("targetID");
                if (group ? message.optString("targetID").equals(other) && message.optInt("targetType") == 2
                        : message.optInt("targetType") == 1 && (message.optString("targetID").equals(other) || message.optString("senderUserID").equals(other))) {
                    chat.add(message);
                }
            }
            Collections.reverse(chat);
            StringBuilder out = new StringBuilder("\n");
            int start = Math.max(0, c.body.optInt("start"));
            for (JSONObject message : chat.subList(Math.min(start, chat.size()), Math.min(c.body.optInt("end", start + 500), chat.size()))) {
                rows(out, s, message, GCM_V6);
            }
            c.text = out.toString();
            return Call.ok();
        });
    }

    private static void rows(StringBuilder out, Store s, JSONObject m, String[] columns) throws JSONException {
        String id = m.getString("messageID");
        String row = "(SELECT _id FROM ChatMessage WHERE messageId=" + quote(id) + ")";
        StringBuilder values = new StringBuilder();
        for (String column : columns) {
            values.append(values.length() == 0 ? "" : ",").append(column.equals("_id") ? row : value(m, column));
        }
        out.append("INSERT OR REPLACE INTO ChatMessage VALUES(").append(values).append(");\n");
        out.append("INSERT OR REPLACE INTO ChatMessageText VALUES((SELECT _id FROM ChatMessageText WHERE chatMessageTextId=")
                .append(quote(id)).append("),").append(row).append(',').append(quote(id)).append(',')
                .append(quote(m.optString("message"))).append(");\n");
        FileHost.StoredFile file = s.files.get(m.optString("mediaID"));
        if (file != null) {
            out.append("INSERT OR REPLACE INTO ChatMessageFile(_id,chatMessageRowId,chatMessageFileId,mediaId,fileType,thumbnail,fileName,contentSize)")
                    .append(" VALUES((SELECT _id FROM ChatMessageFile WHERE chatMessageFileId=").append(quote(id)).append("),")
                    .append(row).append(',').append(quote(id)).append(',').append(quote(file.mediaId)).append(',')
                    .append(quote(file.type)).append(',').append(quote(file.mediaId)).append(',').append(quote(file.name))
                    .append(',').append(file.bytes.length).append(");\n");
        }
    }

    /**
     * One row of the app's table from column and value pairs, the first keys of them naming the
     * row (a row stored before keeps its _id).
     */
    private static void upsert(StringBuilder out, String table, int keys, Object... pairs) {
        StringBuilder columns = new StringBuilder("_id");
        StringBuilder values = new StringBuilder();
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            String value = pairs[i + 1] instanceof String ? quote((String) pairs[i + 1]) : String.valueOf(pairs[i + 1]);
            if (i < keys * 2) {
                where.append(i == 0 ? "" : " AND ").append(pairs[i]).append('=').append(value);
            }
            columns.append(',').append(pairs[i]);
            values.append(',').append(value);
        }
        out.append("INSERT OR REPLACE INTO ").append(table).append('(').append(columns).append(") VALUES((SELECT _id FROM ")
                .append(table).append(" WHERE ").append(where).append(')').append(values).append(");\n");
    }

    /** One column of a stored message, as SQL. */
    private static String value(JSONObject m, String column) {
        long created = Store.millis(m.optString("createdDate"));
        long read = Store.millis(m.optString("readDate"));
        long delivered = Store.millis(m.optString("deliveredDate"));
        switch (column) {
            case "orgID": return quote(m.optString("organizationID"));
            case "sender": return quote(m.optString("senderUserID"));
            case "target": return quote(m.optString("targetID"));
            case "messageId": return quote(m.optString("messageID"));
            case "type": return String.valueOf(m.optInt("contentType"));
            case "chatMessageType": return String.valueOf(m.optInt("targetType", 1));
            case "creationDate": case "serverReceivedDate": case "sortDate": return quote(String.valueOf(created));
            case "readDate": case "readNotifiedDate": return quote(String.valueOf(read));
            case "deliveryDate": case "deliveryNotifiedDate": return quote(String.valueOf(Math.max(delivered, read)));
            case "updateDate": return quote(String.valueOf(Store.millis(m.optString("updatedDate"))));
            case "syncDate": return quote(String.valueOf(System.currentTimeMillis()));
            case "isRead": return quote(String.valueOf(read > 0));
            case "isDelivered": return quote(String.valueOf(delivered > 0 || read > 0));
            case "messageScore": return String.valueOf(m.optLong("messageScore"));
            case "mentions": return m.has("mentions") ? quote(m.optJSONArray("mentions").toString()) : "NULL";
            case "updatedBy": return m.has("updatedBy") ? quote(m.optString("updatedBy")) : "NULL";
            case "addedAction": return String.valueOf(m.optInt("addedAction"));
            case "mapAppMessageKey": return m.has("mapAppMessageKey") ? quote(m.optString("mapAppMessageKey")) : "NULL";
            case "IntegrationId": return m.has("integrationID") ? quote(m.optString("integrationID")) : "NULL";
            case "isMessageDelete": return quote(String.valueOf(m.optBoolean("isDelete")));
            case "jsonData": return m.has("jsonData") ? quote(m.optString("jsonData")) : "NULL";
            default: return "0";
        }
    }

    private static String quote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }
}
