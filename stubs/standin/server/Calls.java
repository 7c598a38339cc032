/*
 * Stand-in for the phone-system server, which can't be had here: the call side it keeps for the
 * app. There is no real telephony behind it (the SIP stack is a stand-in too): a callback "call"
 * becomes an active call record until "hangup", which then lands in both users' call logs;
 * conferences (start_conf, add_into_call, kick, mute) are rooms with participant lists, and
 * every change is pushed as the event_call_* / event_conf_* events the app registers.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;

import static standin.server.State.num;
import static standin.server.State.obj;
import static standin.server.State.str;
import static standin.server.State.strings;

final class Calls {

    private Calls() {
    }

    static JsonObject handle(State state, PwSession session, String action, JsonObject req, JsonObject r) {
        State.User u = session.user;
        switch (action) {
            case "cmd_calls": {
                JsonArray calls = new JsonArray();
                for (JsonObject c : u.calls) calls.add(c.deepCopy());
                JsonArray conferences = new JsonArray();
                for (JsonObject c : state.conferences.values()) conferences.add(c.deepCopy());
                r.add("calls", calls);
                r.add("conferences", conferences);
                return r;
            }
            case "cmd_meetme_list": {
                JsonArray rooms = new JsonArray();
                for (JsonElement e : state.rooms) {
                    JsonObject room = e.getAsJsonObject();
                    JsonObject live = byNumber(state, str(room, "number"));
                    JsonObject c = live != null ? live.deepCopy() : conference(str(room, "number"), str(room, "name"), 0);
                    rooms.add(c);
                }
                r.add("conferences", rooms);
                return r;
            }
            case "call": {
                String number = str(req, "number");
                if (number.isEmpty()) return PwSession.fail(req, 8, "No number to call");
                JsonObject call = place(state, u, number, state.nextId("sip-") + "@standin", str(req, "from_number"), u.extension);
                r.addProperty("call_id", str(call, "uid"));
                return r;
            }
            case "hangup":
                return end(state, u, "uid", str(req, "call_id")) ? r : PwSession.fail(req, 9, "No such call");
            case "switch_device":
                return u.calls.stream().anyMatch(c -> str(c, "uid").equals(str(req, "call_id"))) ? r
                        : PwSession.fail(req, 9, "No such call");
            case "cmd_record_start":
            case "cmd_record_pause":
            case "cmd_record_resume":
            case "cmd_record_stop": {
                if (u.calls.isEmpty()) return PwSession.fail(req, 9, "No active call");
                JsonObject call = u.calls.get(0);
                for (JsonObject c : u.calls) if (str(c, "uid").equals(str(req, "call_id"))) call = c;
                int recordState = action.endsWith("start") || action.endsWith("resume") ? 1 : action.endsWith("pause") ? 2 : 0;
                call.addProperty("record_state", recordState);
                call.addProperty("callrecord", recordState == 0 ? 0 : 1);
                state.event(u, null, "event_call_record_status", obj("uid", str(call, "uid"), "state", recordState));
                return r;
            }
            case "start_conf":
                return startConference(state, u, req, r);
            case "add_into_call": {
                JsonObject call = null;
                for (JsonObject c : u.calls) if (str(c, "uid").equals(str(req, "call_id"))) call = c;
                if (call == null) return PwSession.fail(req, 9, "No such call");
                // a call to a conference (room or dynamic) adds to it; a two-party call becomes a new conference
                JsonObject conf = byNumber(state, str(call, "connectedNum"));
                if (conf == null) conf = byNumber(state, str(call, "conf_number"));
                if (conf == null) {
                    conf = newConference(state, null, "");
                    join(state, conf, u.extension, u.name);
                    join(state, conf, str(call, "connectedNum"), str(call, "connectedName"));
                }
                for (String n : strings(req, "numbers")) join(state, conf, n, nameOf(state, n));
                call.addProperty("conf_number", str(conf, "number"));
                r.addProperty("conf_number", str(conf, "number"));
                return r;
            }
            case "kick":
            case "mute": {
                JsonObject conf = state.conferences.get(str(req, "bridge_uid"));
                if (conf == null) return PwSession.fail(req, 10, "No such conference");
                JsonArray parts = conf.getAsJsonArray("participants");
                JsonObject part = null;
                for (JsonElement p : parts) {
                    JsonObject o = p.getAsJsonObject();
                    if (str(o, "uid").equals(str(req, "participant_uid")) || str(o, "num").equals(str(req, "participant_uid"))) part = o;
                }
                if (part == null) return PwSession.fail(req, 11, "No such participant");
                if (action.equals("mute")) {
                    part.addProperty("mute", (int) num(req, "mute"));
                    state.eventToAll(null, "event_conf_mute", participantEvent(conf, part));
                } else {
                    parts.remove(part);
                    state.eventToAll(null, "event_conf_leave", participantEvent(conf, part));
                    if (parts.size() == 0) finish(state, conf);
                }
                return r;
            }
            default:
                return PwSession.fail(req, 2, "Unknown action " + action);
        }
    }

    /**
     * A call from u to number, with this SIP Call-ID: u's record and, when the number is a user's,
     * the callee's, who is shown the call from shownNumber (u's extension, or the caller id chosen).
     */
    static JsonObject place(State state, State.User u, String number, String sipCallId, String fromNumber, String shownNumber) {
        State.User callee = state.byExtension(number);
        JsonObject call = obj("uid", state.nextId("call-"), "sip_call_id", sipCallId,
                "cdr_uid", state.nextId("cdr-"), "number", number, "connectedName", callee != null ? callee.name : number,
                "connectedNum", number, "ctype", callee != null ? 0 : 1, "callrecord", 0, "pbx_user", 1, "state", 1,
                "record_state", 0, "conf_number", "", "from_number", fromNumber);
        u.calls.add(call);
        callEvent(state, u, "event_call_started", call, false);
        if (callee != null && callee != u) {
            JsonObject in = PwSession.merge(call.deepCopy(), obj("number", shownNumber, "connectedName", u.name, "connectedNum", shownNumber));
            callee.calls.add(in);
            callEvent(state, callee, "event_call_started", in, true);
        }
        state.presenceChanged(u, null);
        return call;
    }

    /** Ends the records (of both parties) whose field key holds value, u being the one who hangs up; false when none. */
    static boolean end(State state, State.User u, String key, String value) {
        boolean found = false;
        for (State.User x : state.users.values()) {
            for (Iterator<JsonObject> i = x.calls.iterator(); i.hasNext(); ) {
                JsonObject c = i.next();
                if (!str(c, key).equals(value)) continue;
                i.remove();
                found = true;
                callEvent(state, x, "event_call_finished", c, x != u);
                JsonObject recent = obj("id", str(c, "cdr_uid") + "-" + x.extension, "remoteNumber", str(c, "connectedNum"),
                        "remoteName", str(c, "connectedName"), "duration", 0, "timestamp", System.currentTimeMillis() / 1000,
                        "direction", x == u ? 2 : 0, "type", num(c, "ctype"));
                x.history.add(recent);
                state.event(x, null, "event_new_call_history_item", obj("call", recent.deepCopy()));
                state.presenceChanged(x, null);
            }
        }
        return found;
    }

    private static JsonObject startConference(State state, State.User u, JsonObject req, JsonObject r) {
        String joinId = str(req, "join-dynamic-meetme-id"), number = str(req, "number");
        JsonObject conf = state.conferences.get(joinId);
        if (conf == null) conf = byNumber(state, number);
        if (conf == null) {
            String roomName = null;
            for (JsonElement e : state.rooms) {
                if (str(e.getAsJsonObject(), "number").equals(number)) roomName = str(e.getAsJsonObject(), "name");
            }
            conf = newConference(state, roomName != null ? number : null, roomName != null ? roomName : "");
        }
        join(state, conf, u.extension, u.name);
        for (String n : strings(req, "numbers")) join(state, conf, n, nameOf(state, n));
        r.addProperty("conf_number", str(conf, "number"));
        r.addProperty("uid", str(conf, "uid"));
        return r;
    }

    private static JsonObject newConference(State state, String number, String name) {
        boolean dynamic = number == null;
        if (dynamic) {
            number = state.nextId("9");
            name = "Conference " + number;
        }
        JsonObject conf = conference(number, name, dynamic ? 1 : 0);
        conf.addProperty("uid", state.nextId("conf-"));
        state.conferences.put(str(conf, "uid"), conf);
        state.eventToAll(null, "event_conf_started", obj("uid", str(conf, "uid"), "name", name, "number", number, "dynamic_conf", dynamic ? 1 : 0));
        return conf;
    }

    private static JsonObject conference(String number, String name, int dynamic) {
        return obj("uid", "", "name", name, "number", number, "dynamic_conf", dynamic, "participants", new JsonArray());
    }

    private static void join(State state, JsonObject conf, String number, String name) {
        if (number.isEmpty()) return;
        for (JsonElement p : conf.getAsJsonArray("participants")) {
            if (str(p.getAsJsonObject(), "num").equals(number)) return;
        }
        JsonObject part = obj("uid", state.nextId("part-"), "num", number, "name", name, "mute", 0, "talking", 0);
        conf.getAsJsonArray("participants").add(part);
        state.eventToAll(null, "event_conf_join", participantEvent(conf, part));
    }

    private static void finish(State state, JsonObject conf) {
        state.conferences.remove(str(conf, "uid"));
        state.eventToAll(null, "event_conf_finished", obj("uid", str(conf, "uid")));
    }

    private static JsonObject participantEvent(JsonObject conf, JsonObject part) {
        return obj("uid", str(conf, "uid"), "participant_uid", str(part, "uid"), "num", str(part, "num"), "name", str(part, "name"),
                "mute", num(part, "mute"), "talking", num(part, "talking"));
    }

    private static JsonObject byNumber(State state, String number) {
        for (JsonObject c : state.conferences.values()) if (str(c, "number").equals(number)) return c;
        return null;
    }

    private static String nameOf(State state, String number) {
        State.User x = state.byExtension(number);
        return x != null ? x.name : number;
    }

    private static void callEvent(State state, State.User to, String name, JsonObject call, boolean incoming) {
        state.event(to, null, name, PwSession.merge(call.deepCopy(), obj("incoming", incoming ? 1 : 0, "time", System.currentTimeMillis() / 1000)));
    }

}
