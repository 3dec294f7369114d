package backend;

import com.corundumstudio.socketio.SocketIOClient;
import com.sun.net.httpserver.Headers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One named call as it reached the stand-in (over HTTP or socket.io): its name, JSON body, the
 * session its token names (null when none), and the envelope helpers the handlers answer with.
 */
public class Call {

    final Backend backend;
    final Store store;
    final String name;
    final JSONObject body;
    final String token;
    final Store.Session session;
    /** The signed-in user's record, or null. */
    final JSONObject user;
    Headers headers;
    SocketIOClient client;
    String remoteIp;
    /** Runs once the socket ack is sent (e.g. dropping the connection that asked for it). */
    Runnable afterAck;
    /** A reply sent as plain text instead of the envelope (the SQL streams). */
    String text;

    Call(Backend backend, String name, JSONObject body, String token, Store.Session session) {
        this.backend = backend;
        this.store = backend.store;
        this.name = name;
        this.body = body;
        this.token = token;
        this.session = session;
        this.user = session == null ? null : store.users.get(session.userId);
    }

    String userId() {
        return user.optString("userID");
    }

    String orgId() {
        return user.optString("organizationID");
    }

    /** A request header (HTTP only), or null. */
    String header(String name) {
        return headers == null ? null : headers.getFirst(name);
    }

    static JSONObject ok() {
        return envelope(0);
    }

    /** A success envelope with the given key/value pairs. */
    static JSONObject ok(Object... pairs) throws JSONException {
        JSONObject json = envelope(0);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    static JSONObject error(int statusCode, String message) {
        JSONObject json = envelope(statusCode);
        try {
            json.put("errorMessage", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static JSONObject envelope(int statusCode) {
        try {
            return new JSONObject().put("statusCode", statusCode);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
