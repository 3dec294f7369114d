package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * The video host's resumable upload (POST /upload/youtube/v3/videos?uploadType=resumable with the
 * video's metadata, then PUT of its bytes to the session address it answers): a bearer token is
 * required, the video is kept with the files under its new id, and the video resource is answered
 * with that id.
 */
class Videos {

    /** Uploads begun and not finished: their metadata, content type and bytes so far. */
    private static final Map<String, Object[]> pending = new ConcurrentHashMap<>();

    /** Serves the request when its path is the video upload's; false otherwise. */
    static boolean serve(Backend backend, HttpExchange ex, String path, byte[] body) throws IOException, JSONException {
        if (!path.equals("/upload/youtube/v3/videos")) {
            return false;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            Backend.send(ex, 401, "application/json", "{\"error\":{\"code\":401}}".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        String query = String.valueOf(ex.getRequestURI().getRawQuery());
        if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = Backend.readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        if (ex.getRequestMethod().equals("POST")) {
            String id = Store.randomHex(16);
            JSONObject video = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            pending.put(id, new Object[]{video, ex.getRequestHeaders().getFirst("X-Upload-Content-Type"), new ByteArrayOutputStream()});
            ex.getResponseHeaders().set("Location", backend.url() + path + "?uploadType=resumable&upload_id=" + id);
            Backend.send(ex, 200, "application/json", new byte[0]);
            return true;
        }
        String id = query.replaceFirst(".*upload_id=([0-9a-f]+).*", "$1");
        Object[] upload = pending.get(id);
        if (upload == null) {
            Backend.send(ex, 404, "text/plain", ("No upload " + id).getBytes(StandardCharsets.UTF_8));
            return true;
        }
        ByteArrayOutputStream bytes = (ByteArrayOutputStream) upload[2];
        bytes.write(body);
        // A chunk short of the whole ("bytes 0-99/1000") is acknowledged with the range held so far.
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? "*" : range.substring(range.lastIndexOf('/') + 1);
        if (!total.equals("*") && bytes.size() < Long.parseLong(total)) {
            ex.getResponseHeaders().set("Range", "bytes=0-" + (bytes.size() - 1));
            Backend.send(ex, 308, "text/plain", new byte[0]);
            return true;
        }
        pending.remove(id);
        JSONObject video = (JSONObject) upload[0];
        FileHost.StoredFile file = new FileHost.StoredFile();
        file.mediaId = Store.randomHex(11);
        file.name = video.optJSONObject("snippet") != null ? video.getJSONObject("snippet").optString("title", file.mediaId) : file.mediaId;
        file.type = upload[1] != null ? (String) upload[1] : "video/*";
        file.ownerId = "";
        file.orgId = "";
        file.uploadDate = Store.now();
        file.bytes = bytes.toByteArray();
        synchronized (backend.store) {
            backend.store.files.put(file.mediaId, file);
        }
        video.put("kind", "youtube#video").put("id", file.mediaId);
        Backend.send(ex, 200, "application/json; charset=utf-8", video.toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }
}
