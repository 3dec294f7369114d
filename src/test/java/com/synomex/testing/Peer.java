package com.synomex.testing;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The other side of a conversation: another seeded user's device as the stand-in sees it, signed
 * in by loginV2 and connected on its own socket. It sends named calls as acknowledged events and
 * keeps every serverEvent pushed to it.
 */
public class Peer {

    public final String userId;
    public final String orgId;
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final String token;
    private final String url;
    private final Socket socket;

    public Peer(Backend backend, String email, String password, String team) throws Exception {
        JSONObject body = new JSONObject().put("email", email).put("password", password).put("domain", team)
                .put("deviceId", "peer-" + email);
        Request request = new Request.Builder().url(backend.url() + "/loginV2")
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        JSONObject reply = new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
        assertEquals("peer loginV2: " + reply, 0, reply.getInt("statusCode"));
        userId = reply.getString("userId");
        orgId = reply.getJSONObject("organization").optString("_id", reply.getJSONObject("user").optString("organizationID"));
        token = reply.getString("token");
        url = backend.url();
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.query = "token=" + token;
        // Straight on the websocket: a call sent while polling upgrades to it could be lost.
        options.transports = new String[]{WebSocket.NAME};
        socket = IO.socket(backend.socketUrl(), options);
        final LinkedBlockingQueue<Boolean> connected = new LinkedBlockingQueue<>();
        socket.on(Socket.EVENT_CONNECT, args -> connected.add(true));
        socket.on("serverEvent_" + orgId, args -> events.add((JSONObject) args[0]));
        socket.connect();
        assertNotNull("peer socket", connected.poll(10, TimeUnit.SECONDS));
    }

    /** Sends a named call with this peer's token and waits for its acknowledgement. */
    public JSONObject call(String name, JSONObject body) throws Exception {
        final LinkedBlockingQueue<Object> reply = new LinkedBlockingQueue<>();
        socket.emit(name, body.put("token", token), (Ack) args -> reply.add(args[0]));
        Object answer = reply.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer to " + name, answer);
        return (JSONObject) answer;
    }

    /** The first event pushed to this peer whose serverEvent is the given name (drives the main looper while it waits). */
    public JSONObject event(String serverEvent) throws Exception {
        AppTest.waitUntil(serverEvent + " at the peer", () -> find(serverEvent) != null);
        return find(serverEvent);
    }

    private JSONObject find(String serverEvent) {
        List<JSONObject> found = events(serverEvent);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The events pushed so far whose serverEvent is the given name, in order. */
    public List<JSONObject> events(String serverEvent) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : events) {
            if (serverEvent.equals(event.optString("serverEvent"))) {
                found.add(event);
            }
        }
        return found;
    }

    /** Uploads a file to the files host as this user's app does (POST /upload, headers token, key and filename); returns its media id. */
    public String upload(String mediaId, String fileName, byte[] bytes) throws Exception {
        Request request = new Request.Builder().url(url + "/upload").header("token", token).header("key", mediaId).header("filename", fileName)
                .post(RequestBody.create(MediaType.parse("application/octet-stream"), bytes)).build();
        JSONObject reply = new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
        assertEquals("upload: " + reply, 0, reply.getInt("statusCode"));
        return reply.getString("mediaID");
    }

    /** The file's bytes as this user's app downloads them (GET /download, headers token and mediaID). */
    public byte[] download(String mediaId) throws Exception {
        Request request = new Request.Builder().url(url + "/download").header("token", token)
                .header("downloadmediatype", "chatmedia").header("mediaID", mediaId).build();
        okhttp3.Response reply = new OkHttpClient().newCall(request).execute();
        assertEquals("download " + mediaId, 200, reply.code());
        return reply.body().bytes();
    }

    public void close() {
        socket.close();
    }
}
