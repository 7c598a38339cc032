/*
 * Stand-in for the phone-system server, which can't be had here: one JSON-lines connection as
 * the app's pw/PwConnection speaks it. Each line in is a request {"action","actionid",...}; the
 * answer is {"type":"response","action",["actionid"],"success","error_code","message",...},
 * the actionid echoed only when the request had one. "auth" checks the password (error 104 while
 * the seed marks the user's password to be changed, until an auth with new_password stores a new one), "init" answers
 * begin, one response per requested action, end. Phone actions (extensions, presence, SMS,
 * voicemail, call log, call options, calls and conferences) are answered here from the State;
 * chat_* actions go to Chat. Events go out as {"type":"event","event",...} lines.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import static standin.server.State.array;
import static standin.server.State.num;
import static standin.server.State.obj;
import static standin.server.State.str;
import static standin.server.State.strings;

final class PwSession implements State.Peer, Runnable {

    private static final JsonObject CLOSE = new JsonObject();

    private final State state;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final LinkedBlockingQueue<JsonObject> outbox = new LinkedBlockingQueue<>();
    State.User user;
    String clientType = "", clientName = "";
    volatile boolean eventsOn = true;

    PwSession(State state, Socket socket, InputStream in, OutputStream out) {
        this.state = state;
        this.socket = socket;
        this.in = in;
        this.out = out;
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
        Thread writer = new Thread(this::writeLoop, "standin-pw-writer");
        writer.setDaemon(true);
        writer.start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                JsonObject request;
                try {
                    request = JsonParser.parseString(line).getAsJsonObject();
                } catch (RuntimeException bad) {
                    continue;
                }
                synchronized (state) {
                    JsonObject answer = handle(request);
                    if (answer != null) enqueue(answer);
                    state.flush();
                }
            }
        } catch (Exception closed) {
            // the client went away
        } finally {
            synchronized (state) {
                state.peers.remove(this);
                if (user != null && !state.online(user)) {
                    user.lastSeen = System.currentTimeMillis() / 1000;
                    state.presenceChanged(user, this);
                }
                state.flush();
            }
            enqueue(CLOSE);
        }
    }

    private void writeLoop() {
        try {
            while (true) {
                JsonObject message = outbox.take();
                if (message == CLOSE) break;
                out.write((State.GSON.toJson(message) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (Exception ignored) {
            // socket closed
        }
        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }

    // ---- answers

    static JsonObject ok(JsonObject request) {
        JsonObject r = new JsonObject();
        r.addProperty("type", "response");
        r.addProperty("action", str(request, "action"));
        if (request.has("actionid")) r.add("actionid", request.get("actionid"));
        r.addProperty("success", 1);
        r.addProperty("error_code", 0);
        return r;
    }

    static JsonObject fail(JsonObject request, int code, String message) {
        JsonObject r = ok(request);
        r.addProperty("success", 0);
        r.addProperty("error_code", code);
        r.addProperty("message", message);
        return r;
    }

    private JsonObject handle(JsonObject req) {
        String action = str(req, "action");
        if (action.equals("auth")) return auth(req);
        if (user == null) return fail(req, 101, "Not authenticated");
        if (action.equals("init")) {
            JsonObject begin = ok(req);
            begin.addProperty("state", "begin");
            enqueue(begin);
            for (JsonElement e : array(req, "actions")) {
                JsonObject sub = e.getAsJsonObject();
                JsonObject r = sub.has("action") ? handle(sub) : null;
                if (r != null) enqueue(r);
            }
            JsonObject end = ok(req);
            end.addProperty("state", "end");
            return end;
        }
        if (action.startsWith("chat_")) return Chat.handle(state, this, req);
        return phone(action, req);
    }

    private JsonObject auth(JsonObject req) {
        State.User u = state.byEmail(str(req, "email"));
        if (u == null || !u.password.equals(str(req, "password"))) {
            return fail(req, 102, "Wrong email or password");
        }
        if (!str(req, "new_password").isEmpty()) u.password = str(req, "new_password");
        else if (u.mustChangePassword) return fail(req, 104, "The password must be changed");
        u.mustChangePassword = false;
        boolean wasOnline = state.online(u);
        user = u;
        clientType = str(req, "client_type");
        clientName = str(req, "client_name");
        state.peers.add(this);
        JsonObject s = state.server;
        if (!wasOnline) state.presenceChanged(u, this);
        return merge(ok(req), obj("user_id", u.userId, "chat_user_id", u.userId, "extension", u.extension, "name", u.name,
                "email", u.email, "secret", u.secret, "pin", str(s, "voicemail_pin"), "server_name", str(s, "name"),
                "server_version", str(s, "version"), "pbxware_version", str(s, "version"),
                "protocol_version", num(s, "protocol_version"), "tenant_id", num(s, "tenant_id"),
                "tenant_code", str(s, "tenant_code"), "license", str(s, "license"), "session_id", state.nextId("pws-")));
    }

    private JsonObject phone(String action, JsonObject req) {
        State.User u = user;
        JsonObject r = ok(req);
        switch (action) {
            case "extensions": {
                JsonArray list = new JsonArray();
                for (State.User x : state.users.values()) list.add(extension(x));
                String checksum = sha1(list.toString());
                r.addProperty("checksum", checksum);
                if (checksum.equals(str(req, "checksum"))) {
                    r.addProperty("checksum_result", 1);
                } else {
                    r.addProperty("checksum_result", 0);
                    r.add("extensions", list);
                    r.add("archived", new JsonArray());
                }
                return r;
            }
            case "sys_info":
                return merge(r, obj("api_version", num(state.server, "api_version"), "license", str(state.server, "license"),
                        "pbxware_version", str(state.server, "version")));
            case "cmd_sys_features":
                r.add("features", array(state.server, "features"));
                return r;
            case "cmd_get_enhanced_services":
                r.add("services", array(state.server, "enhanced_services"));
                return r;
            case "cmd_get_dashboard_data": {
                JsonArray contacts = u.devices.deepCopy(); // the seed's registered phones, then the signed-in clients
                for (State.Peer p : state.peers) {
                    if (p.user() != u || !(p instanceof PwSession)) continue;
                    PwSession s = (PwSession) p;
                    contacts.add(obj("user_agent", (s.clientType + " " + s.clientName).trim(), "country_iso_code", "",
                            "ip_address", s.socket.getInetAddress().getHostAddress() + ":" + s.socket.getPort()));
                }
                // today's calls from the call log: all of them, the answered ones (with talk time) and their seconds
                long midnight = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
                long total = 0, answered = 0, talk = 0;
                for (JsonObject h : u.history) {
                    if (h.get("timestamp").getAsLong() < midnight) continue;
                    total++;
                    if (h.get("duration").getAsLong() > 0) { answered++; talk += h.get("duration").getAsLong(); }
                }
                return merge(r, obj("dnd", u.dnd == 1, "call_forwarding", u.cfOn == 1, "call_forwarding_number", u.cfNumber,
                        "block_callerid", u.blockCid != 0, "extension_info", obj("contacts", contacts),
                        "total_calls", String.valueOf(total), "answered_calls", String.valueOf(answered),
                        "talk_time", String.valueOf(talk), "call_rating_visible", false));
            }
            case "cmd_get_sms_permissions":
                return merge(r, obj("permissions", u.smsNumber.isEmpty() ? 0 : 2, "sms_number", u.smsNumber));
            case "cmd_get_mobile_phones":
                r.add("phones", u.mobilePhones.deepCopy());
                return r;
            case "cmd_set_mobile_phones": {
                u.mobilePhones = array(req, "phones").deepCopy();
                r.add("phones", u.mobilePhones.deepCopy());
                state.eventToAll(null, "event_mobile_phones_changed", obj("from", u.extension, "phones", u.mobilePhones));
                return r;
            }
            case "cmd_get_callerid_numbers": {
                JsonArray numbers = new JsonArray();
                for (String did : u.dids) numbers.add(obj(did, u.name));
                r.add("numbers", numbers);
                return r;
            }
            case "cmd_block_callerid": {
                u.blockCid = (int) num(req, "block");
                state.eventToAll(null, "event_block_callerid", obj("extension", u.extension, "status", String.valueOf(u.blockCid)));
                return r;
            }
            case "cmd_get_call_forwarding_status":
                return merge(r, obj("on", u.cfOn, "cf_number", u.cfNumber));
            case "cmd_call_forwarding": {
                String number = str(req, "cf_number");
                if (num(req, "on") == 1 && number.isEmpty() && u.cfNumber.isEmpty()) {
                    return fail(req, 3, "No forwarding number");
                }
                u.cfOn = (int) num(req, "on");
                if (!number.isEmpty()) u.cfNumber = number;
                state.eventToAll(null, "event_call_forwarding", obj("extension", u.extension, "status", String.valueOf(u.cfOn)));
                return r;
            }
            case "cmd_dnd": {
                u.dnd = (int) num(req, "dnd");
                state.eventToAll(null, "event_dnd", obj("extension", u.extension, "dnd", u.dnd));
                return r;
            }
            case "cmd_get_presence": {
                JsonArray list = new JsonArray();
                for (State.User x : state.users.values()) list.add(state.presence(x));
                return merge(r, obj("extensions", list, "statuses", array(state.server, "custom_statuses"), "my_expiry", u.statusExpiry));
            }
            case "cmd_change_status": {
                long now = System.currentTimeMillis() / 1000, expiration = num(req, "expiration");
                u.statusCode = (int) num(req, "status_code");
                u.statusIcon = u.statusCode;
                u.statusMessage = str(req, "status_message");
                u.statusExpiry = expiration <= 0 ? 0 : expiration > 1_000_000_000L ? expiration : now + 60 * expiration; // the app sends minutes
                state.presenceChanged(u, null); // the sender's own session too: the app shows its own presence from the event
                return r;
            }
            case "cmd_start_stop_events":
                eventsOn = num(req, "start") != 0;
                return r;
            case "cmd_pns_register_token":
                u.pushTokens.put(str(req, "token"), req.deepCopy());
                return r;
            case "cmd_pns_delete_token":
            case "cmd_pns_stop_notifications":
                u.pushTokens.remove(str(req, "token"));
                return r;
            case "cmd_set_avatar": {
                String data = str(req, "data");
                if (data.isEmpty()) {
                    u.avatar = "";
                } else {
                    byte[] image;
                    try {
                        image = Base64.getMimeDecoder().decode(data);
                    } catch (IllegalArgumentException e) {
                        return fail(req, 4, "Bad image data");
                    }
                    u.avatar = state.storeFile("avatar_" + u.extension + "." + str(req, "format"), image).id;
                }
                state.eventToAll(null, "event_avatar_changed", obj("from", u.extension, "file_name", u.avatar));
                return r;
            }
            case "cmd_vm_list":
                r.add("new", toArray(u.vmNew));
                r.add("old", toArray(u.vmOld));
                return r;
            case "cmd_vm_get_file": {
                String file = str(req, "file");
                byte[] audio = u.vmAudio.get(file);
                if (audio == null || find(folder(u, str(req, "folder")), file) == null) {
                    return fail(req, 5, "No such voicemail");
                }
                return merge(r, obj("data", Base64.getEncoder().encodeToString(audio), "file", file, "folder", str(req, "folder")));
            }
            case "cmd_vm_move_to_folder":
            case "cmd_vm_delete": {
                List<JsonObject> from = folder(u, str(req, "from_folder"));
                List<JsonObject> to = action.equals("cmd_vm_delete") ? null : folder(u, str(req, "to_folder"));
                for (String file : strings(req, "files")) {
                    JsonObject vm = find(from, file);
                    if (vm == null) continue;
                    from.remove(vm);
                    if (to != null) to.add(vm);
                    else u.vmAudio.remove(file);
                }
                state.event(u, null, "event_voicemail_message_waiting", obj("ext", u.extension, "new", u.vmNew.size(), "old", u.vmOld.size()));
                return r;
            }
            case "cmd_get_call_history": {
                long since = num(req, "last_fetch"), limit = num(req, "limit") > 0 ? num(req, "limit") : 200;
                JsonArray calls = new JsonArray();
                List<JsonObject> sorted = new ArrayList<>(u.history);
                sorted.sort((a, b) -> Long.compare(num(b, "timestamp"), num(a, "timestamp")));
                for (JsonObject c : sorted) {
                    if (num(c, "timestamp") > since && calls.size() < limit) calls.add(c.deepCopy());
                }
                return merge(r, obj("calls", calls, "missed_calls", u.missedUnseen));
            }
            case "cmd_call_history_seen": {
                u.missedUnseen = 0;
                state.event(u, this, "event_missed_calls_count", obj("count", 0));
                return r;
            }
            case "cmd_clear_call_history": {
                u.history.clear();
                u.missedUnseen = 0;
                state.event(u, null, "event_call_history_cleared", obj("timestamp", System.currentTimeMillis() / 1000));
                return r;
            }
            case "cmd_get_sms": {
                JsonArray events = new JsonArray();
                for (JsonObject e : u.smsEvents) events.add(obj("id", num(e, "event_id"), "data", State.GSON.toJson(e)));
                r.add("events", events);
                return r;
            }
            case "cmd_sms_ack": {
                List<String> ids = strings(req, "event_ids");
                u.smsEvents.removeIf(e -> ids.contains(String.valueOf(num(e, "event_id"))));
                return r;
            }
            case "cmd_send_sms":
                return sendSms(req, r);
            default:
                if (action.startsWith("cmd_") && action.endsWith("_config")) { // the phone system's configuration
                    JsonArray fields = new JsonArray();
                    JsonObject options = state.server.getAsJsonObject("options");
                    if (options != null) {
                        for (Map.Entry<String, JsonElement> o : options.entrySet()) fields.add(obj("name", o.getKey(), "value", o.getValue().getAsString()));
                    }
                    return merge(r, obj("fields", fields, "additional_options", obj("hide_call_recording", "0", "hide_conferences", "0")));
                }
                return Calls.handle(state, this, action, req, r);
        }
    }

    private JsonObject sendSms(JsonObject req, JsonObject r) {
        State.User u = user;
        if (u.smsNumber.isEmpty()) return fail(req, 6, "SMS is not enabled for this extension");
        String to = str(req, "to");
        if (!to.matches("\\+[1-9][0-9]{6,14}")) return fail(req, 7, to.isEmpty() ? "No recipient" : "Malformed number: not E.164");
        int id = Integer.parseInt(state.nextId(""));
        r.addProperty("id", id);
        JsonObject sent = obj("id", id);
        for (Map.Entry<String, JsonElement> f : req.entrySet()) { // the client's own reference to the message
            if (f.getKey().endsWith("_id") && !f.getKey().equals("actionid")) sent.add(f.getKey(), f.getValue());
        }
        smsEvent(u, "event_sms_sent", sent);
        for (State.User x : state.users.values()) {
            if (!x.smsNumber.equals(to) && !x.dids.contains(to)) continue;
            smsEvent(x, "event_sms_received", obj("id", id, "timestamp", System.currentTimeMillis() / 1000, "from", u.smsNumber,
                    "message", str(req, "message"), "message_type", str(req, "type").isEmpty() ? "SMS" : str(req, "type"),
                    "files", array(req, "files")));
        }
        smsEvent(u, "event_sms_delivered", obj("id", id));
        return r;
    }

    /** An SMS event goes out live to the user's connections, and is kept for cmd_get_sms while none of them takes events. */
    private void smsEvent(State.User to, String name, JsonObject fields) {
        fields.addProperty("event", name);
        fields.addProperty("event_id", Integer.parseInt(state.nextId("")));
        boolean live = false;
        for (State.Peer p : state.peers) live |= p.user() == to && p instanceof PwSession && ((PwSession) p).eventsOn;
        if (live) state.event(to, null, name, fields);
        else to.smsEvents.add(fields);
    }

    static JsonObject extension(State.User x) {
        return obj("user_id", x.userId, "extension", x.extension, "name", x.name, "email", x.email, "protocol", "sip",
                "description", x.description, "voicemail", x.extension, "avatar", x.avatar, "dnd", x.dnd,
                "departments", x.departments, "mobile_phones", x.mobilePhones, "show_in_app", 1, "sms_did", x.smsNumber);
    }

    static JsonObject merge(JsonObject into, JsonObject fields) {
        for (Map.Entry<String, JsonElement> f : fields.entrySet()) into.add(f.getKey(), f.getValue());
        return into;
    }

    private static List<JsonObject> folder(State.User u, String name) {
        return "old".equalsIgnoreCase(name) ? u.vmOld : u.vmNew;
    }

    private static JsonObject find(List<JsonObject> list, String file) {
        for (JsonObject vm : list) if (str(vm, "file_name").equals(file)) return vm;
        return null;
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o.deepCopy());
        return a;
    }

    private static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(text.hashCode());
        }
    }
}
