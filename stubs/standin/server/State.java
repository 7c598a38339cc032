/*
 * Stand-in for the phone-system server, which can't be had here: its state, kept in memory.
 * Seeded from seed.json (users with passwords, extensions, departments, DIDs, voicemail, call
 * log, conference rooms, phone book); everything the app changes (presence, chats, SMS,
 * voicemail folders, call options, files, conferences, meetings) lives here while it runs.
 * What it takes in that no client reads back (password-reset mails, feedback) is kept in
 * records and, with -Dstandin.records=FILE, appended to that file as JSON lines.
 * Every request is handled under this object's lock; events for other connections are queued
 * with push() and handed to them by flush() after the request's own answer.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class State {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    /** One open connection that can take events: a JSON-lines session or a meeting web socket. */
    interface Peer {
        User user();

        void enqueue(JsonObject message);
    }

    static final class User {
        String userId, email, password, extension, name, smsNumber, secret, avatar = "", description = "";
        List<String> departments = new ArrayList<>(), dids = new ArrayList<>();
        JsonArray mobilePhones = new JsonArray();
        int dnd, cfOn, blockCid, statusCode, statusIcon;
        String cfNumber = "", statusMessage = "";
        boolean mustChangePassword;
        JsonArray devices = new JsonArray();
        long statusExpiry, lastSeen;
        final List<JsonObject> vmNew = new ArrayList<>(), vmOld = new ArrayList<>();
        final Map<String, byte[]> vmAudio = new LinkedHashMap<>();
        final List<JsonObject> history = new ArrayList<>();
        final List<JsonObject> calls = new ArrayList<>();
        final List<JsonObject> smsEvents = new ArrayList<>();
        final Map<String, JsonObject> pushTokens = new LinkedHashMap<>();
        int missedUnseen;
    }

    static final class StoredFile {
        final String id, name, type;
        final byte[] data;

        StoredFile(String id, String name, String type, byte[] data) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    final JsonObject server;
    final List<String> departments = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final JsonArray rooms;
    final JsonObject phonebook;
    final JsonObject branding;
    final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    final Map<String, Chat.Session> chats = new LinkedHashMap<>();
    final Map<String, JsonObject> conferences = new LinkedHashMap<>();
    final Map<String, JsonObject> meetings = new LinkedHashMap<>();
    final Map<String, JsonArray> meetingParticipants = new LinkedHashMap<>();
    final Set<Peer> peers = new LinkedHashSet<>();
    final List<JsonObject> records = new ArrayList<>();
    private final List<Object[]> deferred = new ArrayList<>();
    private long lastNanos;
    private int counter = 1000;

    State(JsonObject seed) {
        server = seed.getAsJsonObject("server");
        for (JsonElement d : array(seed, "departments")) departments.add(d.getAsString());
        rooms = array(seed, "conference_rooms");
        phonebook = seed.has("phonebook") ? seed.getAsJsonObject("phonebook") : new JsonObject();
        branding = seed.has("branding") ? seed.getAsJsonObject("branding") : new JsonObject();
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : array(seed, "users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.userId = str(o, "user_id");
            u.email = str(o, "email");
            u.password = str(o, "password");
            u.extension = str(o, "extension");
            u.name = str(o, "name");
            u.smsNumber = str(o, "sms_number");
            u.secret = str(o, "secret");
            u.description = str(o, "description");
            for (JsonElement d : array(o, "departments")) u.departments.add(d.getAsString());
            for (JsonElement d : array(o, "dids")) u.dids.add(d.getAsString());
            u.mobilePhones = array(o, "mobile_phones");
            u.mustChangePassword = num(o, "must_change_password") != 0;
            u.devices = array(o, "registered_devices");
            u.lastSeen = o.has("last_seen_minutes_ago") ? now - 60L * num(o, "last_seen_minutes_ago") : 0;
            for (JsonElement v : array(o, "voicemail")) {
                JsonObject vm = v.getAsJsonObject();
                String file = "msg" + String.format("%04d", u.vmNew.size() + u.vmOld.size()) + ".wav";
                u.vmAudio.put(file, tone((int) num(vm, "duration")));
                ("old".equals(str(vm, "folder")) ? u.vmOld : u.vmNew).add(obj("file_name", file, "callerid", str(vm, "callerid"),
                        "duration", num(vm, "duration"), "timestamp", now - 60L * num(vm, "minutes_ago")));
            }
            for (JsonElement c : array(o, "call_history")) {
                JsonObject call = c.getAsJsonObject();
                u.history.add(obj("id", "cdr-" + (++counter), "remoteNumber", str(call, "number"), "remoteName", str(call, "name"),
                        "duration", num(call, "duration"), "timestamp", now - 60L * num(call, "minutes_ago"),
                        "direction", num(call, "direction"), "type", num(call, "type")));
                if (num(call, "direction") == 1) u.missedUnseen++;
            }
            users.put(u.userId, u);
        }
    }

    /** The seed: -Dstandin.seed=FILE, else seed.json on the class path next to this class, else stubs/standin/server/seed.json. */
    static JsonObject loadSeed(String path) throws Exception {
        if (path == null) path = System.getProperty("standin.seed");
        if (path == null) {
            InputStream in = State.class.getResourceAsStream("seed.json");
            if (in != null) {
                try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    return JsonParser.parseReader(r).getAsJsonObject();
                }
            }
            File here = new File("stubs/standin/server/seed.json");
            File up = new File("../stubs/standin/server/seed.json");
            path = (here.exists() ? here : up).getPath();
        }
        return JsonParser.parseString(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // ---- users and peers

    User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email == null ? "" : email)) return u;
        return null;
    }

    User byExtension(String extension) {
        for (User u : users.values()) if (u.extension.equals(extension)) return u;
        return null;
    }

    /** A chat participant named by user id, or by extension number. */
    User resolve(String idOrExtension) {
        User u = users.get(idOrExtension);
        return u != null ? u : byExtension(idOrExtension);
    }

    boolean online(User u) {
        for (Peer p : peers) if (p.user() == u && p instanceof PwSession) return true;
        return false;
    }

    void push(Peer peer, JsonObject message) {
        deferred.add(new Object[]{peer, message});
    }

    /** Queues a {"type":"event"} line for every JSON-lines session of the user (but the one left out) that takes events. */
    void event(User to, PwSession except, String name, JsonObject fields) {
        for (Peer p : peers) {
            if (p.user() != to || p == except || !(p instanceof PwSession) || !((PwSession) p).eventsOn) continue;
            JsonObject e = new JsonObject();
            e.addProperty("type", "event");
            e.addProperty("event", name);
            for (Map.Entry<String, JsonElement> f : fields.entrySet()) e.add(f.getKey(), f.getValue());
            push(p, e);
        }
    }

    void eventToAll(PwSession except, String name, JsonObject fields) {
        for (User u : users.values()) event(u, except, name, fields);
    }

    void flush() {
        for (Object[] d : deferred) ((Peer) d[0]).enqueue((JsonObject) d[1]);
        deferred.clear();
    }

    // ---- presence

    JsonObject presence(User u) {
        boolean desktop = false, mobile = false, web = false, on = false;
        for (Peer p : peers) {
            if (p.user() != u || !(p instanceof PwSession)) continue;
            on = true;
            String type = ((PwSession) p).clientType.toLowerCase();
            if (type.contains("android") || type.contains("ios")) mobile = true;
            else if (type.contains("web")) web = true;
            else desktop = true;
        }
        if (u.statusExpiry > 0 && u.statusExpiry < System.currentTimeMillis() / 1000) {
            u.statusCode = 0;
            u.statusIcon = 0;
            u.statusMessage = "";
            u.statusExpiry = 0;
        }
        return obj("ex", u.extension, "sc", u.statusCode, "sm", u.statusMessage, "os", on ? 1 : u.lastSeen,
                "ds", desktop ? 1 : 0, "ms", mobile ? 1 : 0, "ws", web ? 1 : 0,
                "si", u.calls.isEmpty() ? u.statusIcon : 5, "expiry", u.statusExpiry);
    }

    void presenceChanged(User u, PwSession except) {
        eventToAll(except, "event_presence_changed", obj("info", presence(u)));
    }

    // ---- records

    synchronized JsonObject record(String kind, JsonObject fields) {
        JsonObject r = obj("kind", kind, "time", System.currentTimeMillis() / 1000);
        for (Map.Entry<String, JsonElement> f : fields.entrySet()) r.add(f.getKey(), f.getValue());
        records.add(r);
        String file = System.getProperty("standin.records");
        if (file != null) {
            try {
                Files.write(new File(file).toPath(), (GSON.toJson(r) + "\n").getBytes(StandardCharsets.UTF_8),
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            } catch (java.io.IOException e) {
                System.err.println("stand-in: can't write " + file + ": " + e);
            }
        }
        return r;
    }

    // ---- files

    synchronized StoredFile storeFile(String name, byte[] data) {
        String id = "f" + (++counter) + "-" + Long.toHexString(System.nanoTime() & 0xffffff);
        StoredFile f = new StoredFile(id, name == null ? id : name, typeOf(name), data);
        files.put(id, f);
        return f;
    }

    /** The answer of an upload (api/FileUploadResponse's keys). */
    static JsonObject describe(StoredFile f) {
        boolean image = f.type.equals("image");
        return obj("id", f.id, "url", f.id, "name", f.name, "size", f.data.length, "type", f.type, "dimensions", "",
                "thumbnail", image ? f.id : "", "thumb_size", image ? f.data.length : 0, "thumb_dim", "", "duration", null);
    }

    static String typeOf(String name) {
        String n = name == null ? "" : name.toLowerCase();
        if (n.matches(".*\\.(jpe?g|png|gif|webp|bmp)$")) return "image";
        if (n.matches(".*\\.(mp4|3gp|mkv|webm|mov)$")) return "video";
        if (n.matches(".*\\.(mp3|wav|m4a|ogg|aac|amr|opus)$")) return "audio";
        return "other";
    }

    static String mimeOf(String name) {
        String n = name == null ? "" : name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.matches(".*\\.jpe?g$")) return "image/jpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    // ---- ids, time and JSON helpers

    synchronized String nextId(String prefix) {
        return prefix + (++counter);
    }

    /** Chat timestamps are nanoseconds since 1970 (the app divides by 1e6); strictly rising here. */
    long nowNanos() {
        long n = System.currentTimeMillis() * 1_000_000L;
        lastNanos = Math.max(n, lastNanos + 1);
        return lastNanos;
    }

    /** A JSON object from key, value pairs (text, numbers, booleans, JSON, null, lists). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonArray array(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** A field as text, whether it came as a string, number or boolean; "" when absent. */
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A field as a number, from a number, a numeric string or a boolean; 0 when absent. */
    static long num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) return 0;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean() ? 1 : 0;
        try {
            // exact for whole numbers: chat timestamps are nanoseconds, beyond a double's precision
            return new java.math.BigDecimal(p.getAsString().trim()).longValue();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return list;
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) list.add(x.isJsonPrimitive() ? x.getAsString() : x.toString());
        } else {
            for (String s : e.getAsString().split(",")) if (!s.trim().isEmpty()) list.add(s.trim());
        }
        return list;
    }

    static JsonArray toArray(Iterable<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }

    /** A short voicemail recording: 8 kHz 16-bit mono WAV with a 440 Hz tone. */
    static byte[] tone(int seconds) {
        // The recording is cut to between 1 and 3 seconds of tone, whatever the seeded duration. A
        // message listed as 45 seconds therefore plays for 3 seconds here, unlike a real
        // voicemail, whose audio runs as long as its stated duration.
        int samples = 8000 * Math.max(1, Math.min(seconds, 3));
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        return b.array();
    }
}
