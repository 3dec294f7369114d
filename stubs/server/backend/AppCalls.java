package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The team's web apps (integrations): their list, commands and badges, their sign-in token and
 * secret, their page bundles, per-message app links and keys; and the small per-user calls:
 * search history, notification settings, feedback, logs and click analyses.
 */
class AppCalls {

    private static final String[] ROLES = {"admin", "member", "limited", "guest"};

    static void register(Backend b) {
        Store s = b.store;
        b.on("getUserMyBeepsIntegrationsV2Rest", c -> {
            // The team's own web apps (customApp), each with its commands, which the app stores as custom apps.
            JSONArray data = new JSONArray();
            JSONArray urls = new JSONArray();
            for (int i = 0; i < s.integrations.length(); i++) {
                if (!s.integrations.getJSONObject(i).optBoolean("customApp")) {
                    continue;
                }
                JSONObject app = integration(c, s.integrations.getJSONObject(i));
                data.put(app.put("_id", app.getString("integrationID")).put("createdOn", "").put("updatedOn", "")
                        .put("nativAppFunction", "").put("redirectAppFunction", "").put("appVersion", app.optInt("ver")));
                if (app.has("contentType")) {
                    urls.put(new JSONObject().put("contentType", app.getInt("contentType")).put("url", app.optString("apiURL")));
                }
            }
            return Call.ok("data", data, "integartionUrls", urls);
        });
        b.on("syncUserIntegrations", c -> {
            // The team's other apps that the device does not hold yet (the app stores no commands from
            // here: syncUserIntegrationCommands brings them); a held id that is no app of the team's is deleted.
            JSONArray known = c.body.optJSONArray("existingIntegrationIDs");
            JSONArray added = new JSONArray();
            JSONArray ids = new JSONArray();
            for (int i = 0; i < s.integrations.length(); i++) {
                JSONObject app = s.integrations.getJSONObject(i);
                ids.put(app.getString("integrationID"));
                if (!app.optBoolean("customApp") && !Store.contains(known, app.getString("integrationID"))) {
                    added.put(integration(c, app));
                }
            }
            JSONArray deleted = new JSONArray();
            for (String id : Store.strings(known)) {
                if (!Store.contains(ids, id)) {
                    deleted.put(id);
                }
            }
            return Call.ok("userIntegrations", added, "deletedIntegrations", deleted);
        });
        b.on("syncUserIntegrationCommands", c -> {
            // Each asked-for app with its commands and their parameters, in this call's long keys.
            JSONArray apps = new JSONArray();
            for (String id : Store.strings(c.body.optJSONArray("integrationIDs"))) {
                if (app(s, id) == null) {
                    continue;
                }
                JSONObject app = integration(c, app(s, id));
                JSONArray commands = new JSONArray();
                for (int j = 0; j < app.getJSONArray("commands").length(); j++) {
                    JSONObject command = app.getJSONArray("commands").getJSONObject(j);
                    commands.put(new JSONObject().put("displayName", command.optString("dNm")).put("command", command.optString("cmd"))
                            .put("fullCommand", command.optString("fCmd")).put("priority", command.optInt("order"))
                            .put("redirectURL", command.optString("url")).put("params", command.optJSONArray("params")));
                }
                apps.put(app.put("commands", commands));
            }
            return Call.ok("integrationCommands", apps);
        });
        b.on("resetIntegrationCommandBadge", c -> {
            JSONObject badges = c.user.optJSONObject("badges") != null ? c.user.getJSONObject("badges") : new JSONObject();
            c.user.put("badges", badges.put(c.body.optString("intID") + c.body.optString("cNm"), 0));
            c.backend.pushAll(new JSONArray().put(c.userId()), new JSONObject().put("serverEvent", "resetIntegrationCommandBadge")
                    .put("intID", c.body.optString("intID")).put("cNm", c.body.optString("cNm")), null);
            return Call.ok();
        });
        b.on("getAuthTokenSecretKeyV2", c -> {
            // A web app's own sign-in for the user, valid for an hour.
            JSONObject user = s.users.get(c.body.optString("uID"));
            if (user == null || !user.optString("organizationID").equals(c.body.optString("orgID")) || app(s, c.body.optString("intID")) == null) {
                return Call.error(1101, "Unknown user or app");
            }
            Store.Session session = s.newSession(user.getString("userID"));
            session.appExpires = System.currentTimeMillis() + 3600000L;
            int role = user.optInt("roleType");
            // Each command's local page and query mode (none for an app served from its own site).
            JSONArray commands = new JSONArray();
            JSONArray appCommands = app(s, c.body.optString("intID")).getJSONArray("commands");
            for (int i = 0; i < appCommands.length(); i++) {
                JSONObject command = appCommands.getJSONObject(i);
                commands.put(new JSONObject().put("commandName", command.optString("cmd")).put("fn", command.optString("fn")).put("qm", command.optString("qm")));
            }
            return Call.ok("authToken", session.token, "authSecretKey", session.secret,
                    "roleName", ROLES[role >= 100 ? 3 : role >= 50 ? 2 : role >= 20 ? 1 : 0], "expiredTime", session.appExpires, "cmdArray", commands);
        });
        b.on("getUserIntegrationProjects", c -> {
            // The options of the app's select parameters.
            JSONArray options = new JSONArray();
            JSONObject app = app(s, c.body.optString("integrationID"));
            for (int i = 0; app != null && i < app.getJSONArray("commands").length(); i++) {
                JSONArray params = app.getJSONArray("commands").getJSONObject(i).optJSONArray("params");
                for (int j = 0; params != null && j < params.length(); j++) {
                    JSONArray list = params.getJSONObject(j).optJSONArray("options");
                    for (int k = 0; list != null && k < list.length(); k++) {
                        options.put(list.get(k));
                    }
                }
            }
            return Call.ok("Data", options);
        });
        b.on("getFileMobileDetails", c -> {
            // Each app's pages as one zip (FileHost serves /pages/<integrationID>.zip).
            JSONArray files = new JSONArray();
            for (String id : Store.strings(c.body.optJSONArray("arrIntID"))) {
                JSONObject app = app(s, id);
                if (app != null && app.optJSONArray("files") != null && app.getJSONArray("files").length() > 0) {
                    files.put(new JSONObject().put("fNm", id + ".zip").put("fUrl", c.backend.url() + "/pages/" + id + ".zip"));
                }
            }
            return Call.ok("filesList", files);
        });
        b.on("getAppUrlForMyBeepsAppsV2", c -> {
            JSONObject message = s.messages.get(c.body.optString("messageId"));
            JSONObject app = message == null ? null : app(s, message.optString("integrationID"));
            if (app == null || !ChatCalls.visible(s, message, c.userId())) {
                return Call.error(404, "No app for this message");
            }
            return Call.ok("appUrl", app.optString("apiURL"), "headerLabel", app.optString("label"), "isOpenNewUrl", 0);
        });
        b.on("getMessageAppKey", c -> {
            JSONObject message = s.messages.get(c.body.optString("msgId"));
            if (message == null || !ChatCalls.visible(s, message, c.userId())) {
                return Call.error(404, "No such message");
            }
            if (!message.has("mapAppMessageKey")) {
                message.put("mapAppMessageKey", Store.randomHex(16));
            }
            return Call.ok("key", message.getString("mapAppMessageKey"), "appURL", c.body.optString("appURL"));
        });
        b.on("setAppsToken", c -> {
            JSONObject tokens = c.user.optJSONObject("appsTokens") != null ? c.user.getJSONObject("appsTokens") : new JSONObject();
            tokens.put(c.body.optString("integrationID"), new JSONObject().put("appsToken", c.body.optString("appsToken"))
                    .put("appsSecretKey", c.body.optString("appsSecretKey")));
            c.user.put("appsTokens", tokens);
            return Call.ok();
        });
        b.on("save_location", c -> {
            // A map page's location report, signed with the web app's token (tokenKey).
            JSONObject update = c.body.getJSONObject("latLongAddressUpdate");
            Store.Session session = s.session(update.optString("tokenKey"));
            if (session == null || !session.secret.equals(update.optString("secretKey"))) {
                return Call.error(1101, "Invalid token");
            }
            s.users.get(session.userId).put("location", update.getJSONObject("currentLocation")
                    .put("recordID", update.optString("recordID")).put("date", Store.now()));
            return Call.ok();
        });
        b.on("mylist", c -> {
            // A map page's list of leads (its apiName URL): the stored places within range metres
            // of the point, each under the page's locationKey as a GeoJSON point ([lng, lat]), and
            // of those only the leads that match the page's filter settings sent along.
            if (signed(s, c.body) == null) {
                return Call.error(1101, "Invalid token");
            }
            double[] at = {Double.parseDouble(c.body.getString("lat")), Double.parseDouble(c.body.getString("long"))};
            JSONObject page = c.body.optJSONObject("refreshMapJson");
            String key = page == null ? "geoaddress" : page.optString("locationKey", "geoaddress");
            JSONArray data = new JSONArray();
            for (int i = 0; i < s.places.length(); i++) {
                JSONObject place = s.places.getJSONObject(i);
                double[] p = {place.getDouble("lat"), place.getDouble("lng")};
                JSONObject lead = new JSONObject().put("recordID", place.getString("place_id")).put("markerPopupText", place.getString("name"))
                        .put("address", place.getString("address")).put("types", place.getJSONArray("types"))
                        .put(key, new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(p[1]).put(p[0])));
                if (Places.distance(at, p) <= Double.parseDouble(c.body.optString("range", "10000")) && matches(lead, c.body)) {
                    data.put(lead);
                }
            }
            return Call.ok("data", data);
        });
        b.on("trackLocation", c -> {
            // A page's tracking URL (startOrStopCurrentLocationUpdate's apiName): the position sent
            // and the positions kept in the background, kept with the user as sent.
            Store.Session session = signed(s, c.body);
            if (session == null) {
                return Call.error(1101, "Invalid token");
            }
            JSONObject user = s.users.get(session.userId);
            JSONArray track = user.optJSONArray("track") != null ? user.getJSONArray("track") : new JSONArray();
            user.put("track", track.put(new JSONObject().put("geoaddress", c.body.getJSONObject("geoaddress"))
                    .put("locations", c.body.optJSONArray("locations") != null ? c.body.getJSONArray("locations") : new JSONArray())
                    .put("isOnline", c.body.optString("isOnline")).put("date", Store.now())));
            return Call.ok();
        });
        b.on("getSearchKeys", c -> {
            JSONObject keys = c.user.optJSONObject("searchKeys") != null ? c.user.getJSONObject("searchKeys") : new JSONObject();
            JSONArray data = new JSONArray();
            for (String key : Store.keys(keys)) {
                data.put(new JSONObject().put("searchKey", key).put("searchKeyScore", String.valueOf(keys.getInt(key))));
            }
            return Call.ok("data", data);
        });
        b.on("saveSearchKeys", c -> {
            String key = c.body.optString("searchKey").trim().toLowerCase(Locale.US);
            JSONObject keys = c.user.optJSONObject("searchKeys") != null ? c.user.getJSONObject("searchKeys") : new JSONObject();
            c.user.put("searchKeys", keys.put(key, keys.optInt(key) + 1));
            c.backend.pushAll(new JSONArray().put(c.userId()), new JSONObject().put("serverEvent", "saveSearchKeys")
                    .put("searchKey", key).put("searchKeyScore", String.valueOf(keys.getInt(key))), null);
            return Call.ok("searchKey", key, "searchKeyScore", keys.getInt(key));
        });
        b.on("updateNotifications", c -> {
            c.user.put("notificationSettings", c.body.getJSONObject("notificationSettings"));
            return Call.ok();
        });
        b.on("getUserNotificationsV2", c -> Call.ok("notificationSettings", c.user.optJSONObject("notificationSettings")));
        for (String name : new String[]{"sendUserFeedback", "putLogs", "SaveClickAnalysis"}) {
            b.on(name, c -> {
                // Kept as sent, with who sent it and when.
                synchronized (s) {
                    s.received.add(Store.copy(c.body, "token").put("call", name).put("from", c.user != null ? c.userId() : null).put("receivedDate", Store.now()));
                }
                return Call.ok();
            });
        }
    }

    static JSONObject app(Store s, String integrationId) throws JSONException {
        for (int i = 0; i < s.integrations.length(); i++) {
            if (s.integrations.getJSONObject(i).getString("integrationID").equals(integrationId)) {
                return s.integrations.getJSONObject(i);
            }
        }
        return null;
    }

    /** An app as the user sees it: its commands carry the app's id and the user's badge counts. */
    private static JSONObject integration(Call c, JSONObject app) throws JSONException {
        JSONObject json = Store.copy(app, "files");
        JSONObject badges = c.user.optJSONObject("badges");
        JSONArray commands = json.getJSONArray("commands");
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i).put("integrationID", app.getString("integrationID"));
            String key = app.getString("integrationID") + command.optString("cmd");
            if (badges != null && badges.has(key)) {
                command.put("bCnt", badges.getInt(key));
            }
        }
        return json;
    }

    /**
     * Whether a lead passes the filters a map page's settings add to its list request: each field
     * of the request that the lead also has must hold the same value (a list, the value among it).
     */
    private static boolean matches(JSONObject lead, JSONObject request) {
        for (String field : Store.keys(request)) {
            Object value = lead.opt(field);
            String wanted = request.optString(field);
            if (value instanceof JSONArray ? !Store.contains((JSONArray) value, wanted) : value != null && !String.valueOf(value).equals(wanted)) {
                return false;
            }
        }
        return true;
    }

    /** The session a map page's call is signed with (its tokenKey and secretKey), or null. */
    private static Store.Session signed(Store s, JSONObject body) {
        Store.Session session = s.session(body.optString("tokenKey"));
        return session != null && session.secret.equals(body.optString("secretKey")) ? session : null;
    }
}
