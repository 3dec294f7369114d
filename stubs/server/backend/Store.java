package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The stand-in's in-memory model, loaded from stubs/server/seed.json: teams (with their app
 * settings), users, sessions (token and secret per device), groups, messages, files,
 * integrations, tags and sign-up invitations. Records are JSON objects in the shape the app reads.
 */
public class Store {

    /** One signed-in device: what loginV2 handed out and what getUserActiveSessions lists. */
    static class Session {
        /** Stays while the token and secret are renewed. */
        final String id = randomHex(16);
        String token;
        String secret;
        String userId;
        String deviceId;
        String deviceName;
        int deviceType;
        String ip;
        long timestamp;
        String pushId;
        /** A web app's sign-in (getAuthTokenSecretKeyV2): not a device, valid until then. */
        long appExpires;
        /** When the token stops being taken (a day after it was handed out); refreshTokenV2 renews it. */
        long expires;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, JSONObject> orgs = new LinkedHashMap<>();
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, JSONObject> groups = new LinkedHashMap<>();
    final Map<String, JSONObject> messages = new LinkedHashMap<>();
    final Map<String, FileHost.StoredFile> files = new LinkedHashMap<>();
    final Map<String, JSONObject> invitations = new LinkedHashMap<>();
    /** Calls between two users, by call id: the history of both. */
    final Map<String, JSONObject> calls = new LinkedHashMap<>();
    /** Per organization: integrations, tags, content types. */
    JSONArray integrations = new JSONArray();
    JSONArray tags = new JSONArray();
    JSONArray contentTypes = new JSONArray();
    /** The places that the map services search and route between. */
    JSONArray places = new JSONArray();
    /** Feedback, logs and click analyses received, kept as sent. */
    final List<JSONObject> received = new ArrayList<>();
    File pagesDir;

    /** Reads the seed (system property backend.seed, else stubs/server/seed.json) afresh. */
    synchronized void load(Backend backend) throws IOException {
        File seedFile = new File(System.getProperty("backend.seed", "stubs/server/seed.json"));
        pagesDir = new File(seedFile.getParentFile(), "pages");
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
            orgs.clear();
            users.clear();
            sessions.clear();
            groups.clear();
            messages.clear();
            files.clear();
            invitations.clear();
            calls.clear();
            received.clear();
            index(seed.getJSONArray("organizations"), "_id", orgs);
            index(seed.getJSONArray("users"), "userID", users);
            index(seed.optJSONArray("groups"), "groupID", groups);
            index(seed.optJSONArray("messages"), "messageID", messages);
            // Files the teams hold from the start (a team's logo): their bytes beside the seed.
            JSONArray seedFiles = seed.optJSONArray("files");
            for (int i = 0; seedFiles != null && i < seedFiles.length(); i++) {
                JSONObject f = seedFiles.getJSONObject(i);
                FileHost.StoredFile file = new FileHost.StoredFile();
                file.mediaId = f.getString("mediaID");
                file.name = f.getString("name");
                file.type = f.getString("type");
                file.orgId = f.getString("organizationID");
                file.uploadDate = f.getString("uploadDate");
                file.bytes = Files.readAllBytes(new File(seedFile.getParentFile(), f.getString("path")).toPath());
                files.put(file.mediaId, file);
            }
            integrations = seed.optJSONArray("integrations");
            tags = seed.optJSONArray("tags");
            contentTypes = seed.optJSONArray("contentTypes");
            places = seed.optJSONArray("places") == null ? new JSONArray() : seed.getJSONArray("places");
        } catch (JSONException e) {
            throw new IOException("Bad seed " + seedFile + ": " + e.getMessage(), e);
        }
    }

    private static void index(JSONArray array, String key, Map<String, JSONObject> into) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            into.put(array.getJSONObject(i).getString(key), array.getJSONObject(i));
        }
    }

    synchronized Session session(String token) {
        Session session = token == null || token.isEmpty() ? null : sessions.get(token);
        long now = System.currentTimeMillis();
        return session == null || session.appExpires != 0 && session.appExpires < now || session.expires < now ? null : session;
    }

    /** Every token's time runs out now, as a day passing would; each session can still be renewed. */
    public synchronized void expireTokens() {
        for (Session session : sessions.values()) {
            session.expires = 0;
        }
    }

    synchronized Session newSession(String userId) {
        Session session = new Session();
        session.token = randomHex(32);
        session.secret = randomHex(32);
        session.userId = userId;
        session.timestamp = System.currentTimeMillis();
        session.expires = session.timestamp + 86400000L;
        sessions.put(session.token, session);
        return session;
    }

    /** The mails sent and the reports received so far, oldest first (what a test reads back). */
    public synchronized List<JSONObject> received() {
        return new ArrayList<>(received);
    }

    /** How many devices the user is signed in on (what a test reads back). */
    public synchronized int devicesOf(String userId) {
        return sessionsOf(userId).size();
    }

    /** The push tokens the user's devices registered (what a test reads back). */
    public synchronized List<String> pushIdsOf(String userId) {
        List<String> ids = new ArrayList<>();
        for (Session s : sessionsOf(userId)) {
            if (s.pushId != null && !s.pushId.isEmpty()) {
                ids.add(s.pushId);
            }
        }
        return ids;
    }

    /** The user's signed-in devices. */
    synchronized List<Session> sessionsOf(String userId) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions.values()) {
            if (s.userId.equals(userId) && s.appExpires == 0) {
                list.add(s);
            }
        }
        return list;
    }

    public synchronized JSONObject orgBySubdomain(String subdomain) {
        for (JSONObject org : orgs.values()) {
            if (org.optString("subdomain").equalsIgnoreCase(subdomain)) {
                return org;
            }
        }
        return null;
    }

    /** The users with that e-mail address, in the given team only when a subdomain is given. */
    synchronized List<JSONObject> usersByEmail(String email, String subdomain) {
        List<JSONObject> list = new ArrayList<>();
        JSONObject org = subdomain == null || subdomain.isEmpty() ? null : orgBySubdomain(subdomain);
        for (JSONObject user : users.values()) {
            if (user.optString("email").equalsIgnoreCase(email)
                    && (org == null || org.optString("_id").equals(user.optString("organizationID")))) {
                list.add(user);
            }
        }
        return list;
    }

    /** The first user with that e-mail address, as the stand-in holds it (null if none). */
    public synchronized JSONObject userByEmail(String email) {
        List<JSONObject> list = usersByEmail(email, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The stored places (the seed's, for the map web services and the leads). */
    public synchronized JSONArray places() {
        return places;
    }

    /** A stored user as the stand-in holds it (tests read what a call stored). */
    public synchronized JSONObject user(String id) {
        return users.get(id);
    }

    /** The bytes of an uploaded file by its media id (null if none; tests read what was uploaded). */
    public synchronized byte[] fileBytes(String mediaId) {
        return files.containsKey(mediaId) ? files.get(mediaId).bytes : null;
    }

    /** Whether a web app's sign-in (getAuthTokenSecretKeyV2) with this secret is still valid. */
    public synchronized boolean isAppSecretValid(String secret) {
        for (Session s : sessions.values()) {
            if (s.appExpires != 0 && s.secret.equals(secret)) {
                return session(s.token) != null;
            }
        }
        return false;
    }

    /** The stored groups, deleted ones included. */
    public synchronized List<JSONObject> groups() {
        return new ArrayList<>(groups.values());
    }

    /** The user's calls, made or received, newest first. */
    public synchronized List<JSONObject> callsOf(String userId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject call : calls.values()) {
            if (userId.equals(call.optString("callerID")) || userId.equals(call.optString("calleeID"))) {
                list.add(0, call);
            }
        }
        return list;
    }

    synchronized List<JSONObject> usersOf(String orgId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject user : users.values()) {
            if (user.optString("organizationID").equals(orgId) && !user.optBoolean("isDelete")) {
                list.add(user);
            }
        }
        return list;
    }

    /** A new id in the server's form: 8 hex digits of the time in seconds, 16 random ones. */
    static String id() {
        return String.format(Locale.US, "%08x", System.currentTimeMillis() / 1000) + randomHex(16);
    }

    static String randomHex(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return sb.toString();
    }

    static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static String now() {
        return date(System.currentTimeMillis());
    }

    /** Milliseconds of an ISO date or a number (as text or value); 0 when neither. */
    static long millis(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value == null ? "" : value.toString();
        if (text.matches("-?\\d+")) {
            return Long.parseLong(text);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** A copy of the record without the keys that never leave the server. */
    static JSONObject copy(JSONObject record, String... without) throws JSONException {
        JSONObject copy = new JSONObject(record.toString());
        for (String key : without) {
            copy.remove(key);
        }
        return copy;
    }

    static JSONArray array(Iterable<?> values) {
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(value);
        }
        return array;
    }

    static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    static void merge(JSONObject into, JSONObject from, String... keys) throws JSONException {
        for (String key : keys) {
            if (from.has(key)) {
                into.put(key, from.get(key));
            }
        }
    }

    static Iterable<String> keys(JSONObject json) {
        List<String> list = new ArrayList<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            list.add(it.next());
        }
        return list;
    }
}
