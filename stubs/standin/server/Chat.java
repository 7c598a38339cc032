/*
 * Stand-in for the phone-system server, which can't be had here: its chat. Sessions (one-to-one
 * "chat" and "group_chat"), their participants and messages are kept in memory; a message sent
 * by one user is stored and pushed to the other participants as chat_event_msg (to the sender:
 * chat_event_msg_sent, to the sender's other connections: chat_event_carbon_copy); delivered and
 * seen marks, typing, group changes, pins, mutes and deletions are stored and pushed the same
 * way. Fetches (sessions, messages, single message, participants, message info) and the file
 * sync (a zip with content.json, kept in the file store) are answered from this state.
 * Chat timestamps are nanoseconds; message info gives its marks in milliseconds, as the app reads them.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static standin.server.State.num;
import static standin.server.State.obj;
import static standin.server.State.str;
import static standin.server.State.strings;

final class Chat {

    static final class Session {
        String id, type, name = "", admin = "", groupType = "standard";
        final Set<String> members = new LinkedHashSet<>();
        final List<Msg> messages = new ArrayList<>();
        final Map<String, Per> per = new HashMap<>();
        JsonObject pinned;
        long modified;

        Per per(String userId) {
            return per.computeIfAbsent(userId, k -> new Per());
        }

        boolean group() {
            return type.equals("group_chat");
        }
    }

    /** One user's view of a session. */
    static final class Per {
        int unread;
        boolean muted, markedUnread, deleted;
        long pinned, modified;
        final Set<String> hidden = new HashSet<>();
    }

    static final class Msg {
        String id, type, subtype = "", replyTo = "", from, body = "";
        JsonObject event;
        long ts;
        boolean deleted;
        final Map<String, Long> delivered = new LinkedHashMap<>(), seen = new LinkedHashMap<>();
    }

    private Chat() {
    }

    static JsonObject handle(State state, PwSession self, JsonObject req) {
        String action = str(req, "action");
        State.User u = self.user;
        JsonObject r = PwSession.ok(req);
        switch (action) {
            case "chat_action_sessions": {
                long since = num(req, "modified_since");
                JsonArray sessions = new JsonArray(), deleted = new JsonArray();
                for (Session s : state.chats.values()) {
                    if (!s.per.containsKey(u.userId)) continue;
                    Per p = s.per(u.userId);
                    if (Math.max(p.modified, s.modified) <= since) continue;
                    if (p.deleted) deleted.add(s.id);
                    else sessions.add(session(s, u, false, 0));
                }
                r.add("sessions", sessions);
                r.add("deleted_sessions", deleted);
                r.addProperty("timestamp", state.nowNanos());
                return r;
            }
            case "chat_action_sync": {
                long since = num(req, "modified_since");
                int count = num(req, "count") > 0 ? (int) num(req, "count") : 20;
                JsonObject content = new JsonObject();
                JsonArray sessions = new JsonArray(), deleted = new JsonArray();
                for (Session s : state.chats.values()) {
                    if (!s.per.containsKey(u.userId) || Math.max(s.per(u.userId).modified, s.modified) <= since) continue;
                    if (s.per(u.userId).deleted) deleted.add(s.id);
                    else sessions.add(session(s, u, true, count));
                }
                content.add("sessions", sessions);
                content.add("deleted_sessions", deleted);
                return syncFile(state, r, content);
            }
            case "chat_action_create_session": {
                State.User remote = state.resolve(str(req, "remote"));
                if (remote == null) return PwSession.fail(req, 171, "No such user");
                Session s = null;
                for (Session x : state.chats.values()) {
                    if (!x.group() && x.members.contains(u.userId) && x.members.contains(remote.userId)
                            && x.members.size() == (u == remote ? 1 : 2)) s = x;
                }
                boolean created = s == null;
                if (created) {
                    s = newSession(state, "chat", u.userId, remote.userId);
                    if (remote != u) state.event(remote, null, "chat_event_remote_session_created", fields(s, "remote", u.userId));
                }
                touch(state, s, u.userId).deleted = false;
                state.event(u, null, "chat_event_session_created", fields(s, "remote", remote.userId));
                return PwSession.merge(r, fields(s, "remote", remote.userId));
            }
            case "chat_action_sessions_delete": {
                for (String id : strings(req, "sessions")) {
                    Session x = state.chats.get(id);
                    if (x != null && x.per.containsKey(u.userId)) touch(state, x, u.userId).deleted = true;
                }
                state.event(u, null, "chat_event_sessions_deleted", obj("sessions", strings(req, "sessions")));
                return r;
            }
            case "chat_action_create_group":
            case "chat_action_create_shared_group": {
                List<String> ids = new ArrayList<>();
                ids.add(u.userId);
                for (String p : strings(req, "participants")) {
                    State.User x = state.resolve(p);
                    if (x == null) return PwSession.fail(req, 171, "No such user " + p);
                    if (!ids.contains(x.userId)) ids.add(x.userId);
                }
                Session s = newSession(state, "group_chat", ids.toArray(new String[0]));
                s.name = str(req, "name");
                s.admin = u.userId;
                s.groupType = action.endsWith("shared_group") ? "shared" : "standard";
                Msg m = eventMessage(state, s, u.userId, "group_created", "name", s.name, "admin", s.admin, "group_type", s.groupType);
                toMembers(state, s, null, "chat_event_group_created", fields(s, m, "name", s.name, "participant_count", s.members.size(),
                        "admin", s.admin, "group_type", s.groupType));
                r.addProperty("session_id", s.id);
                return r;
            }
            default:
                break;
        }

        Session s = state.chats.get(str(req, "session_id"));
        if (s == null) return PwSession.fail(req, 171, "No such session");
        boolean member = s.members.contains(u.userId);
        switch (action) {
            case "chat_action_get_session":
                if (!s.per.containsKey(u.userId)) return PwSession.fail(req, 170, "Not a participant");
                r.add("session", session(s, u, false, 0));
                return r;
            case "chat_action_participants": {
                JsonArray list = new JsonArray();
                for (String id : s.members) list.add(obj("user_id", id));
                r.add("participants", list);
                return r;
            }
            case "chat_action_messages": {
                List<Msg> visible = visible(s, u.userId);
                int count = num(req, "count") > 0 ? (int) num(req, "count") : 20;
                int at = indexOf(visible, str(req, "last_msg_id"));
                List<Msg> page;
                if ("down".equals(str(req, "direction"))) {
                    int from = at < 0 ? 0 : at + 1;
                    page = visible.subList(from, Math.min(visible.size(), from + count));
                } else {
                    int to = at < 0 ? visible.size() : at;
                    page = visible.subList(Math.max(0, to - count), to);
                }
                JsonArray list = new JsonArray();
                for (Msg m : page) list.add(fetched(s, m, u.userId));
                r.add("messages", list);
                return r;
            }
            case "chat_action_fetch_message": {
                Msg m = find(s, str(req, "msg_id"));
                if (m == null) return PwSession.fail(req, 172, "No such message");
                r.add("message", fetched(s, m, u.userId));
                return r;
            }
            case "chat_action_message_info": {
                Msg m = find(s, str(req, "msg_id"));
                if (m == null) return PwSession.fail(req, 172, "No such message");
                r.add("seen", marks(m.seen));
                r.add("delivered", marks(m.delivered));
                return r;
            }
            case "chat_action_sync_session_msgs": {
                List<Msg> visible = visible(s, u.userId);
                int from = Math.max(0, indexOf(visible, str(req, "start_msg_id")));
                int to = indexOf(visible, str(req, "end_msg_id"));
                to = to < 0 ? visible.size() : to + 1;
                JsonArray list = new JsonArray();
                for (Msg m : visible.subList(Math.min(from, to), to)) list.add(fetched(s, m, u.userId));
                JsonObject content = new JsonObject();
                content.add("messages", list);
                return syncFile(state, r, content);
            }
            default:
                break;
        }

        if (!member) return PwSession.fail(req, 170, "Not a participant");
        Per mine = s.per(u.userId);
        switch (action) {
            case "chat_action_send_msg":
            case "chat_action_send_subtype_msg":
                return send(state, self, s, req, r);
            case "chat_action_delivered":
            case "chat_action_list_delivered": {
                List<String> ids = action.endsWith("list_delivered") ? strings(req, "msg_ids") : strings(req, "msg_id");
                Map<String, JsonArray> bySender = new LinkedHashMap<>();
                long now = state.nowNanos();
                for (String id : ids) {
                    Msg m = find(s, id);
                    if (m == null || m.from.equals(u.userId)) continue;
                    m.delivered.putIfAbsent(u.userId, now);
                    bySender.computeIfAbsent(m.from, k -> new JsonArray()).add(id);
                }
                for (Map.Entry<String, JsonArray> e : bySender.entrySet()) {
                    State.User sender = state.users.get(e.getKey());
                    if (sender == null) continue;
                    if (action.endsWith("list_delivered")) {
                        state.event(sender, null, "chat_event_list_delivered", fields(s, "msg_ids", e.getValue()));
                    } else {
                        state.event(sender, null, "chat_event_delivered", fields(s, "msg_id", e.getValue().get(0)));
                    }
                }
                return r;
            }
            case "chat_action_seen": {
                int upTo = indexOf(s.messages, str(req, "msg_id"));
                long now = state.nowNanos();
                Set<String> senders = new LinkedHashSet<>();
                for (int i = 0; i <= upTo; i++) {
                    Msg m = s.messages.get(i);
                    if (m.from.equals(u.userId) || m.event != null) continue;
                    m.delivered.putIfAbsent(u.userId, now);
                    if (m.seen.putIfAbsent(u.userId, now) == null) senders.add(m.from);
                }
                mine.unread = 0;
                mine.markedUnread = false;
                mine.modified = now;
                JsonObject f = fields(s, "msg_id", str(req, "msg_id"));
                for (String id : senders) if (state.users.containsKey(id)) state.event(state.users.get(id), null, "chat_event_seen", f);
                state.event(u, self, "chat_event_carbon_seen", fields(s, "msg_id", str(req, "msg_id"), "timestamp", num(req, "msg_timestamp")));
                return r;
            }
            case "chat_action_typing": {
                toMembers(state, s, u, "chat_event_typing", fields(s, "user_id", u.userId));
                return r;
            }
            case "chat_action_unread_session":
                mine.markedUnread = true;
                mine.modified = state.nowNanos();
                state.event(u, null, "chat_event_session_unread", fields(s));
                return r;
            case "chat_action_mute": {
                mine.muted = num(req, "muted") != 0;
                mine.modified = state.nowNanos();
                state.event(u, null, "chat_event_session_muted", fields(s, "muted", mine.muted));
                return r;
            }
            case "chat_action_pin_session":
            case "chat_action_pin_reorder_session":
            case "chat_action_unpin_session": {
                boolean pin = !action.equals("chat_action_unpin_session");
                mine.pinned = pin ? (num(req, "timestamp") > 0 ? num(req, "timestamp") : state.nowNanos()) : 0;
                mine.modified = state.nowNanos();
                state.event(u, null, pin ? "chat_event_session_pinned" : "chat_event_session_unpinned",
                        pin ? fields(s, "timestamp", mine.pinned) : fields(s));
                return r;
            }
            case "chat_action_msgs_delete": {
                boolean everyone = num(req, "everyone") != 0;
                JsonArray ids = new JsonArray();
                for (String id : strings(req, "msg_ids")) {
                    Msg m = find(s, id);
                    if (m == null) continue;
                    if (everyone && m.from.equals(u.userId)) m.deleted = true;
                    else mine.hidden.add(id);
                    ids.add(id);
                }
                s.modified = state.nowNanos();
                JsonObject f = fields(s, "msg_ids", ids);
                if (everyone) toMembers(state, s, null, "chat_event_msgs_deleted", f);
                else state.event(u, null, "chat_event_msgs_deleted", f);
                return r;
            }
            case "chat_action_pin_message":
            case "chat_action_unpin_message": {
                boolean pin = action.equals("chat_action_pin_message");
                Msg target = pin ? find(s, str(req, "msg_id")) : null;
                if (pin && target == null) return PwSession.fail(req, 172, "No such message");
                Msg m = eventMessage(state, s, u.userId, pin ? "message_pinned" : "message_unpinned", "user_id", u.userId);
                JsonObject f = fields(s, m, "user_id", u.userId);
                if (pin) f.add("message", fetched(s, target, u.userId));
                s.pinned = pin ? f.deepCopy() : null;
                toMembers(state, s, null, pin ? "chat_event_message_pinned" : "chat_event_message_unpinned", f);
                return r;
            }
            case "chat_action_rename_group": {
                if (!s.group()) return PwSession.fail(req, 173, "Not a group");
                s.name = str(req, "name");
                Msg m = eventMessage(state, s, u.userId, "group_renamed", "name", s.name);
                toMembers(state, s, null, "chat_event_group_renamed", fields(s, m, "name", s.name));
                return r;
            }
            case "chat_action_leave_group":
            case "chat_action_kick_participant": {
                if (!s.group()) return PwSession.fail(req, 173, "Not a group");
                boolean kick = action.endsWith("kick_participant");
                State.User gone = kick ? state.resolve(str(req, "participant")) : u;
                if (gone == null || !s.members.contains(gone.userId)) return PwSession.fail(req, 170, "Not a participant");
                if (kick && !s.admin.equals(u.userId)) return PwSession.fail(req, 174, "Only the admin can remove participants");
                Msg m = eventMessage(state, s, u.userId, kick ? "participant_kicked" : "participant_left", "participant", gone.userId);
                toMembers(state, s, null, kick ? "chat_event_participant_kicked" : "chat_event_participant_left",
                        fields(s, m, "participant", gone.userId));
                s.members.remove(gone.userId);
                touch(state, s, gone.userId);
                if (s.admin.equals(gone.userId) && !s.members.isEmpty()) {
                    s.admin = s.members.iterator().next();
                    toMembers(state, s, null, "chat_event_admin_assigned", fields(s, "admin", s.admin));
                }
                return r;
            }
            case "chat_action_add_participants": {
                if (!s.group()) return PwSession.fail(req, 173, "Not a group");
                List<String> added = new ArrayList<>();
                for (String p : strings(req, "participants")) {
                    State.User x = state.resolve(p);
                    if (x != null && !s.members.contains(x.userId) && !added.contains(x.userId)) added.add(x.userId);
                }
                if (added.isEmpty()) return r;
                Msg m = eventMessage(state, s, u.userId, "participants_joined", "from", u.userId, "participants", added);
                toMembers(state, s, null, "chat_event_participants_joined", fields(s, m, "from", u.userId, "participants", added));
                s.members.addAll(added);
                JsonObject f = fields(s, m, "from", u.userId, "name", s.name, "participant_count", s.members.size());
                for (String id : added) {
                    touch(state, s, id).deleted = false;
                    state.event(state.users.get(id), null, "chat_event_added", f);
                }
                return r;
            }
            case "chat_action_assign_admin": {
                State.User x = state.resolve(str(req, "user_id"));
                if (x == null || !s.members.contains(x.userId)) return PwSession.fail(req, 170, "Not a participant");
                s.admin = x.userId;
                s.modified = state.nowNanos();
                toMembers(state, s, null, "chat_event_admin_assigned", fields(s, "admin", s.admin));
                return r;
            }
            default:
                return PwSession.fail(req, 2, "Unknown action " + action);
        }
    }

    private static JsonObject send(State state, PwSession self, Session s, JsonObject req, JsonObject r) {
        State.User u = self.user;
        String id = str(req, "msg_id").isEmpty() ? state.nextId("m") : str(req, "msg_id");
        Msg m = find(s, id);
        if (m == null) {
            m = new Msg();
            m.id = id;
            m.type = str(req, "msg_type").isEmpty() ? "text" : str(req, "msg_type");
            m.subtype = str(req, "subtype").isEmpty() ? m.type : str(req, "subtype");
            m.replyTo = str(req, "reply_msg_id");
            m.from = u.userId;
            m.body = str(req, "body");
            m.ts = state.nowNanos();
            s.messages.add(m);
            s.modified = m.ts;
            List<String> mentioned = new ArrayList<>();
            JsonElement payload = req.get("payload");
            if (payload != null && payload.isJsonObject()) mentioned = strings(payload.getAsJsonObject(), "user_ids");
            for (String member : s.members) {
                Per p = touch(state, s, member);
                p.deleted = false;
                if (member.equals(u.userId)) continue;
                p.unread++;
                state.event(state.users.get(member), null, "chat_event_msg",
                        PwSession.merge(message(s, m), obj("from", u.userId, "mentioned", mentioned.contains(member))));
            }
            state.event(u, self, "chat_event_carbon_copy", message(s, m));
        }
        state.push(self, PwSession.merge(obj("type", "event", "event", "chat_event_msg_sent"), fields(s, "msg_id", m.id, "timestamp", m.ts)));
        return PwSession.merge(r, fields(s, "msg_id", m.id, "timestamp", m.ts));
    }

    // ---- building blocks

    private static Session newSession(State state, String type, String... members) {
        Session s = new Session();
        s.id = state.nextId(type.equals("chat") ? "s" : "g");
        s.type = type;
        s.modified = state.nowNanos();
        for (String m : members) {
            s.members.add(m);
            touch(state, s, m);
        }
        state.chats.put(s.id, s);
        return s;
    }

    private static Per touch(State state, Session s, String userId) {
        Per p = s.per(userId);
        p.modified = state.nowNanos();
        return p;
    }

    /** A stored event message (group created, renamed, joins, leaves, pins), as the history shows it. */
    private static Msg eventMessage(State state, Session s, String from, String name, Object... kv) {
        Msg m = new Msg();
        m.id = state.nextId("e");
        m.type = "event";
        m.from = from;
        m.ts = state.nowNanos();
        m.event = PwSession.merge(obj("event", name, "status", "sent"), obj(kv));
        s.messages.add(m);
        s.modified = m.ts;
        return m;
    }

    private static JsonObject fields(Session s, Object... kv) {
        return PwSession.merge(obj("session_id", s.id), obj(kv));
    }

    /** The fields of an event that is also stored as a message: its id and timestamp. */
    private static JsonObject fields(Session s, Msg m, Object... kv) {
        return PwSession.merge(obj("session_id", s.id, "id", m.id, "timestamp", m.ts), obj(kv));
    }

    private static void toMembers(State state, Session s, State.User except, String name, JsonObject f) {
        for (String id : s.members) {
            State.User x = state.users.get(id);
            if (x != null && x != except) state.event(x, null, name, f);
        }
    }

    /** The live form of a message (chat_event_msg, chat_event_carbon_copy): body is the text as sent. */
    private static JsonObject message(Session s, Msg m) {
        return fields(s, "msg_id", m.id, "msg_type", m.type, "subtype", m.subtype, "reply_msg_id", m.replyTo, "timestamp", m.ts, "body", m.body);
    }

    /** The fetched form (pw/model/*FetchedChatMessage): body {from, status, content, deleted}, or the event's own body. */
    private static JsonObject fetched(Session s, Msg m, String viewer) {
        JsonObject f = message(s, m);
        if (m.event != null) {
            f.add("body", m.event.deepCopy());
            return f;
        }
        boolean seen = false, delivered = false;
        for (String id : m.seen.keySet()) seen |= !id.equals(m.from);
        for (String id : m.delivered.keySet()) delivered |= !id.equals(m.from);
        f.add("body", obj("from", m.from, "status", seen ? "seen" : delivered ? "delivered" : "sent", "content", m.deleted ? "" : m.body,
                "deleted", m.deleted));
        return f;
    }

    /** ui/chat/ChatSessionResponse (or SessionWithMessagesResponse with the last count messages) for one user. */
    private static JsonObject session(Session s, State.User viewer, boolean withMessages, int count) {
        Per p = s.per(viewer.userId);
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("type", s.type);
        o.addProperty("unread", p.unread);
        List<Msg> visible = visible(s, viewer.userId);
        if (withMessages) {
            JsonArray list = new JsonArray();
            for (Msg m : visible.subList(Math.max(0, visible.size() - count), visible.size())) list.add(fetched(s, m, viewer.userId));
            o.add("messages", list);
        } else {
            o.add("message", visible.isEmpty() ? null : fetched(s, visible.get(visible.size() - 1), viewer.userId));
        }
        String remote = "";
        for (String id : s.members) if (!id.equals(viewer.userId)) remote = id;
        if (!s.group()) {
            o.addProperty("remote", remote.isEmpty() ? viewer.userId : remote);
            o.add("group", null);
        } else {
            o.addProperty("remote", "");
            o.add("group", obj("participant_count", s.members.size(), "muted", p.muted, "name", s.name, "admin", s.admin,
                    "active", s.members.contains(viewer.userId), "group_type", s.groupType));
        }
        String lastDelivered = "";
        for (Msg m : s.messages) {
            if (m.from.equals(viewer.userId) && m.delivered.keySet().stream().anyMatch(id -> !id.equals(viewer.userId))) lastDelivered = m.id;
        }
        o.addProperty("last_delivered_msg_id", lastDelivered);
        o.addProperty("pinned_timestamp", p.pinned);
        o.add("pinned_message", s.pinned == null ? null : s.pinned.deepCopy());
        o.addProperty("marked_unread", p.markedUnread);
        o.add("deleted_messages", State.toArray(p.hidden));
        return o;
    }

    private static List<Msg> visible(Session s, String userId) {
        List<Msg> list = new ArrayList<>();
        Per p = s.per(userId);
        for (Msg m : s.messages) if (!p.hidden.contains(m.id)) list.add(m);
        return list;
    }

    private static int indexOf(List<Msg> list, String id) {
        for (int i = 0; i < list.size(); i++) if (list.get(i).id.equals(id)) return i;
        return -1;
    }

    private static Msg find(Session s, String id) {
        int i = indexOf(s.messages, id);
        return i < 0 ? null : s.messages.get(i);
    }

    private static JsonArray marks(Map<String, Long> marks) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Long> e : marks.entrySet()) list.add(obj("user_id", e.getKey(), "timestamp", e.getValue() / 1_000_000));
        return list;
    }

    /** The file sync answer: the content zipped as content.json into the file store, {file, timestamp}. */
    private static JsonObject syncFile(State state, JsonObject r, JsonObject content) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("content.json"));
            zip.write(State.GSON.toJson(content).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        r.add("file", State.describe(state.storeFile("chat_sync.zip", bytes.toByteArray())));
        r.addProperty("timestamp", state.nowNanos());
        return r;
    }
}
