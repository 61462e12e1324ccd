/*
 * DriveStub: a small stand-in for Google's Drive v3 REST server, for tests on this machine (it is not Google's).
 * Written from the calls the app makes through the real Drive client (DriveServiceHelper): files.list with the q forms
 * it builds (name=, mimeType=, 'id' in parents, trashed=, joined by and) and fields/pageSize/pageToken (a nextPageToken
 * while more match, when fields asks for it); files.create of metadata and of content (the client's resumable upload);
 * files.get of metadata and of content (alt=media, under /download/); files.delete. Files live in memory; a file created
 * without parents is in 'root'; one is in the trash when its metadata says trashed true. Requests need a Bearer token.
 * Use: DriveStub d = new DriveStub(); GoogleDriveHndl.drive_root_url.set(d.url()); ... d.stop();
 */
package com.talmezo.renta;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Serves Drive v3 JSON from two in-memory maps, keyed by ids handed out from one counter, and
 * handles each request under the instance lock, so test code reading files or calling inFolder
 * sees a consistent state. Every request passes through handle, which dispatches on path and
 * method; bad numbers, bad q terms and unknown parents become 400, and other exceptions become
 * 500.
 */
public class DriveStub {
    public final Map<String, JsonObject> files = new LinkedHashMap<>(); // id -> metadata
    public final Map<String, byte[]> contents = new HashMap<>();        // id -> bytes
    private final Map<String, Object[]> uploads = new HashMap<>();      // upload_id -> {metadata, bytes so far}
    private final HttpServer server;
    private int next = 0;

    public DriveStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> { synchronized (this) { handle(ex); } });
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() { server.stop(0); }

    /** The metadata of what lies in the folders with this name. */
    public synchronized List<JsonObject> inFolder(String name) {
        List<JsonObject> res = new ArrayList<>();
        for (JsonObject f : files.values())
            for (String p : parents(f))
                if (files.containsKey(p) && name.equals(files.get(p).get("name").getAsString())) res.add(f);
        return res;
    }

    private static List<String> parents(JsonObject f) {
        List<String> res = new ArrayList<>();
        for (JsonElement p : f.getAsJsonArray("parents")) res.add(p.getAsString());
        return res;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), m = ex.getRequestMethod(), rawQ = ex.getRequestURI().getRawQuery();
            Map<String, String> p = params(rawQ);
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            byte[] body = in.readAllBytes();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any Bearer token is accepted here, whereas real Drive checks the token and answers
            // 401 for one it does not accept.
            if (auth == null || !auth.startsWith("Bearer ")) { error(ex, 401, "Login Required."); return; }
            if (path.equals("/drive/v3/files") && m.equals("GET")) {
                int max = p.containsKey("pageSize") ? Integer.parseInt(p.get("pageSize")) : 100, n = 0;
                int from = p.containsKey("pageToken") ? Integer.parseInt(p.get("pageToken")) : 0;
                JsonArray arr = new JsonArray();
                for (JsonObject f : files.values())
                    if (matches(f, p.get("q")) && n++ >= from && arr.size() < max) arr.add(out(f, p.get("fields")));
                JsonObject res = new JsonObject();
                if (n > from + max && (p.get("fields") == null || p.get("fields").contains("nextPageToken")))
                    res.addProperty("nextPageToken", "" + (from + max));
                // kind and incompleteSearch are always added, even when fields asks only for
                // nextPageToken and files; Drive would leave them out.
                res.addProperty("kind", "drive#fileList");
                res.addProperty("incompleteSearch", false);
                res.add("files", arr);
                send(ex, 200, res);
            } else if (path.equals("/drive/v3/files") && m.equals("POST")) {
                send(ex, 200, out(create(json(body), null, "application/octet-stream"), p.get("fields")));
            } else if (path.equals("/upload/drive/v3/files") && m.equals("POST") && "resumable".equals(p.get("uploadType"))) {
                String id = "u" + (++next);
                JsonObject meta = body.length > 0 ? json(body) : new JsonObject();
                String type = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
                uploads.put(id, new Object[]{meta, new ByteArrayOutputStream(), type != null ? type : "application/octet-stream"});
                ex.getResponseHeaders().set("Location", url() + "upload/drive/v3/files?" + rawQ + "&upload_id=" + id);
                send(ex, 200, (byte[]) null);
            } else if (path.equals("/upload/drive/v3/files") && m.equals("PUT") && uploads.containsKey(p.get("upload_id"))) {
                Object[] u = uploads.get(p.get("upload_id"));
                ByteArrayOutputStream got = (ByteArrayOutputStream) u[1];
                got.write(body);
                String range = ex.getRequestHeaders().getFirst("Content-Range"); // bytes a-b/total or bytes */total
                if (range != null && !range.endsWith("/*") && got.size() < Long.parseLong(range.substring(range.indexOf('/') + 1))) {
                    ex.getResponseHeaders().set("Range", "bytes=0-" + (got.size() - 1));
                    send(ex, 308, (byte[]) null);
                    return;
                }
                uploads.remove(p.get("upload_id"));
                send(ex, 200, out(create((JsonObject) u[0], got.toByteArray(), (String) u[2]), p.get("fields")));
            } else if (path.startsWith("/drive/v3/files/") || path.startsWith("/download/drive/v3/files/")) {
                String id = path.substring(path.indexOf("/files/") + "/files/".length());
                JsonObject f = files.get(id);
                if (f == null) { error(ex, 404, "File not found: " + id + "."); return; }
                // PATCH gets 405 here, so neither files.update nor trashing an existing file works
                // as it does on Drive. DELETE removes only the file itself, so its children keep a
                // parent id that no longer exists, whereas Drive also deletes the descendants of a
                // folder that the user owns.
                if (m.equals("DELETE")) {
                    files.remove(id);
                    contents.remove(id);
                    send(ex, 204, (byte[]) null);
                } else if (m.equals("GET") && "media".equals(p.get("alt"))) {
                    if (!contents.containsKey(id)) { error(ex, 403, "Only files with binary content can be downloaded."); return; }
                    ex.getResponseHeaders().set("Content-Type", f.get("mimeType").getAsString());
                    send(ex, 200, contents.get(id));
                } else if (m.equals("GET")) {
                    send(ex, 200, out(f, p.get("fields")));
                } else error(ex, 405, "Method not allowed.");
            } else error(ex, 404, "Not found: " + m + " " + path);
        } catch (IllegalArgumentException e) {
            error(ex, 400, "Invalid Value: " + e.getMessage());
        } catch (Exception e) {
            error(ex, 500, e.toString());
        }
    }

    private JsonObject create(JsonObject meta, byte[] content, String type) {
        String id = "f" + (++next);
        JsonObject f = meta.deepCopy();
        f.addProperty("kind", "drive#file");
        f.addProperty("id", id);
        if (!f.has("name")) f.addProperty("name", "Untitled");
        if (!f.has("mimeType")) f.addProperty("mimeType", type);
        // The alias 'root' is stored as given, whereas Drive lists the root folder's actual id in
        // parents.
        if (!f.has("parents")) { JsonArray root = new JsonArray(); root.add("root"); f.add("parents", root); }
        for (String p : parents(f))
            if (!p.equals("root") && !files.containsKey(p)) throw new IllegalArgumentException("no parent " + p);
        if (content != null) { f.addProperty("size", "" + content.length); contents.put(id, content); }
        files.put(id, f);
        return f;
    }

    // One term of q: 'x' in parents | field = 'x' | field != 'x' | field = true/false, the next ones joined by "and".
    private static final Pattern TERM = Pattern.compile(
            "\\s*(and\\s+)?(?:'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|(\\w+)\\s*(!?=)\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(true|false)))\\s*");

    private static boolean matches(JsonObject f, String q) {
        if (q == null) return true;
        Matcher t = TERM.matcher(q);
        boolean all = true;
        for (int at = 0; at < q.length(); at = t.end()) {
            t.region(at, q.length());
            // Only the term forms above, joined by and, are parsed; or, not, contains and the
            // other operators Drive accepts give 400 here.
            if (!t.lookingAt() || (at > 0) != (t.group(1) != null)) throw new IllegalArgumentException("q: " + q);
            if (t.group(2) != null) {
                all &= parents(f).contains(unq(t.group(2)));
            } else {
                String want = t.group(5) != null ? unq(t.group(5)) : t.group(6), field = t.group(3);
                String have = f.has(field) ? f.get(field).getAsString() : field.equals("trashed") ? "false" : null;
                all &= want.equals(have) == t.group(4).equals("=");
            }
        }
        return all;
    }

    private static String unq(String s) { return s.replaceAll("\\\\(.)", "$1"); }

    // The fields the request asks for ("id", "id, parents", "files(id,name)", "nextPageToken,files(id)"); without fields Drive gives these four.
    private static JsonObject out(JsonObject f, String fields) {
        Set<String> want = fields == null ? new HashSet<>(Arrays.asList("kind", "id", "name", "mimeType"))
                : new HashSet<>(Arrays.asList(fields.replaceAll("^.*files\\((.*)\\).*$", "$1").split("\\s*,\\s*")));
        JsonObject res = new JsonObject();
        for (Map.Entry<String, JsonElement> e : f.entrySet())
            if (want.contains("*") || want.contains(e.getKey())) res.add(e.getKey(), e.getValue());
        return res;
    }

    private static JsonObject json(byte[] b) { return JsonParser.parseString(new String(b, StandardCharsets.UTF_8)).getAsJsonObject(); }

    private static Map<String, String> params(String rawQ) {
        Map<String, String> res = new HashMap<>();
        if (rawQ != null)
            for (String kv : rawQ.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) res.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        return res;
    }

    private void error(HttpExchange ex, int code, String msg) throws IOException {
        JsonObject e = new JsonObject(), res = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", msg);
        res.add("error", e);
        send(ex, code, res);
    }

    private static void send(HttpExchange ex, int code, JsonObject o) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(ex, code, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] b) throws IOException {
        ex.sendResponseHeaders(code, b == null || b.length == 0 ? -1 : b.length);
        if (b != null && b.length > 0) ex.getResponseBody().write(b);
        ex.close();
    }
}
