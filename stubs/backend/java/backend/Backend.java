// Part of the test stand-in for the app's backend (stubs/backend): the HTTPS API, its routing and
// handlers. It replaces https://api.chat.example/v4.0 and wss://ws.chat.example/ws/v4.0 in tests.
package backend;

import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;

import javax.net.ssl.*;

import com.sun.net.httpserver.*;

import backend.Store.Room;
import backend.Store.User;

/** A small working replacement for the app's backend; everything is kept in memory. */
public final class Backend {
    private static final Set<String> MESSAGE_TYPES = Set.of("text", "sticker", "photo", "audio");
    /** Exactly what the app's audio download accepts (no charset), and the image types. */
    private static final Map<String, String> CONTENT_TYPES = Map.of("mp4", "audio/mp4", "m4a", "audio/mp4",
            "mp3", "audio/mpeg", "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png");

    /** An answer with a 4xx status and {"error_code", "description"}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;

        ApiError(int status, int code, String description) {
            super(description);
            this.status = status;
            this.code = code;
        }
    }

    /** One API call: method, path below /v4.0/ split at '/', query, JSON body and file parts. */
    private static final class Request {
        String method;
        String[] path;
        Map<String, String> query;
        Map<String, Object> json = new LinkedHashMap<>();
        Map<String, Multipart.Part> parts = new HashMap<>();
        User me;

        /** Whether method and path match; "*" matches any one segment. */
        boolean is(String method, String... pattern) {
            if (!this.method.equals(method) || path.length != pattern.length) return false;
            for (int k = 0; k < pattern.length; k++) {
                if (!pattern[k].equals("*") && !pattern[k].equals(path[k])) return false;
            }
            return true;
        }
    }

    private final Store store = new Store();
    private HttpsServer http;
    private EventSocket socket;
    private ExecutorService pool;

    private Backend() {
    }

    /** Starts the API (HTTPS) on apiAddress and the WebSocket (WSS) on wsAddress, both with the given TLS context. */
    public static Backend start(InetSocketAddress apiAddress, InetSocketAddress wsAddress, SSLContext sslContext) throws Exception {
        Backend b = new Backend();
        b.store.loadStickers(new File(System.getProperty("backend.stickers", "src/main/assets/stickers")));
        b.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        b.http = HttpsServer.create(apiAddress, 0);
        b.http.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        b.http.createContext("/", b::handle);
        b.http.setExecutor(b.pool);
        b.http.start();
        b.socket = new EventSocket(b.store);
        b.store.listener = b.socket;
        try {
            b.socket.startAndWait(wsAddress, sslContext);
        } catch (Exception e) {
            b.stop();
            throw e;
        }
        log("API on https://" + apiAddress.getHostString() + ":" + apiAddress.getPort() + "/v4.0, WebSocket on wss://"
                + wsAddress.getHostString() + ":" + wsAddress.getPort() + "/ws/v4.0");
        return b;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (socket != null) socket.shutdown();
        if (pool != null) pool.shutdownNow();
        log("stopped");
    }

    /** The migration key issued to the account with this user id (also printed in the log when the account is made). */
    public String migrationKeyOf(String userId) {
        synchronized (store) {
            User u = store.users.get(userId);
            return u == null ? null : u.migrationKey;
        }
    }

    /** Loads a PKCS12 keystore (path, password) into an SSLContext for the server. */
    public static SSLContext sslContext(File keyStore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Standalone start: system properties backend.keystore, backend.password (default "howler"), backend.api (default 127.0.0.2:443), backend.ws (default 127.0.0.3:443); runs until killed. */
    public static void main(String[] args) throws Exception {
        String keyStore = System.getProperty("backend.keystore");
        if (keyStore == null) {
            System.err.println("[backend] set -Dbackend.keystore=<PKCS12 file> (and -Dbackend.password)");
            System.exit(2);
        }
        SSLContext ssl = sslContext(new File(keyStore), System.getProperty("backend.password", "howler").toCharArray());
        Backend backend = start(address(System.getProperty("backend.api", "127.0.0.2:443")),
                address(System.getProperty("backend.ws", "127.0.0.3:443")), ssl);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        new CountDownLatch(1).await();
    }

    private static InetSocketAddress address(String hostAndPort) {
        int colon = hostAndPort.lastIndexOf(':');
        return new InetSocketAddress(hostAndPort.substring(0, colon), Integer.parseInt(hostAndPort.substring(colon + 1)));
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            log(ex.getRequestMethod() + " " + path + " (" + body.length + " bytes)");
            // Requests under /1/ are answered without looking at any header, so no application id
            // or key is needed, whereas Parse refuses a request whose application id header is
            // missing or wrong and answers 403 with an "unauthorized" error.
            if (path.startsWith("/1/")) {
                Object answer;
                synchronized (store) {
                    answer = parseApi(ex.getRequestMethod(), path, body);
                }
                replyJson(ex, ex.getRequestMethod().equals("POST") ? 201 : 200, answer);
                return;
            }
            if (!path.startsWith("/v4.0/")) throw new ApiError(404, 40400, "Unknown path " + path);
            path = path.substring("/v4.0/".length());
            if (ex.getRequestMethod().equals("GET")) {
                byte[] file;
                synchronized (store) {
                    file = store.files.get(path);
                }
                if (file != null) {
                    ex.getResponseHeaders().set("Content-Type", contentType(path));
                    reply(ex, 200, file);
                    return;
                }
            }
            refuseOldApp(ex.getRequestHeaders().getFirst("User-Agent"));
            Request r = new Request();
            r.method = ex.getRequestMethod();
            r.path = path.split("/");
            r.query = query(ex.getRequestURI().getRawQuery());
            readBody(r, body, ex.getRequestHeaders().getFirst("Content-Type"));
            Object answer;
            synchronized (store) {
                answer = route(r);
            }
            replyJson(ex, 200, answer);
        } catch (ApiError e) {
            log("  -> " + e.status + " " + e.code + " " + e.getMessage());
            replyJson(ex, e.status, Json.obj("error_code", e.code, "description", e.getMessage()));
        } catch (Throwable t) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            log("  -> 500 " + trace);
            replyJson(ex, 500, Json.obj("error_code", 50000, "description", "Internal error: " + t));
        } finally {
            ex.close();
        }
    }

    /**
     * Parse's API (api.parse.com/1/), as far as the app uses it: saving this device's installation.
     * POST creates it and answers its objectId; PUT to /1/classes/_Installation/{objectId} updates it.
     */
    private Object parseApi(String method, String path, byte[] body) {
        // The body's fields are read only to log installationId and are never kept, so a later
        // read of the installation could not return them; Parse saves the posted fields on the
        // installation object.
        Map<String, Object> fields = body.length == 0 ? new HashMap<>() : Json.parseObject(new String(body, StandardCharsets.UTF_8));
        String[] parts = path.split("/");
        if (parts.length < 4 || !parts[2].equals("classes") || !parts[3].equals("_Installation")) {
            // An unknown path here fails the same way as this class's own API, with error_code and
            // description (40400) in the body; Parse's error bodies carry "code" and "error"
            // instead.
            throw new ApiError(404, 40400, "Unknown Parse path " + path);
        }
        String time = java.time.Instant.ofEpochMilli(store.now()).toString();
        if (method.equals("POST") && parts.length == 4) {
            String objectId = store.nextId("pi");
            log("parse installation " + objectId + " for device " + fields.get("installationId"));
            return Json.obj("objectId", objectId, "createdAt", time);
        }
        // Any objectId is accepted and answered with a fresh updatedAt, even one that no POST ever
        // issued, and nothing is changed; Parse answers an update of an object that does not exist
        // with an "object not found" error (code 101).
        if (method.equals("PUT") && parts.length == 5) {
            return Json.obj("updatedAt", time);
        }
        throw new ApiError(404, 40400, "Unknown Parse request " + method + " " + path);
    }

    /** The oldest app version the stand-in serves; an older one is told to update (41000). */
    private static final int[] MIN_APP_VERSION = {1, 0};

    private static void refuseOldApp(String userAgent) {
        if (userAgent == null || !userAgent.startsWith("Howler/")) return;
        String[] version = userAgent.substring("Howler/".length()).split("[ ;]")[0].split("\\.");
        for (int i = 0; i < MIN_APP_VERSION.length; i++) {
            int part = i < version.length && version[i].matches("\\d+") ? Integer.parseInt(version[i]) : 0;
            if (part != MIN_APP_VERSION[i]) {
                if (part < MIN_APP_VERSION[i]) throw new ApiError(400, 41000, "This app version is too old; please update");
                return;
            }
        }
    }

    private static void readBody(Request r, byte[] body, String contentType) {
        try {
            if (Multipart.isMultipart(contentType)) {
                r.parts = Multipart.parse(body, contentType);
                Multipart.Part json = r.parts.remove("json");
                if (json != null && !json.text().isBlank()) r.json = Json.parseObject(json.text());
            } else if (body.length > 0 && !new String(body, StandardCharsets.UTF_8).isBlank()) {
                r.json = Json.parseObject(new String(body, StandardCharsets.UTF_8));
            }
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, 40000, "Unreadable request body: " + e.getMessage());
        }
    }

    private static void replyJson(HttpExchange ex, int status, Object answer) {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply(ex, status, Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, byte[] data) {
        try {
            ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        } catch (Exception e) {
            log("could not answer: " + e);
        }
    }

    static String contentType(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        return CONTENT_TYPES.getOrDefault(extension, "application/octet-stream");
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> out = new LinkedHashMap<>();
        if (rawQuery == null) return out;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    static void log(String line) {
        System.out.println("[backend] " + line);
    }

    // ---- routing ----

    private Object route(Request r) {
        if (r.is("POST", "users")) return register(r.json);
        String userId = store.tokens.get(r.query.get("access_token"));
        if (userId == null) throw new ApiError(401, 40100, "Unknown or missing access_token");
        r.me = store.users.get(userId);
        if (r.is("GET", "me")) return getMe(r.me);
        if (r.is("PUT", "me")) return putMe(r);
        if (r.is("POST", "me", "contacts")) return addContacts(r);
        if (r.is("GET", "users", "*")) return store.userJson(user(r.path[1]));
        if (r.is("POST", "matchings")) return match(r);
        if (r.is("POST", "messages")) return postMessage(r, r.json);
        if (r.is("POST", "challenges")) return Json.obj("message", postMessage(r, map(r.json.get("message"))));
        if (r.is("GET", "rooms", "valid_roles")) return validRoles(r);
        if (r.is("GET", "rooms", "*")) return store.roomJson(roomOfMember(r, r.path[1]));
        if (r.is("PUT", "rooms", "*")) return putRoom(r);
        if (r.is("DELETE", "rooms", "*", "members", "*")) return removeMember(r);
        if (r.is("GET", "rooms", "*", "first_message")) {
            Room room = roomOfMember(r, r.path[1]);
            if (room.messages.isEmpty()) throw new ApiError(404, 40400, "No message in room " + room.id);
            return room.messages.get(0);
        }
        if (r.is("POST", "connections")) return connect(r);
        if (r.is("POST", "reports")) {
            store.reports.add(Json.obj("from", r.me.id, "room_id", r.json.get("room_id"), "type", r.json.get("type"), "time", store.now()));
            log("report from " + r.me.id + ": " + Json.write(r.json));
            return Json.obj();
        }
        if (r.is("POST", "trackings")) {
            store.trackings.add(Json.obj("user_id", r.me.id, "event", r.json.get("event"), "properties", r.json.get("properties"), "time", store.now()));
            return Json.obj();
        }
        if (r.is("POST", "parse", "installations", "*")) {
            store.installations.put(r.path[2], r.me.id);
            return Json.obj();
        }
        if (r.is("GET", "events")) return Json.obj("events", store.eventsAfter(r.me, parseLong(r.query.get("last_modified_time"), 0)));
        if (r.is("GET", "stickers", "*") && store.stickers.containsKey(r.path[1])) return store.stickers.get(r.path[1]);
        throw new ApiError(404, 40400, "Unknown path " + r.method + " /" + String.join("/", r.path));
    }

    // ---- users ----

    private Object register(Map<String, Object> json) {
        String type = str(json, "register_type", "");
        User user;
        if (type.equals("migration1")) {
            String key = str(json, "migration_key", "");
            user = store.users.values().stream().filter(u -> u.migrationKey.equals(key)).findFirst()
                    .orElseThrow(() -> new ApiError(404, 40400, "Unknown migration key"));
            log("migration of " + user.id);
        } else if (type.equals("anonymous")) {
            user = new User(store.nextId("u"), store.now());
            user.name = str(json, "name", "");
            user.language = str(json, "language", "");
            user.birthday = str(json, "birthday", "");
            user.gender = str(json, "gender", "unknown").toLowerCase();
            user.country = str(json, "country", "");
            applyMatchPreference(user, map(json.get("match_preference")));
            if (user.acceptLanguages.isEmpty() && !user.language.isEmpty()) user.acceptLanguages.add(user.language);
            user.migrationKey = store.randomKey();
            store.users.put(user.id, user);
            log("new user " + user.id + " \"" + user.name + "\", migration key " + user.migrationKey);
        } else {
            throw new ApiError(400, 40000, "Unknown register_type \"" + type + "\"");
        }
        String token = store.randomKey();
        store.tokens.put(token, user.id);
        return Json.obj("access_token", token);
    }

    private static void applyMatchPreference(User u, Map<String, Object> pref) {
        if (pref.get("accept_languages") instanceof List) {
            u.acceptLanguages = new ArrayList<>();
            for (Object language : list(pref.get("accept_languages"))) {
                u.acceptLanguages.add(String.valueOf(language));
            }
        }
        u.acceptAgeMin = num(pref, "accept_age_min", u.acceptAgeMin);
        u.acceptAgeMax = num(pref, "accept_age_max", u.acceptAgeMax);
        u.acceptGender = str(pref, "accept_gender", u.acceptGender).toLowerCase();
    }

    private Object getMe(User me) {
        Map<String, Object> answer = Json.obj("profile", store.profileJson(me));
        answer.putAll(store.contactsJson(me.contacts));
        return answer;
    }

    private Object putMe(Request r) {
        User me = r.me;
        Map<String, Object> json = r.json;
        me.name = str(json, "name", me.name);
        me.birthday = str(json, "birthday", me.birthday);
        me.country = str(json, "country", me.country);
        me.signature = str(json, "signature", me.signature);
        if (json.get("match_preference") instanceof Map) applyMatchPreference(me, map(json.get("match_preference")));
        Multipart.Part avatar = r.parts.get("file");
        if (avatar != null) me.avatarUrl = putImage(store.nextId("avatar"), avatar.data);
        me.modifiedTime = store.now();
        Map<String, Object> location = map(json.get("location"));
        if (location.get("latitude") instanceof Number && location.get("longitude") instanceof Number) {
            me.latitude = ((Number) location.get("latitude")).doubleValue();
            me.longitude = ((Number) location.get("longitude")).doubleValue();
            sendDistances(me);
        }
        return store.profileJson(me);
    }

    /** Keeps a jpg and its "_m" variant; answers the plain one's URL. */
    private String putImage(String baseName, byte[] data) {
        store.putFile(Store.smallVariant(baseName + ".jpg"), data);
        return store.putFile(baseName + ".jpg", data);
    }

    /** Tells each room partner with a location the distance to me, and me the distances to them. */
    private void sendDistances(User me) {
        Map<String, Integer> distances = new LinkedHashMap<>();
        for (Room room : store.rooms.values()) {
            if (!room.members.containsKey(me.id)) continue;
            for (String otherId : room.members.keySet()) {
                User other = store.users.get(otherId);
                if (other != null && other != me && other.latitude != null) {
                    distances.put(otherId, Store.distanceKm(me, other));
                }
            }
        }
        List<Object> mine = new ArrayList<>();
        for (Map.Entry<String, Integer> d : distances.entrySet()) {
            mine.add(Json.obj("user_id", d.getKey(), "distance", d.getValue()));
            store.emit(d.getKey(), Json.obj("type", "location_update",
                    "distances", List.of(Json.obj("user_id", me.id, "distance", d.getValue()))));
        }
        if (!mine.isEmpty()) store.emit(me.id, Json.obj("type", "location_update", "distances", mine));
    }

    private Object addContacts(Request r) {
        for (Object id : list(r.json.get("user_ids"))) {
            User other = store.users.get(String.valueOf(id));
            if (other != null && other != r.me) r.me.contacts.add(other.id);
        }
        return store.contactsJson(r.me.contacts);
    }

    private User user(String id) {
        User u = store.users.get(id);
        if (u == null) throw new ApiError(404, 40400, "No such user " + id);
        return u;
    }

    private Object connect(Request r) {
        User me = r.me;
        User other = user(str(r.json, "to", ""));
        if (other == me) throw new ApiError(400, 40000, "You cannot connect to yourself");
        store.connectionRequests.add(me.id + ">" + other.id);
        log("connection request " + me.id + " -> " + other.id + " (room " + r.json.get("room_id") + ")");
        store.emit(other.id, Json.obj("type", "request_connection", "from", me.id, "to", other.id));
        if (store.connectionRequests.contains(other.id + ">" + me.id) && !me.contacts.contains(other.id)) {
            me.contacts.add(other.id);
            other.contacts.add(me.id);
            Map<String, Object> toMe = Json.obj("type", "contact_update");
            toMe.putAll(store.contactsJson(List.of(other.id)));
            store.emit(me.id, toMe);
            Map<String, Object> toOther = Json.obj("type", "contact_update");
            toOther.putAll(store.contactsJson(List.of(me.id)));
            store.emit(other.id, toOther);
        }
        return Json.obj();
    }

    // ---- matching and messages ----

    private Object match(Request r) {
        Map<String, Object> json = r.json;
        String gender = str(json, "gender", "unknown").toLowerCase();
        long ageMin = num(json, "age_min", 0);
        long ageMax = num(json, "age_max", Long.MAX_VALUE);
        String language = str(json, "language", "");
        Multipart.Part audio = r.parts.get("file");
        if (audio == null) throw new ApiError(400, 40000, "The audio part \"file\" is missing");
        List<User> newestFirst = new ArrayList<>(store.users.values());
        Collections.reverse(newestFirst);
        User other = null;
        for (User c : newestFirst) {
            Integer age = Store.age(c.birthday);
            if (c != r.me
                    && (gender.equals("unknown") || c.gender.equals("unknown") || c.gender.equals(gender))
                    && (age == null || (age >= ageMin && age <= ageMax))
                    && (language.isEmpty() || language.equals(c.language) || c.acceptLanguages.contains(language))) {
                other = c;
                break;
            }
        }
        if (other == null) throw new ApiError(404, 40400, "No one fits your filter");
        Room room = new Room(store.nextId("r"), store.now());
        room.members.put(r.me.id, "owner");
        room.members.put(other.id, "member");
        store.rooms.put(room.id, room);
        Map<String, Object> sent = new LinkedHashMap<>(map(json.get("message")));
        sent.put("type", "audio");
        Map<String, Object> message = keepMessage(r.me, room, sent, audio, null);
        Map<String, Object> roomJson = store.roomJson(room);
        log("match " + r.me.id + " -> " + other.id + " in " + room.id);
        store.emit(other.id, Json.obj("type", "room_create", "room", roomJson));
        store.emit(other.id, Json.obj("type", "message_arrive", "message", message));
        return Json.obj("room", roomJson, "message", message);
    }

    private Map<String, Object> postMessage(Request r, Map<String, Object> sent) {
        String to = str(sent, "to", "");
        Room room = store.rooms.get(to);
        if (room == null) throw new ApiError(404, 40400, "No such room " + to);
        if (!room.members.containsKey(r.me.id)) throw new ApiError(401, 40101, "You are not a member of room " + to);
        String clientId = str(sent, "client_id", null);
        Map<String, Object> kept = clientId == null ? null : store.messagesBySenderAndClientId.get(r.me.id + "|" + clientId);
        if (kept != null) {
            log("message " + clientId + " is already kept as " + kept.get("id"));
            return kept;
        }
        Map<String, Object> message = keepMessage(r.me, room, sent, r.parts.get("audio"), r.parts.get("photo"));
        for (String member : room.members.keySet()) {
            if (!member.equals(r.me.id)) store.emit(member, Json.obj("type", "message_arrive", "message", message));
        }
        return message;
    }

    /** Keeps a message and its files in the room; the metadata gets served URLs instead of device paths. */
    private Map<String, Object> keepMessage(User from, Room room, Map<String, Object> sent, Multipart.Part audio, Multipart.Part photo) {
        String type = str(sent, "type", "");
        if (!MESSAGE_TYPES.contains(type)) throw new ApiError(400, 40000, "Unknown message type \"" + type + "\"");
        String id = store.nextId("m");
        Map<String, Object> meta = map(sent.get("metadata"));
        if (type.equals("audio")) {
            if (audio == null) throw new ApiError(400, 40000, "The audio file part is missing");
            cleanAudioMeta(meta);
            meta.put("url", store.putFile(id + ".mp4", audio.data));
        } else if (type.equals("photo")) {
            if (photo == null) throw new ApiError(400, 40000, "The photo file part is missing");
            Map<String, Object> photoMeta = map(meta.get("photo"));
            photoMeta.keySet().removeIf(k -> k.startsWith("signed_") || k.equals("photo_local_path"));
            String url = putImage(id, photo.data);
            photoMeta.put("url", url);
            photoMeta.put("display_url", url);
            photoMeta.put("thumbnail_url", store.putFile(id + "_thumb.jpg", photo.data));
            meta.put("photo", photoMeta);
            Map<String, Object> audioMeta = map(meta.get("audio"));
            cleanAudioMeta(audioMeta);
            if (audio != null) audioMeta.put("url", store.putFile(id + ".mp4", audio.data));
            if (meta.containsKey("audio") || audio != null) meta.put("audio", audioMeta);
        }
        long now = store.now();
        Map<String, Object> message = Json.obj("id", id, "type", type, "to", room.id, "from", from.id);
        if (sent.get("client_id") != null) {
            message.put("client_id", sent.get("client_id"));
            store.messagesBySenderAndClientId.put(from.id + "|" + sent.get("client_id"), message);
        }
        message.put("created_time", now);
        message.put("modified_time", now);
        message.put("metadata", meta);
        room.messages.add(message);
        room.lastMessageTime = now;
        room.modifiedTime = now;
        log("message " + id + " (" + type + ") from " + from.id + " in " + room.id);
        return message;
    }

    private static void cleanAudioMeta(Map<String, Object> meta) {
        meta.keySet().removeIf(k -> k.startsWith("signed_") || k.equals("audio_local_path"));
    }

    // ---- rooms ----

    /** 404 for an unknown room and for a room the caller isn't in. */
    private Room roomOfMember(Request r, String roomId) {
        Room room = store.rooms.get(roomId);
        if (room == null || !room.members.containsKey(r.me.id)) throw new ApiError(404, 40400, "No such room " + roomId);
        return room;
    }

    private Object validRoles(Request r) {
        boolean ownerOnly = "owner".equals(r.query.get("role"));
        List<Object> valid = new ArrayList<>();
        for (String id : r.query.getOrDefault("room_id", "").split(",")) {
            Room room = store.rooms.get(id.trim());
            String role = room == null ? null : room.members.get(r.me.id);
            if (role != null && (!ownerOnly || role.equals("owner"))) valid.add(room.id);
        }
        return Json.obj("room_ids", valid);
    }

    private Object putRoom(Request r) {
        Room room = store.rooms.get(r.path[1]);
        if (room == null) throw new ApiError(404, 40400, "No such room " + r.path[1]);
        if (!room.members.containsKey(r.me.id)) throw new ApiError(401, 40101, "You are not a member of room " + room.id);
        if (r.json.get("name") instanceof String) room.name = (String) r.json.get("name");
        Multipart.Part avatar = r.parts.get("file");
        if (avatar != null) room.avatarUrl = putImage(store.nextId("room-avatar"), avatar.data);
        room.modifiedTime = store.now();
        sendRoomUpdate(room, r.me.id);
        return store.roomJson(room);
    }

    private Object removeMember(Request r) {
        Room room = store.rooms.get(r.path[1]);
        String userId = r.path[3];
        if (room == null || !room.members.containsKey(userId)) throw new ApiError(404, 40400, "No member " + userId + " in room " + r.path[1]);
        boolean leaving = userId.equals(r.me.id);
        if (!leaving && !"owner".equals(room.members.get(r.me.id))) throw new ApiError(403, 40300, "Only the room's owner may remove others");
        room.members.remove(userId);
        room.modifiedTime = store.now();
        log((leaving ? "left " : "removed " + userId + " from ") + room.id + " by " + r.me.id);
        sendRoomUpdate(room, r.me.id);
        if (leaving) return Json.obj();
        store.emit(userId, Json.obj("type", "room_update", "room", store.roomJson(room)));
        return store.roomJson(room);
    }

    private void sendRoomUpdate(Room room, String exceptUserId) {
        for (String member : room.members.keySet()) {
            if (!member.equals(exceptUserId)) {
                store.emit(member, Json.obj("type", "room_update", "room", store.roomJson(room)));
            }
        }
    }

    // ---- JSON field helpers ----

    static String str(Map<String, Object> m, String key, String fallback) {
        Object v = m.get(key);
        return v == null ? fallback : String.valueOf(v);
    }

    static long num(Map<String, Object> m, String key, long fallback) {
        Object v = m.get(key);
        if (v instanceof Number) return ((Number) v).longValue();
        return v instanceof String ? parseLong((String) v, fallback) : fallback;
    }

    static long parseLong(String text, long fallback) {
        try {
            return text == null ? fallback : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object v) {
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object v) {
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }
}
