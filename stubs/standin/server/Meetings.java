/*
 * Stand-in for the phone-system server, which can't be had here: its meeting service, one web
 * socket (/ignoows) per app, with a minimal RFC 6455 framing. Sign-in is get_nonce, then "auth"
 * with webauth = hex HMAC-SHA256(key nonce, {"email","password"} as JSON), checked against the
 * user's password. Requests {"action","action_id",...} are answered {"action","action_id","payload"}
 * from the meetings kept in State (list, get, create, update, delete, end, participants, DIDs,
 * calendar URI); changes are pushed as meeting_* events to the participants' sockets. This
 * server holds no meeting licence: getLicenseInfo always answers licensed=false, and starting or
 * joining a meeting is refused with "no_license".
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static standin.server.State.array;
import static standin.server.State.num;
import static standin.server.State.obj;
import static standin.server.State.str;

final class Meetings implements State.Peer, Runnable {

    private static final JsonObject CLOSE = new JsonObject();

    private final State state;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final String host;
    private final LinkedBlockingQueue<JsonObject> outbox = new LinkedBlockingQueue<>();
    private State.User user;
    private String nonce = "";

    Meetings(State state, Socket socket, InputStream in, OutputStream out, String host) {
        this.state = state;
        this.socket = socket;
        this.in = in;
        this.out = out;
        this.host = host == null ? "127.0.0.1" : host;
    }

    @Override
    public State.User user() {
        return user;
    }

    @Override
    public void enqueue(JsonObject message) {
        outbox.add(message);
    }

    @Override
    public void run() {
        Thread writer = new Thread(this::writeLoop, "standin-meeting-writer");
        writer.setDaemon(true);
        writer.start();
        try {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            while (true) {
                int b0 = in.read(), b1 = in.read();
                if (b0 < 0 || b1 < 0) break;
                long length = b1 & 0x7f;
                if (length == 126) length = (in.read() << 8) | in.read();
                else if (length == 127) {
                    length = 0;
                    for (int i = 0; i < 8; i++) length = (length << 8) | in.read();
                }
                byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
                byte[] data = in.readNBytes((int) length);
                if (data.length < length) break;
                if (mask != null) for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
                int opcode = b0 & 0x0f;
                if (opcode == 8) {
                    frame(8, data);
                    break;
                } else if (opcode == 9) {
                    frame(10, data);
                } else if (opcode == 0 || opcode == 1 || opcode == 2) {
                    message.write(data);
                    if ((b0 & 0x80) != 0) {
                        String text = message.toString(StandardCharsets.UTF_8);
                        message.reset();
                        receive(text);
                    }
                }
            }
        } catch (IOException closed) {
            // the app closed the socket
        } finally {
            synchronized (state) {
                state.peers.remove(this);
            }
            enqueue(CLOSE);
        }
    }

    private void receive(String text) {
        JsonObject request;
        try {
            request = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException bad) {
            return;
        }
        synchronized (state) {
            JsonObject answer = handle(request);
            if (answer != null) enqueue(answer);
            state.flush();
        }
    }

    private void writeLoop() {
        try {
            while (true) {
                JsonObject m = outbox.take();
                if (m == CLOSE) break;
                frame(1, State.GSON.toJson(m).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            // socket closed
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private synchronized void frame(int opcode, byte[] data) throws IOException {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x80 | opcode);
        if (data.length < 126) {
            f.write(data.length);
        } else if (data.length < 65536) {
            f.write(126);
            f.write(data.length >> 8);
            f.write(data.length);
        } else {
            f.write(127);
            for (int i = 7; i >= 0; i--) f.write((int) ((long) data.length >> (8 * i)));
        }
        f.write(data);
        out.write(f.toByteArray());
        out.flush();
    }

    private JsonObject handle(JsonObject req) {
        String action = str(req, "action");
        JsonObject answer = new JsonObject();
        answer.addProperty("action", action);
        if (action.equals("get_nonce")) {
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            StringBuilder sb = new StringBuilder();
            for (byte b : random) sb.append(String.format("%02x", b));
            nonce = sb.toString();
            answer.addProperty("nonce", nonce);
            return answer;
        }
        if (!req.has("action_id")) return null;
        answer.add("action_id", req.get("action_id"));
        if (action.equals("auth")) {
            State.User u = state.byEmail(str(req, "email"));
            String given = str(req, "webauth"), email = str(req, "email");
            boolean ok = u != null && (given.equalsIgnoreCase(webAuth(email, u.password, new Gson()))
                    || given.equalsIgnoreCase(webAuth(email, u.password, State.GSON)));
            answer.addProperty("success", ok ? 1 : 0);
            if (ok) {
                user = u;
                state.peers.add(this);
                answer.addProperty("token", state.nextId("mt-"));
            } else {
                answer.addProperty("error", "auth_failed");
            }
            return answer;
        }
        if (user == null) return null;
        answer.add("payload", request(action, req));
        return answer;
    }

    /** The app's proof: hex HMAC-SHA256 keyed with the nonce over {"email","password"} (with or without Gson's HTML escaping). */
    private String webAuth(String email, String password, Gson gson) {
        try {
            JsonObject auth = new JsonObject();
            auth.addProperty("email", email);
            auth.addProperty("password", password);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(nonce.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(gson.toJson(auth).getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private JsonElement request(String action, JsonObject req) {
        String id = str(req, "id");
        JsonObject meeting = state.meetings.get(id);
        switch (action) {
            case "getLicenseInfo":
                return obj("licensed", false, "error", "no_license");
            case "getCalendarURI":
                return obj("calendar_uri", "http://" + host + "/calendar/" + user.userId + ".ics");
            case "listDID": {
                State.User owner = id.isEmpty() ? user : state.resolve(id);
                if (owner == null) owner = state.byEmail(id);
                JsonArray dids = new JsonArray();
                if (owner != null) for (String did : owner.dids) dids.add(obj("number", did));
                return dids;
            }
            case "list":
                return list(Web.params(str(req, "filter")));
            case "create":
                return create(req.getAsJsonObject("payload"));
            case "joinByNumber": {
                boolean known = false;
                for (JsonObject m : state.meetings.values()) known |= str(m, "number").equals(str(req, "number"));
                return obj("url", null, "error", known ? "no_license" : "not_found");
            }
            default:
                break;
        }
        if (meeting == null) return obj("error", "not_found");
        boolean host = str(meeting, "host_extension").equals(user.extension);
        if (!host && !participant(meeting, user)) return obj("error", "not_participant");
        switch (action) {
            case "get":
                return meeting.deepCopy();
            case "listParticipant":
                return state.meetingParticipants.get(id).deepCopy();
            case "start":
                return obj("result", null, "error", "no_license");
            default:
                break;
        }
        if (!host) return obj("error", "not_host");
        switch (action) {
            case "update": {
                JsonObject changes = req.has("payload") && req.get("payload").isJsonObject() ? req.getAsJsonObject("payload") : new JsonObject();
                for (Map.Entry<String, JsonElement> c : changes.entrySet()) {
                    if (c.getKey().equals("participants")) setParticipants(id, c.getValue().getAsJsonArray());
                    else if (!c.getKey().equals("meeting_id") && !c.getKey().equals("number")) meeting.add(c.getKey(), c.getValue());
                }
                times(meeting);
                meeting.addProperty("participant_count", state.meetingParticipants.get(id).size());
                notify("meeting_updated", meeting);
                return obj("meeting", meeting, "error", null);
            }
            case "delete":
                notify("meeting_deleted", meeting);
                state.meetings.remove(id);
                state.meetingParticipants.remove(id);
                return obj("deleted", 1);
            case "end":
                meeting.addProperty("status", 2);
                notify("meeting_ended", meeting);
                return obj("meeting_id", id, "error", null);
            case "addParticipantMulti": {
                JsonArray list = state.meetingParticipants.get(id);
                int added = 0;
                for (JsonElement p : array(req, "payload")) {
                    JsonObject o = p.getAsJsonObject();
                    if (indexOf(list, str(o, "email"), str(o, "extension")) < 0) {
                        list.add(participantEntry(id, o));
                        added++;
                    }
                }
                meeting.addProperty("participant_count", list.size());
                notify("meeting_updated", meeting);
                return obj("added", added);
            }
            case "deleteParticipant": {
                JsonArray list = state.meetingParticipants.get(id);
                int at = indexOf(list, str(req, "email"), str(req, "extension"));
                if (at >= 0) list.remove(at);
                meeting.addProperty("participant_count", list.size());
                return obj("deleted", at >= 0 ? 1 : 0);
            }
            default:
                return obj("error", "unknown_action");
        }
    }

    private JsonObject create(JsonObject p) {
        if (p == null || str(p, "name").isEmpty()) return obj("error", "invalid");
        String id = state.nextId("mtg-");
        String number = state.nextId("6");
        JsonObject m = obj("meeting_id", id, "number", number, "name", str(p, "name"), "status", 0,
                "duration", num(p, "duration") > 0 ? num(p, "duration") : 60,
                "utc_date_time", str(p, "utc_date_time").isEmpty() ? format(new Date()) : str(p, "utc_date_time"),
                "host_extension", str(p, "host_extension").isEmpty() ? user.extension : str(p, "host_extension"),
                "description", str(p, "description"), "join_link", "http://" + host + "/meet/" + number,
                "recurrence", str(p, "recurrence"), "recurring_meeting_id", "", "is_public", num(p, "is_public"),
                "alias", str(p, "alias"), "pin", str(p, "pin"), "type", num(p, "type"), "tenant_id", num(p, "tenant_id"));
        if (!str(p, "utc_end_date_time").isEmpty()) m.addProperty("utc_end_date_time", str(p, "utc_end_date_time"));
        times(m);
        state.meetings.put(id, m);
        state.meetingParticipants.put(id, new JsonArray());
        setParticipants(id, array(p, "participants"));
        m.addProperty("participant_count", state.meetingParticipants.get(id).size());
        notify("meeting_created", m);
        return obj("meeting_id", id, "room_id", number, "error", null);
    }

    private JsonObject list(Map<String, String> filter) {
        boolean past = "2".equals(filter.get("list_type"));
        String now = format(new Date());
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject m : state.meetings.values()) {
            boolean ended = num(m, "status") == 2 || str(m, "utc_end_date_time").compareTo(now) < 0;
            if (ended != past) continue;
            if (!str(m, "host_extension").equals(user.extension) && !participant(m, user)) continue;
            String start = str(m, "utc_date_time");
            if (filter.containsKey("date_from") && start.compareTo(filter.get("date_from")) < 0) continue;
            if (filter.containsKey("date_to") && start.compareTo(filter.get("date_to")) > 0) continue;
            found.add(m);
        }
        found.sort((a, b) -> past ? str(b, "utc_date_time").compareTo(str(a, "utc_date_time"))
                : str(a, "utc_date_time").compareTo(str(b, "utc_date_time")));
        int size = filter.containsKey("p_size") ? Math.max(1, Integer.parseInt(filter.get("p_size"))) : 20;
        int page = filter.containsKey("page") ? Math.max(1, Integer.parseInt(filter.get("page"))) : 1;
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) items.add(found.get(i).deepCopy());
        return obj("items", items, "links", obj("previous", page > 1 ? link(filter, page - 1) : null,
                "next", page * size < found.size() ? link(filter, page + 1) : null));
    }

    private static String link(Map<String, String> filter, int page) {
        StringBuilder sb = new StringBuilder("list?");
        for (Map.Entry<String, String> e : filter.entrySet()) {
            if (!e.getKey().equals("page")) sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        return sb.append("page=").append(page).toString();
    }

    private void setParticipants(String id, JsonArray given) {
        JsonArray list = new JsonArray();
        JsonObject meeting = state.meetings.get(id);
        list.add(participantEntry(id, obj("extension", str(meeting, "host_extension"), "role", 1)));
        for (JsonElement e : given) {
            JsonObject o = e.getAsJsonObject();
            if (indexOf(list, str(o, "email"), str(o, "extension")) < 0) list.add(participantEntry(id, o));
        }
        state.meetingParticipants.put(id, list);
    }

    private JsonObject participantEntry(String meetingId, JsonObject given) {
        State.User u = !str(given, "extension").isEmpty() ? state.byExtension(str(given, "extension")) : state.byEmail(str(given, "email"));
        return obj("meeting_id", meetingId, "email", u != null ? u.email : str(given, "email"),
                "extension", u != null ? u.extension : str(given, "extension"), "role", num(given, "role"), "uuid", state.nextId("mp-"));
    }

    private static int indexOf(JsonArray list, String email, String extension) {
        for (int i = 0; i < list.size(); i++) {
            JsonObject p = list.get(i).getAsJsonObject();
            if (!email.isEmpty() && str(p, "email").equalsIgnoreCase(email)) return i;
            if (!extension.isEmpty() && str(p, "extension").equals(extension)) return i;
        }
        return -1;
    }

    private boolean participant(JsonObject meeting, State.User u) {
        JsonArray list = state.meetingParticipants.get(str(meeting, "meeting_id"));
        return list != null && indexOf(list, u.email, u.extension) >= 0;
    }

    /** meeting_* event to every other participant's meeting socket. */
    private void notify(String event, JsonObject meeting) {
        JsonObject e = obj("event", event, "id", str(meeting, "meeting_id"), "payload", meeting);
        for (State.Peer p : state.peers) {
            if (p instanceof Meetings && p != this && p.user() != null && participant(meeting, p.user())) state.push(p, e);
        }
    }

    private static void times(JsonObject m) {
        try {
            Date start = parse(str(m, "utc_date_time"));
            String end = format(new Date(start.getTime() + 60_000L * num(m, "duration")));
            if (!m.has("utc_end_date_time") || str(m, "utc_end_date_time").compareTo(str(m, "utc_date_time")) < 0) {
                m.addProperty("utc_end_date_time", end);
            }
            m.addProperty("utc_end_time", str(m, "utc_end_date_time"));
        } catch (Exception e) {
            m.addProperty("utc_end_date_time", str(m, "utc_date_time"));
            m.addProperty("utc_end_time", str(m, "utc_date_time"));
        }
    }

    private static SimpleDateFormat utc() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String format(Date d) {
        return utc().format(d);
    }

    private static Date parse(String s) throws Exception {
        return utc().parse(s);
    }

    /** The user's meetings as an iCalendar feed (the calendar URI's target). */
    static String calendar(State state, State.User u) {
        StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//standin//meetings//EN\r\n");
        synchronized (state) {
            for (JsonObject m : state.meetings.values()) {
                JsonArray list = state.meetingParticipants.get(str(m, "meeting_id"));
                if (list == null || indexOf(list, u.email, u.extension) < 0) continue;
                ics.append("BEGIN:VEVENT\r\nUID:").append(str(m, "meeting_id")).append("\r\nSUMMARY:").append(str(m, "name"))
                        .append("\r\nDTSTART:").append(str(m, "utc_date_time").replaceAll("[-: ]", "").replaceFirst("(\\d{8})", "$1T")).append("Z")
                        .append("\r\nDTEND:").append(str(m, "utc_end_date_time").replaceAll("[-: ]", "").replaceFirst("(\\d{8})", "$1T")).append("Z");
                if (!str(m, "recurrence").isEmpty()) ics.append("\r\nRRULE:").append(str(m, "recurrence").replaceFirst("^RRULE:", ""));
                ics.append("\r\nEND:VEVENT\r\n");
            }
        }
        return ics.append("END:VCALENDAR\r\n").toString();
    }
}
