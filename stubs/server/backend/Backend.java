package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's own backend, which cannot be had: one in-memory team server on this
 * machine. Every named call is served twice with one handler: as `POST /<name>` with the JSON
 * envelope (HTTP on the JDK's server) and as an acknowledged socket.io event (second port). The
 * socket side signs clients in by their `token` query, relays `emitData` to `emitUsers` as
 * `serverEvent_<orgId>` pushes, and pushes what the server itself originates. The files host,
 * the search host and the fixed-host calls live on the HTTP port as well.
 *
 * Standalone: `mvn -q test-compile exec:java -Dbackend.port=8800` (HTTP 8800, socket.io 8801).
 * In tests: `Backend.shared()` (started once on free ports, seed reloaded by `reset()`); syncOS
 * answers with settings naming `url()` and `socketUrl()`.
 */
public class Backend {

    /** One call's handler; the reply is the envelope, `statusCode` 0 on success. */
    public interface Handler {
        JSONObject handle(Call call) throws Exception;
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static Backend shared;

    final Store store = new Store();
    final Map<String, Handler> handlers = new LinkedHashMap<>();
    private final FileHost files = new FileHost(this);
    private HttpServer http;
    private SocketIOServer socket;
    private int httpPort;
    private int socketPort;
    private final AtomicInteger serving = new AtomicInteger();
    private volatile long lastServed;

    public Backend() {
        AccountCalls.register(this);
        ChatCalls.register(this);
        PeopleCalls.register(this);
        AppCalls.register(this);
        SqlStream.register(this);
        VideoCalls.register(this);
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend().start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("backend.port", "8800")));
        System.out.println("Backend stand-in: REST, files and search at " + backend.url()
                + ", socket.io at " + backend.socketUrl() + " (POST " + backend.url() + "/syncOS first)");
    }

    /**
     * The stand-in that tests share: started once on free ports, with the seed freshly loaded.
     * The app's server setting (system property synomex.server, read when Constants loads) names
     * it; the socket address (SU) reaches the app through syncOS, or a test sets
     * Constants.ServerUrls.socketUrl to socketUrl().
     */
    public static synchronized Backend shared() throws IOException {
        if (shared == null) {
            shared = new Backend().start(0);
            System.setProperty("synomex.server", shared.url());
        }
        shared.reset();
        return shared;
    }

    /** Starts HTTP on the given port (0: a free one) and socket.io on the next free port. */
    public Backend start(int port) throws IOException {
        store.load(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serveHttp);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        httpPort = http.getAddress().getPort();
        socketPort = port == 0 ? freePort() : httpPort + 1;
        startSocket();
        return this;
    }

    public void stop() {
        if (socket != null) {
            socket.stop();
        }
        if (http != null) {
            http.stop(0);
        }
    }

    /** Reloads the seed: every account, message and file made since is dropped. */
    public void reset() throws IOException {
        store.load(this);
    }

    public String url() {
        return "http://127.0.0.1:" + httpPort;
    }

    public String socketUrl() {
        return "http://127.0.0.1:" + socketPort;
    }

    public Store store() {
        return store;
    }

    /** Whether a call is being served or was within the last given milliseconds: a client's work still going on. */
    public boolean busy(long withinMillis) {
        return serving.get() > 0 || System.currentTimeMillis() - lastServed < withinMillis;
    }

    /**
     * Runs a named call as the given user, in a session of its own, as that user's own app would
     * send it: tests act for the other people of a chat or group.
     */
    public JSONObject callAs(String userId, String name, JSONObject body) {
        Store.Session session = store.newSession(userId);
        return dispatch(new Call(this, name, body, session.token, session));
    }

    void on(String name, Handler handler) {
        handlers.put(name, handler);
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs a named call; an unknown name, a missing session or a failing handler is an error envelope. */
    JSONObject dispatch(Call call) {
        Handler handler = handlers.get(call.name);
        if (handler == null) {
            return Call.error(404, "Unknown call " + call.name);
        }
        try {
            if (!AccountCalls.PUBLIC.contains(call.name) && call.user == null) {
                // A token that names no session (ended or run out) is told to renew; no token is refused.
                return call.token == null || call.token.isEmpty() ? Call.error(401, "No token") : Call.error(1101, "Invalid token");
            }
            JSONObject reply = handler.handle(call);
            return reply != null ? reply : Call.ok();
        } catch (Exception e) {
            e.printStackTrace();
            return Call.error(500, String.valueOf(e.getMessage()));
        }
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void serveHttp(HttpExchange ex) throws IOException {
        serving.incrementAndGet();
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (files.serve(ex, path, body) || Places.serve(this, ex, path) || Videos.serve(this, ex, path, body)) {
                return;
            }
            // Named calls: the last path segment ("/loginV2", "/api/getFileMobileDetails").
            String name = path.substring(path.lastIndexOf('/') + 1);
            JSONObject json = parse(new String(body, StandardCharsets.UTF_8));
            // The token header, else the body's token (calls sent with device headers carry it there).
            String token = ex.getRequestHeaders().getFirst("token");
            token = store.session(token) != null ? token : json.optString("token", token);
            Call call = new Call(this, name, json, token, store.session(token));
            call.headers = ex.getRequestHeaders();
            call.remoteIp = ex.getRemoteAddress().getAddress().getHostAddress();
            JSONObject reply = dispatch(call);
            boolean text = call.text != null && reply.optInt("statusCode") == 0;
            send(ex, 200, text ? "text/plain; charset=utf-8" : "application/json; charset=utf-8",
                    (text ? call.text : reply.toString()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            lastServed = System.currentTimeMillis();
            serving.decrementAndGet();
        }
    }

    /** A JSON body, or a form body (a=1&b=...) with each value that is JSON taken as such. */
    private static JSONObject parse(String body) throws Exception {
        if (body.trim().isEmpty() || body.trim().startsWith("{")) {
            return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        }
        JSONObject json = new JSONObject();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "";
            json.put(java.net.URLDecoder.decode(kv[0], "UTF-8"), value.startsWith("{") ? new JSONObject(value) : value);
        }
        return json;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------------------------------
    // socket.io

    private void startSocket() {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketPort);
        config.getSocketConfig().setReuseAddress(true);
        config.setAuthorizationListener(data -> store.session(data.getSingleUrlParam("token")) != null);
        socket = new SocketIOServer(config);
        socket.addConnectListener(client -> {
            Store.Session session = store.session(client.getHandshakeData().getSingleUrlParam("token"));
            if (session != null) {
                client.set("session", session);
                client.joinRoom(session.userId);
                client.joinRoom(session.id);
                presence(session.userId, client, true);
            }
        });
        socket.addDisconnectListener(client -> {
            Store.Session session = client.get("session");
            if (session != null) {
                presence(session.userId, client, false);
            }
        });
        for (String name : handlers.keySet()) {
            socket.addEventListener(name, Object.class, (client, data, ack) -> {
                serving.incrementAndGet();
                try {
                    JSONObject json = data instanceof Map ? new JSONObject(MAPPER.writeValueAsString(data)) : new JSONObject();
                    // The payload's token, else the session the connection signed in with (its token
                    // may have been renewed since; it ends with logout or termination).
                    Store.Session session = store.session(json.optString("token"));
                    Store.Session bound = client.get("session");
                    if (session == null && bound != null && store.session(bound.token) == bound) {
                        session = bound;
                    }
                    Call call = new Call(this, name, json, session != null ? session.token
                            : bound != null ? bound.token : json.optString("token"), session);
                    call.client = client;
                    call.remoteIp = client.getRemoteAddress().toString();
                    JSONObject reply = dispatch(call);
                    if (ack.isAckRequested()) {
                        ack.sendAckData(call.text != null ? call.text : toMap(reply));
                    }
                    if (call.afterAck != null) {
                        call.afterAck.run();
                    }
                } finally {
                    lastServed = System.currentTimeMillis();
                    serving.decrementAndGet();
                }
            });
        }
        socket.start();
    }

    /** Pushes a server event to every connected client of the user, on `serverEvent_<orgId>`. */
    void push(String userId, JSONObject event) {
        JSONObject user = store.users.get(userId);
        if (socket == null || user == null) {
            return;
        }
        socket.getRoomOperations(userId).sendEvent("serverEvent_" + user.optString("organizationID"), toMap(event));
    }

    void pushAll(JSONArray userIds, JSONObject event, String except) {
        for (int i = 0; userIds != null && i < userIds.length(); i++) {
            String id = userIds.optString(i);
            if (!id.equals(except)) {
                push(id, event);
            }
        }
    }

    /**
     * A user's first connection and last disconnection: stored (isOnline, lastSeen, as
     * getUsersLastSeenV2 reads them) and told to the team as `onlineStatus`, unless the user hides
     * their last seen.
     */
    private void presence(String userId, SocketIOClient client, boolean online) {
        // Another connection of a live session of the user's: the user was and stays online.
        for (SocketIOClient other : socket.getRoomOperations(userId).getClients()) {
            Store.Session session = other.get("session");
            if (!other.getSessionId().equals(client.getSessionId()) && session != null && store.session(session.token) == session) {
                return;
            }
        }
        JSONObject user = store.users.get(userId);
        JSONArray team = new JSONArray();
        if (user == null) {
            return;
        }
        try {
            synchronized (store) {
                user.put("isOnline", online).put("lastSeen", Store.now());
                for (JSONObject other : store.usersOf(user.optString("organizationID"))) {
                    team.put(other.getString("userID"));
                }
            }
            if (PeopleCalls.lastSeenShown(user)) {
                pushAll(team, new JSONObject().put("serverEvent", "onlineStatus").put("userID", userId)
                        .put("isOnline", online).put("lastSeen", user.getString("lastSeen")), userId);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops the socket connections of a session that ended. */
    void disconnect(Store.Session session) {
        if (socket != null) {
            for (SocketIOClient client : socket.getRoomOperations(session.id).getClients()) {
                client.disconnect();
            }
        }
    }

    private static Object toMap(JSONObject json) {
        try {
            return MAPPER.readValue(json.toString(), Map.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
