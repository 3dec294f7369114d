package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The files host and the other plain-HTTP paths of the stand-in: uploads (multipart, or the
 * cloud imports' raw body), downloads by media id, thumbnails under /images/, the web apps'
 * pages (one by one, or an app's pages as a zip), the search host's /_search, and the public-IP
 * lookup (GET /, the caller's address).
 */
class FileHost {

    /** One uploaded file. */
    static class StoredFile {
        String mediaId;
        String name;
        String type;
        String ownerId;
        String orgId;
        String uploadDate;
        byte[] bytes;
    }

    private final Backend backend;

    FileHost(Backend backend) {
        this.backend = backend;
    }

    /** Serves the request when the path is one of the host's; false for a named call. */
    boolean serve(HttpExchange ex, String path, byte[] body) throws IOException, JSONException {
        Store s = backend.store;
        String method = ex.getRequestMethod();
        if (path.equals("/") && method.equals("GET")) {
            Backend.send(ex, 200, "text/plain", ex.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8));
            return true;
        }
        if (path.startsWith("/pages/")) {
            byte[] page = page(URLDecoder.decode(path.substring("/pages/".length()), "UTF-8"));
            Backend.send(ex, page == null ? 404 : 200, path.endsWith(".zip") ? "application/zip" : "text/html; charset=utf-8",
                    page == null ? new byte[0] : page);
            return true;
        }
        if (path.endsWith("/_search")) {
            String token = ex.getRequestHeaders().getFirst("token");
            Store.Session session = s.session(token);
            JSONObject reply = token != null && session == null ? null : Search.run(s, session == null ? null
                    : s.users.get(session.userId), new JSONObject(new String(body, StandardCharsets.UTF_8)), ex.getRequestURI().getQuery());
            Backend.send(ex, reply == null ? 401 : 200, "application/json; charset=utf-8",
                    (reply == null ? Call.error(1101, "Invalid token") : reply).toString().getBytes(StandardCharsets.UTF_8));
            return true;
        }
        String last = path.substring(path.lastIndexOf('/') + 1);
        boolean upload = last.equals("upload") || last.equals("googleupload") || last.equals("onedriveupload") || last.equals("dropboxupload");
        if (!upload && !last.equals("download") && !path.startsWith("/images/")) {
            return false;
        }
        Store.Session session = s.session(ex.getRequestHeaders().getFirst("token"));
        // A thumbnail is fetched without a token; its path names the team (/images/<orgId>/large/<name>).
        String[] parts = path.split("/");
        String thumbOrg = !upload && path.startsWith("/images/") && parts.length > 2 && s.orgs.containsKey(parts[2]) ? parts[2] : null;
        if (session == null && thumbOrg == null) {
            Backend.send(ex, 401, "application/json", Call.error(1101, "Invalid token").toString().getBytes(StandardCharsets.UTF_8));
            return true;
        }
        JSONObject user = session == null ? new JSONObject().put("organizationID", thumbOrg) : s.users.get(session.userId);
        if (upload) {
            StoredFile file = upload(ex, body);
            file.ownerId = session.userId;
            file.orgId = user.getString("organizationID");
            synchronized (s) {
                s.files.put(file.mediaId, file);
            }
            Backend.send(ex, 200, "application/json", Call.ok("mediaID", file.mediaId, "filename", file.name,
                    "size", file.bytes.length).toString().getBytes(StandardCharsets.UTF_8));
            return true;
        }
        // A download names the file by its media id; a thumbnail by the last part of its path.
        String id = last.equals("download") ? ex.getRequestHeaders().getFirst("mediaID") : URLDecoder.decode(last, "UTF-8");
        StoredFile file = find(s, id);
        if (file == null || !file.orgId.equals(user.getString("organizationID"))) {
            Backend.send(ex, 404, "text/plain", ("No file " + id).getBytes(StandardCharsets.UTF_8));
        } else {
            Backend.send(ex, 200, file.type, file.bytes);
        }
        return true;
    }

    private static StoredFile find(Store s, String id) {
        synchronized (s) {
            if (s.files.containsKey(id)) {
                return s.files.get(id);
            }
            for (StoredFile file : s.files.values()) {
                if (file.name.equals(id)) {
                    return file;
                }
            }
        }
        return null;
    }

    /** The file of an upload: the multipart body's file part, or the whole body (cloud imports). */
    private static StoredFile upload(HttpExchange ex, byte[] body) {
        StoredFile file = new StoredFile();
        String key = ex.getRequestHeaders().getFirst("key");
        file.mediaId = key != null && !key.isEmpty() ? key : Store.id();
        file.name = ex.getRequestHeaders().getFirst("filename") != null ? ex.getRequestHeaders().getFirst("filename") : file.mediaId;
        file.type = ex.getRequestHeaders().getFirst("contenttype") != null ? ex.getRequestHeaders().getFirst("contenttype") : "application/octet-stream";
        file.uploadDate = Store.now();
        file.bytes = body;
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/") && contentType.contains("boundary=")) {
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0 || !part.substring(0, headerEnd).contains("filename=")) {
                    continue;
                }
                String headers = part.substring(0, headerEnd);
                String name = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                if (!name.isEmpty()) {
                    file.name = name;
                }
                if (headers.contains("Content-Type:")) {
                    file.type = headers.replaceAll("(?s).*Content-Type:\\s*([^\\r\\n]+).*", "$1").trim();
                }
                String content = part.substring(headerEnd + 4);
                content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
                file.bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return file;
    }

    /** A page of stubs/server/pages, or "<integrationID>.zip": that app's pages in one zip. */
    private byte[] page(String name) throws IOException, JSONException {
        File dir = backend.store.pagesDir;
        if (name.contains("/") || name.contains("..")) {
            return null;
        }
        if (!name.endsWith(".zip")) {
            File file = new File(dir, name);
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        }
        JSONObject app = AppCalls.app(backend.store, name.substring(0, name.length() - 4));
        JSONArray files = app == null ? null : app.optJSONArray("files");
        if (files == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String page : Store.strings(files)) {
                zip.putNextEntry(new ZipEntry(page));
                zip.write(Files.readAllBytes(new File(dir, page).toPath()));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
