// Part of the test stand-in for the app's backend (stubs/backend): everything it keeps, in memory.
package backend;

import java.io.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.*;
import java.util.*;

/**
 * Users, tokens, rooms, messages, files, stickers, requests and each user's events. Not thread
 * safe by itself: callers hold the store's monitor (synchronized (store)) while they use it.
 */
final class Store {
    static final String BASE = "https://api.chat.example/v4.0";

    /** Gets every event given to a user, as it happens. */
    interface Listener {
        void onEvent(String userId, Map<String, Object> event);
    }

    static final class User {
        final String id;
        final long createdTime;
        long modifiedTime;
        String name = "", language = "", birthday = "", gender = "unknown", country = "";
        String signature = "", avatarUrl = "", phone = "", migrationKey = "";
        List<Object> acceptLanguages = new ArrayList<>();
        long acceptAgeMin = 18, acceptAgeMax = 99;
        String acceptGender = "unknown";
        Double latitude, longitude;
        final Set<String> contacts = new LinkedHashSet<>();
        final List<Map<String, Object>> events = new ArrayList<>();

        User(String id, long now) {
            this.id = id;
            this.createdTime = now;
            this.modifiedTime = now;
        }
    }

    static final class Room {
        final String id;
        final long createdTime;
        long modifiedTime, lastMessageTime;
        String type = "match", name = "", avatarUrl = "";
        final Map<String, String> members = new LinkedHashMap<>(); // user id -> "owner" | "member"
        final List<Map<String, Object>> messages = new ArrayList<>();

        Room(String id, long now) {
            this.id = id;
            this.createdTime = now;
            this.modifiedTime = now;
            this.lastMessageTime = now;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>(); // in registration order
    final Map<String, String> tokens = new HashMap<>(); // access token -> user id
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> messagesBySenderAndClientId = new HashMap<>();
    final Map<String, Map<String, Object>> stickers = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>(); // path below /v4.0/ -> bytes
    final Set<String> connectionRequests = new LinkedHashSet<>(); // "from>to"
    final List<Map<String, Object>> reports = new ArrayList<>();
    final List<Map<String, Object>> trackings = new ArrayList<>();
    final Map<String, String> installations = new HashMap<>(); // installation id -> user id
    Listener listener;

    private final SecureRandom random = new SecureRandom();
    private long lastEventTime;
    private final Map<String, Integer> sequences = new HashMap<>(); // id prefix -> last number

    /** prefix + a number counting per prefix: u1, u2, r1, m1, ... */
    String nextId(String prefix) {
        return prefix + sequences.merge(prefix, 1, Integer::sum);
    }

    /** A URL-safe random string ([A-Za-z0-9_-]). */
    String randomKey() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    long now() {
        return System.currentTimeMillis();
    }

    /** Keeps the bytes and answers the URL they are served at. */
    String putFile(String name, byte[] data) {
        files.put("files/" + name, data);
        return BASE + "/files/" + name;
    }

    /** The avatar variant the app asks for: "_m" before the last dot. */
    static String smallVariant(String name) {
        int dot = name.lastIndexOf('.');
        return name.substring(0, dot) + "_m" + name.substring(dot);
    }

    // ---- events ----

    /** Strictly rising over the whole server. */
    long nextEventTime() {
        lastEventTime = Math.max(now(), lastEventTime + 1);
        return lastEventTime;
    }

    void emit(String userId, Map<String, Object> event) {
        User user = users.get(userId);
        if (user == null) return;
        event.put("event_time", nextEventTime());
        user.events.add(event);
        Backend.log("event " + event.get("type") + " -> " + userId + " @" + event.get("event_time"));
        if (listener != null) listener.onEvent(userId, event);
    }

    List<Map<String, Object>> eventsAfter(User user, long time) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> event : user.events) {
            if (((Number) event.get("event_time")).longValue() > time) out.add(event);
        }
        return out;
    }

    // ---- JSON views ----

    Map<String, Object> userJson(User u) {
        return Json.obj("id", u.id, "name", u.name, "avatar_url", u.avatarUrl.isEmpty() ? null : u.avatarUrl, "status", "active",
                "gender", u.gender, "horoscope", horoscope(u.birthday), "signature", u.signature,
                "created_time", u.createdTime, "modified_time", u.modifiedTime);
    }

    Map<String, Object> matchPreference(User u) {
        return Json.obj("accept_gender", u.acceptGender, "accept_age_min", u.acceptAgeMin,
                "accept_age_max", u.acceptAgeMax, "accept_languages", new ArrayList<>(u.acceptLanguages));
    }

    /** The flat profile PUT /me answers; GET /me wraps the same object in "profile". */
    Map<String, Object> profileJson(User u) {
        Map<String, Object> p = userJson(u);
        p.put("phone", u.phone);
        p.put("country", u.country);
        p.put("language", u.language);
        p.put("birthday", u.birthday);
        p.put("join_time", u.createdTime);
        p.put("match_preference", matchPreference(u));
        return p;
    }

    /** {"contacts": [{"id","contact_name"}], "users": [user objects]} for the given contact ids. */
    Map<String, Object> contactsJson(Iterable<String> ids) {
        List<Object> contacts = new ArrayList<>();
        List<Object> list = new ArrayList<>();
        for (String id : ids) {
            User c = users.get(id);
            if (c != null) {
                contacts.add(Json.obj("id", c.id, "contact_name", c.name));
                list.add(userJson(c));
            }
        }
        return Json.obj("contacts", contacts, "users", list);
    }

    Map<String, Object> roomJson(Room r) {
        List<Object> members = new ArrayList<>();
        List<Object> memberUsers = new ArrayList<>();
        for (Map.Entry<String, String> m : r.members.entrySet()) {
            members.add(Json.obj("id", m.getKey(), "role", m.getValue()));
            User u = users.get(m.getKey());
            if (u != null) memberUsers.add(userJson(u));
        }
        return Json.obj("id", r.id, "type", r.type, "name", r.name, "avatar_url", r.avatarUrl.isEmpty() ? null : r.avatarUrl,
                "members", members, "users", memberUsers, "member_count", r.members.size(),
                "last_message_time", r.lastMessageTime,
                "created_time", r.createdTime, "modified_time", r.modifiedTime);
    }

    // ---- dates ----

    /** The birthday as a date; the app's formats are yyyy/MM/dd and yyyy-MM-dd. Null if neither. */
    static LocalDate birthDate(String birthday) {
        for (String pattern : new String[] {"uuuu/M/d", "uuuu-M-d"}) {
            try {
                return LocalDate.parse(birthday.trim(), DateTimeFormatter.ofPattern(pattern));
            } catch (RuntimeException notThisFormat) {
                // try the next one
            }
        }
        return null;
    }

    static Integer age(String birthday) {
        LocalDate date = birthday == null ? null : birthDate(birthday);
        return date == null ? null : Period.between(date, LocalDate.now()).getYears();
    }

    static String horoscope(String birthday) {
        LocalDate d = birthday == null ? null : birthDate(birthday);
        if (d == null) return "";
        // The day each sign starts, for January to December; before it the previous sign holds.
        int[] starts = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};
        String[] signs = {"capricorn", "aquarius", "pisces", "aries", "taurus", "gemini", "cancer",
                "leo", "virgo", "libra", "scorpio", "sagittarius", "capricorn"};
        int m = d.getMonthValue();
        return d.getDayOfMonth() >= starts[m - 1] ? signs[m] : signs[m - 1];
    }

    /** Great-circle distance in whole km. */
    static int distanceKm(User a, User b) {
        double la1 = Math.toRadians(a.latitude), la2 = Math.toRadians(b.latitude);
        double dLat = la2 - la1, dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLon / 2), 2);
        return (int) Math.round(2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h))));
    }

    // ---- stickers ----

    /** Reads every folder/NAME/*.json and serves its .mp3 at audio_url and .png at photo_url. */
    void loadStickers(File folder) {
        File[] dirs = folder.listFiles(File::isDirectory);
        if (dirs == null) {
            Backend.log("no sticker folder at " + folder.getAbsolutePath());
            return;
        }
        for (File dir : dirs) {
            File[] jsons = dir.listFiles((d, n) -> n.endsWith(".json"));
            for (File json : jsons == null ? new File[0] : jsons) {
                try {
                    Map<String, Object> sticker = Json.parseObject(Files.readString(json.toPath(), StandardCharsets.UTF_8));
                    String id = String.valueOf(sticker.get("id"));
                    serveStickerFile(sticker.get("audio_url"), dir, ".mp3", "stickers/" + id + "/sound.mp3");
                    serveStickerFile(sticker.get("photo_url"), dir, ".png", "stickers/" + id + "/icon.png");
                    stickers.put(id, sticker);
                } catch (Exception e) {
                    Backend.log("bad sticker " + json + ": " + e);
                }
            }
        }
        Backend.log("stickers: " + stickers.keySet());
    }

    private void serveStickerFile(Object url, File dir, String extension, String fallbackPath) throws Exception {
        File[] found = dir.listFiles((d, n) -> n.endsWith(extension));
        if (found == null || found.length == 0) return;
        String path = url instanceof String && ((String) url).startsWith(BASE + "/")
                ? ((String) url).substring(BASE.length() + 1) : fallbackPath;
        files.put(path, Files.readAllBytes(found[0].toPath()));
    }
}
