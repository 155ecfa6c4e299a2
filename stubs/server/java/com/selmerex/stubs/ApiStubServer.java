// Stand-in for the app's REST API, which cannot be had. It keeps users, devices and clips in
// memory and does the work the app's callers expect (see "The server contract" in PROJECT.md).
// Tests start it in-process on a free loopback port and point ApiParams.setUrl at url().
// It is also the billing side: every device it registers answers "status":"inactive" (unpaid).
// Sign-in services are not rebuilt: users/social trusts the provider id it is given.
package com.selmerex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiStubServer {
    private static final DateTimeFormatter CREATED_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class User { long id; String email, password, fullName; }
    private static final class Device { long id, userId; String name, os, kind, regId, identification, authKey; }
    private static final class Clip { long id, userId, deviceId; String type, contentType, createdAt, url = "", text, fileName; byte[] bytes; }
    private record Reply(int status, byte[] body, String contentType) {}

    private final Map<Long, User> users = new TreeMap<>();
    private final Map<Long, Device> devices = new TreeMap<>();
    private final TreeMap<Long, Clip> clips = new TreeMap<>();
    private final Map<String, Long> socialIds = new HashMap<>(); // "provider:social_id" -> user id
    private long nextUser = 1, nextDevice = 1, nextClip = 1;

    private final HttpServer server;
    private final ExecutorService executor;

    private ApiStubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a fresh, empty server on 127.0.0.1 and a free port. */
    public static ApiStubServer start() {
        try {
            ApiStubServer s = new ApiStubServer();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the API stub server", e);
        }
    }

    /** The API base, e.g. "http://127.0.0.1:PORT/v1/". */
    public String url() {
        return base() + "v1/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- read-only views for test assertions ----

    public synchronized int clipCount() { return clips.size(); }

    /** Texts of the stored text clips, oldest first. */
    public synchronized List<String> clipTexts() {
        List<String> l = new ArrayList<>();
        for (Clip c : clips.values()) if (c.text != null && c.fileName == null) l.add(c.text);
        return l;
    }

    /** File names of the stored file clips, oldest first. */
    public synchronized List<String> fileNames() {
        List<String> l = new ArrayList<>();
        for (Clip c : clips.values()) if (c.fileName != null) l.add(c.fileName);
        return l;
    }

    public synchronized int deviceCount() { return devices.size(); }

    /** The device's name, or null when it has none or does not exist. */
    public synchronized String deviceName(long deviceId) {
        Device d = devices.get(deviceId);
        return d == null ? null : d.name;
    }

    /** The user's full name, or null when the user does not exist. */
    public synchronized String userFullName(long userId) {
        User u = users.get(userId);
        return u == null ? null : u.fullName;
    }

    // ---- HTTP ----

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
            reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
                    ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestHeaders().getFirst("Content-Type"), body);
        } catch (RuntimeException e) {
            reply = error(400, "Bad request: " + e.getMessage());
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType());
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status(), head ? -1 : reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) { if (!head) out.write(reply.body()); }
    }

    private synchronized Reply route(String method, String path, Map<String, String> q, String auth, String contentType, byte[] body) {
        if (path.startsWith("/files/") && ("GET".equals(method) || "HEAD".equals(method))) return file(path);
        if (!path.startsWith("/v1/")) return error(404, "Not found");
        String p = path.substring(4);
        if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        String[] seg = p.split("/");
        String text = new String(body, StandardCharsets.UTF_8);
        String route = method + " " + seg[0] + (seg.length > 1 ? "/" + (seg[1].matches("\\d+") ? "{id}" : seg[1]) : "");
        switch (route) {
            case "POST users": return signUp(json(text));
            case "POST users/social": return social(json(text));
            case "POST users/password": return passwordReset(json(text));
            case "POST devices": return signIn(auth, json(text));
            default: break;
        }
        Device me = deviceFor(auth);
        if (me == null) return error(401, "Unauthorized");
        long id = seg.length > 1 && seg[1].matches("\\d+") ? Long.parseLong(seg[1]) : -1;
        switch (route) {
            case "GET clipboards": return q.containsKey("latest_id") ? latest(me, q) : listClips(me, q);
            case "POST text_clipboards": return createText(me, json(text));
            case "POST image_clipboards/upload": return upload(me, contentType, body);
            case "DELETE text_clipboards/{id}": return deleteClip(me, id, "TextClipboard");
            case "DELETE image_clipboards/{id}": return deleteClip(me, id, "ImageClipboard");
            case "DELETE clipboards": return deleteClips(me, json(text));
            case "GET devices": return listDevices(me);
            case "PUT devices/{id}": return renameDevice(me, id, json(text));
            case "DELETE devices/{id}": return deleteDevice(me, id);
            case "PUT users/{id}": return renameUser(me, id, json(text));
            case "POST device/logout": me.authKey = null; return ok(List.of(Json.obj("success", true)));
            default: return error(404, "Not found");
        }
    }

    // ---- accounts and devices ----

    private Reply signUp(Map<String, Object> req) {
        Map<String, Object> u = sub(req, "user");
        String email = str(u, "email"), password = str(u, "password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty())
            return error(500, "Email and password are required");
        if (userByEmail(email) != null) return error(400, "Email has already been taken");
        User user = newUser(email, password, str(u, "full_name"));
        List<Object> devs = new ArrayList<>();
        if (u.get("devices_attributes") instanceof List<?> l)
            for (Object o : l) {
                Device d = register(user, o instanceof Map ? cast(o) : Map.of());
                devs.add(Json.obj("id", d.id, "name", d.name, "os", d.os, "identification", d.identification, "kind", d.kind, "auth_key", d.authKey));
            }
        return ok(Json.obj("id", user.id, "email", user.email, "full_name", nz(user.fullName), "devices", devs));
    }

    private Reply signIn(String auth, Map<String, Object> req) {
        User user = null;
        if (auth != null && auth.startsWith("Basic ")) {
            try {
                String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon > 0) {
                    User u = userByEmail(pair.substring(0, colon));
                    if (u != null && u.password != null && u.password.equals(pair.substring(colon + 1))) user = u;
                }
            } catch (IllegalArgumentException ignored) {
                // not Base64: treated as wrong credentials
            }
        }
        if (user == null) return error(401, "Invalid email or password");
        return ok(registration(user, register(user, sub(req, "device"))));
    }

    private Reply social(Map<String, Object> req) {
        Map<String, Object> u = sub(req, "user");
        String provider = str(u, "provider"), socialId = str(u, "social_id");
        if (provider == null || provider.isEmpty() || socialId == null || socialId.isEmpty())
            return error(422, "provider and social_id are required");
        Long userId = socialIds.get(provider + ":" + socialId);
        User user = userId == null ? null : users.get(userId);
        if (user == null) {
            String email = str(u, "email");
            user = newUser(email == null ? "" : email, null, str(u, "full_name"));
            socialIds.put(provider + ":" + socialId, user.id);
        }
        Map<String, Object> dev = Map.of();
        if (u.get("devices_attributes") instanceof List<?> l && !l.isEmpty() && l.get(0) instanceof Map) dev = cast(l.get(0));
        return ok(registration(user, register(user, dev)));
    }

    private Reply passwordReset(Map<String, Object> req) {
        String email = str(sub(req, "user"), "email");
        User u = email == null || email.isEmpty() ? null : userByEmail(email);
        if (u == null) return ok(List.of(Json.obj("success", false, "error", "No account with that e-mail")));
        return ok(List.of(Json.obj("success", true, "message", "Reset password instructions have been sent to " + u.email)));
    }

    private Reply listDevices(Device me) {
        List<Object> l = new ArrayList<>();
        for (Device d : devices.values())
            if (d.userId == me.userId) l.add(Json.obj("id", d.id, "name", d.name, "os", d.os, "kind", d.kind));
        return ok(l);
    }

    private Reply renameDevice(Device me, long id, Map<String, Object> req) {
        Device d = devices.get(id);
        if (d == null || d.userId != me.userId) return error(404, "Device not found");
        d.name = emptyToNull(str(sub(req, "device"), "name"));
        return ok(Json.obj("id", d.id, "name", d.name, "os", d.os, "kind", d.kind));
    }

    private Reply deleteDevice(Device me, long id) {
        Device d = devices.get(id);
        if (d == null || d.userId != me.userId) return error(404, "Device not found");
        devices.remove(id);
        clips.values().removeIf(c -> c.deviceId == id);
        return ok(List.of(Json.obj("success", true)));
    }

    private Reply renameUser(Device me, long id, Map<String, Object> req) {
        if (id != me.userId) return error(403, "Forbidden");
        User u = users.get(id);
        u.fullName = str(sub(req, "user"), "full_name");
        return ok(Json.obj("id", u.id, "email", u.email, "full_name", nz(u.fullName)));
    }

    private User newUser(String email, String password, String fullName) {
        User u = new User();
        u.id = nextUser++;
        u.email = email;
        u.password = password;
        u.fullName = fullName;
        users.put(u.id, u);
        return u;
    }

    /** Registers a device for the user; a device of the user with the same identification is reused. */
    private Device register(User user, Map<String, Object> attrs) {
        String identification = nz(str(attrs, "identification"));
        Device d = null;
        if (!identification.isEmpty())
            for (Device e : devices.values())
                if (e.userId == user.id && identification.equals(e.identification)) d = e;
        if (d == null) {
            d = new Device();
            d.id = nextDevice++;
            d.userId = user.id;
            d.identification = identification;
            devices.put(d.id, d);
        }
        d.name = emptyToNull(str(attrs, "name"));
        d.os = nz(str(attrs, "os"));
        d.kind = nz(str(attrs, "kind"));
        d.regId = nz(str(attrs, "reg_id"));
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        StringBuilder hex = new StringBuilder();
        for (byte b : key) hex.append(String.format("%02x", b));
        d.authKey = hex.toString();
        return d;
    }

    private static Map<String, Object> registration(User u, Device d) {
        return Json.obj("status", "inactive", "id", d.id, "name", d.name, "os", d.os, "identification", d.identification,
                "kind", d.kind, "auth_key", d.authKey, "user_id", u.id, "full_name", nz(u.fullName));
    }

    private User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private Device deviceFor(String auth) {
        if (auth == null) return null;
        String a = auth.trim();
        if (!a.startsWith("Token token=")) return null;
        String key = a.substring("Token token=".length()).replace("\"", "").trim();
        if (key.isEmpty()) return null;
        for (Device d : devices.values()) if (key.equals(d.authKey)) return d;
        return null;
    }

    // ---- clips ----

    private Reply listClips(Device me, Map<String, String> q) {
        int limit = (int) number(q.get("limit"), Integer.MAX_VALUE);
        List<Object> l = new ArrayList<>();
        for (Clip c : clips.descendingMap().values()) {
            if (l.size() >= limit) break;
            if (c.userId == me.userId) l.add(clipJson(c, false));
        }
        return ok(l);
    }

    private Reply latest(Device me, Map<String, String> q) {
        long after = number(q.get("latest_id"), 0);
        for (Clip c : clips.tailMap(after, false).values())
            if (c.userId == me.userId) return ok(List.of(clipJson(c, true)));
        return ok(List.of(Json.obj("success", false)));
    }

    private Reply createText(Device me, Map<String, Object> req) {
        String text = str(sub(req, "text_clipboard"), "text");
        if (text == null) return error(422, "text is required");
        Clip c = newClip(me, "TextClipboard", "text/plain");
        c.text = text;
        return ok(clipJson(c, false));
    }

    private Reply upload(Device me, String contentType, byte[] body) {
        String boundary = null;
        if (contentType != null)
            for (String part : contentType.split(";"))
                if (part.trim().startsWith("boundary=")) boundary = part.trim().substring(9).replace("\"", "");
        if (boundary == null) return error(422, "multipart/form-data with a boundary is required");
        String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        String delimiter = "--" + boundary;
        int pos = all.indexOf(delimiter);
        while (pos >= 0) {
            int headStart = all.indexOf("\r\n", pos) + 2;
            int headEnd = all.indexOf("\r\n\r\n", headStart);
            int next = all.indexOf("\r\n" + delimiter, headEnd);
            if (headStart < 2 || headEnd < 0 || next < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            String name = param(head, "name"), fileName = param(head, "filename"), partType = null;
            for (String line : head.split("\r\n"))
                if (line.toLowerCase().startsWith("content-type:")) partType = line.substring(13).trim();
            if ("file".equals(name) && fileName != null && !fileName.isEmpty()) {
                fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                String type = partType;
                if (type == null || type.isEmpty() || type.equalsIgnoreCase("application/octet-stream")) {
                    String guessed = URLConnection.guessContentTypeFromName(fileName);
                    type = guessed != null ? guessed : type != null && !type.isEmpty() ? type : "application/octet-stream";
                }
                Clip c = newClip(me, "ImageClipboard", type);
                c.fileName = fileName;
                c.bytes = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
                c.text = fileName;
                return ok(List.of(Json.obj("id", c.id, "device_id", c.deviceId, "file_url", fileUrl(c), "content_type", c.contentType)));
            }
            pos = next + 2;
        }
        return error(422, "a part named \"file\" with a file name is required");
    }

    private Reply deleteClip(Device me, long id, String type) {
        Clip c = clips.get(id);
        if (c == null || c.userId != me.userId || !c.type.equals(type)) return error(404, "Clipboard not found");
        clips.remove(id);
        return ok(List.of(Json.obj("success", true)));
    }

    private Reply deleteClips(Device me, Map<String, Object> req) {
        Object ids = req.get("clipboard_ids");
        List<String> list = new ArrayList<>();
        if (ids instanceof List<?> l) for (Object o : l) list.add(String.valueOf(o));
        else if (ids != null) list.addAll(List.of(String.valueOf(ids).split(",")));
        int deleted = 0;
        for (String s : list) {
            Clip c = clips.get(number(s.trim(), -1));
            if (c != null && c.userId == me.userId) { clips.remove(c.id); deleted++; }
        }
        if (deleted == 0) return error(404, "Clipboards not found");
        return ok(List.of(Json.obj("success", true, "deleted", deleted)));
    }

    private Reply file(String path) {
        String[] seg = path.split("/"); // "", "files", id, name
        Clip c = seg.length >= 3 && seg[2].matches("\\d+") ? clips.get(Long.parseLong(seg[2])) : null;
        if (c == null || c.bytes == null) return error(404, "File not found");
        return new Reply(200, c.bytes, c.contentType);
    }

    private Clip newClip(Device me, String type, String contentType) {
        Clip c = new Clip();
        c.id = nextClip++;
        c.userId = me.userId;
        c.deviceId = me.id;
        c.type = type;
        c.contentType = contentType;
        c.createdAt = ZonedDateTime.now(ZoneOffset.UTC).format(CREATED_AT);
        clips.put(c.id, c);
        return c;
    }

    private Map<String, Object> clipJson(Clip c, boolean withSuccess) {
        Map<String, Object> m = withSuccess ? Json.obj("success", true) : Json.obj();
        m.putAll(Json.obj("id", c.id, "device_id", c.deviceId, "type", c.type, "content_type", c.contentType,
                "created_at", c.createdAt, "url", c.url));
        if (c.fileName != null) m.put("file_url", fileUrl(c));
        else m.put("text", c.text);
        return m;
    }

    private String fileUrl(Clip c) {
        return base() + "files/" + c.id + "/" + URLEncoder.encode(c.fileName, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // ---- small helpers ----

    private static Reply ok(Object json) {
        return new Reply(200, Json.write(json).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Reply error(int status, String message) {
        byte[] b = Json.write(List.of(Json.obj("success", false, "status", status, "error", message))).getBytes(StandardCharsets.UTF_8);
        return new Reply(status, b, "application/json; charset=utf-8");
    }

    private static Map<String, Object> json(String text) {
        if (text.isBlank()) return new HashMap<>();
        Object o = Json.parse(text);
        if (!(o instanceof Map)) throw new IllegalArgumentException("a JSON object is expected");
        return cast(o);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    private static Map<String, Object> sub(Map<String, Object> m, String key) {
        return m.get(key) instanceof Map ? cast(m.get(key)) : Map.of();
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v instanceof Double d && d == Math.rint(d)) return String.valueOf(d.longValue());
        return v == null ? null : String.valueOf(v);
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private static String emptyToNull(String s) { return s == null || s.isEmpty() ? null : s; }

    private static long number(String s, long fallback) {
        try { return s == null ? fallback : Long.parseLong(s.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    /** A parameter of the part's Content-Disposition line, e.g. name or filename. */
    private static String param(String head, String name) {
        for (String line : head.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String piece : line.split(";")) {
                String t = piece.trim();
                if (t.startsWith(name + "=")) return t.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }
}
