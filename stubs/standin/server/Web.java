/*
 * Stand-in for the phone-system server, which can't be had here: its HTTP side, on the same
 * ports (plain or TLS). A small HTTP/1.1 handler for what the app calls: the file store
 * (POST/GET fss/file, Basic auth, as api/FileService and ApiClient use it; avatars/<id>), the
 * branding lookup (branding/{license}[/{tenant}] of api/ApiService), the phone book
 * (phonebook/contacts?user=&password=&format=json&start=, app/api/SolsaBexApi), the meeting
 * calendar feed, password recovery (POST password-recovery/ with the form field email, as
 * app/settings/PasswordResetFragment sends it: a known e-mail gets its reset mail recorded, an
 * unknown one 404), the feedback service (POST feedback, feedback/FeedbackDialogFragment's JSON,
 * recorded) and the upgrade of /ignoows to the meeting web socket (Meetings).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import static standin.server.State.num;

final class Web implements Runnable {

    private final State state;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    Web(State state, Socket socket, InputStream in, OutputStream out) {
        this.state = state;
        this.socket = socket;
        this.in = in;
        this.out = out;
    }

    @Override
    public void run() {
        try {
            while (true) {
                String line = readLine(in);
                if (line == null || line.isEmpty()) break;
                String[] parts = line.split(" ");
                if (parts.length < 2) break;
                Map<String, String> headers = new LinkedHashMap<>();
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    int colon = h.indexOf(':');
                    if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
                }
                byte[] body = readBody(headers);
                String target = parts[1], path = target, query = "";
                int q = target.indexOf('?');
                if (q >= 0) {
                    path = target.substring(0, q);
                    query = target.substring(q + 1);
                }
                if (path.equals("/ignoows") && "websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                    upgrade(headers);
                    new Meetings(state, socket, in, out, headers.get("host")).run();
                    return;
                }
                route(parts[0], path, params(query), headers, body);
                if ("close".equalsIgnoreCase(headers.get("connection"))) break;
            }
        } catch (IOException closed) {
            // client went away
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void route(String method, String path, Map<String, String> params, Map<String, String> headers, byte[] body) throws IOException {
        if (path.equals("/fss/file")) {
            if (user(headers) == null) {
                json(401, error("unauthorized"));
            } else if (method.equals("POST")) {
                State.StoredFile f = state.storeFile(params.getOrDefault("name", "file"), body);
                json(200, State.describe(f));
            } else {
                file(state.files.get(params.getOrDefault("id", "")));
            }
        } else if (path.startsWith("/avatars/")) {
            file(state.files.get(path.substring("/avatars/".length())));
        } else if (path.startsWith("/branding/")) {
            String[] keys = path.substring("/branding/".length()).split("/");
            JsonElement b = state.branding.get(keys[0] + (keys.length > 1 ? "/" + keys[1] : ""));
            if (b == null) b = state.branding.get(keys[0]);
            JsonObject answer = b != null && b.isJsonObject() ? b.getAsJsonObject().deepCopy() : new JsonObject();
            if (!answer.has("colors")) answer.add("colors", new JsonArray());
            if (!answer.has("enabled")) answer.addProperty("enabled", 0);
            json(200, answer);
        } else if (path.equals("/phonebook/contacts")) {
            State.User u = state.byEmail(params.get("user"));
            if (u == null || !u.password.equals(params.get("password"))) {
                json(401, error("unauthorized"));
                return;
            }
            long start = params.getOrDefault("start", "").matches("\\d+") ? Long.parseLong(params.get("start")) : 0;
            JsonObject answer = new JsonObject();
            answer.add("global", since(State.array(state.phonebook, "global"), start));
            JsonObject personal = state.phonebook.getAsJsonObject("personal");
            answer.add("personal", since(State.array(personal, u.email), start));
            json(200, answer);
        } else if (path.equals("/password-recovery/") && method.equals("POST")) {
            State.User u = state.byEmail(params(new String(body, StandardCharsets.UTF_8)).get("email"));
            if (u == null) json(404, error("not_found"));
            else json(200, state.record("password_reset_mail", State.obj("to", u.email)));
        } else if (path.equals("/feedback") && method.equals("POST")) {
            json(200, state.record("feedback", JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()));
        } else if (path.startsWith("/calendar/") && path.endsWith(".ics")) {
            State.User u = state.users.get(path.substring("/calendar/".length(), path.length() - 4));
            if (u == null) {
                json(404, error("not_found"));
                return;
            }
            send(200, "text/calendar", Meetings.calendar(state, u).getBytes(StandardCharsets.UTF_8));
        } else {
            json(404, error("not_found"));
        }
    }

    private State.User user(Map<String, String> headers) {
        String auth = headers.getOrDefault("authorization", "");
        if (!auth.startsWith("Basic ")) return null;
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0) return null;
        State.User u = state.byEmail(pair.substring(0, colon));
        synchronized (state) {
            return u != null && u.password.equals(pair.substring(colon + 1)) ? u : null;
        }
    }

    private static JsonArray since(JsonArray entries, long start) {
        JsonArray out = new JsonArray();
        for (JsonElement e : entries) if (num(e.getAsJsonObject(), "modified") >= start) out.add(e);
        return out;
    }

    private void upgrade(Map<String, String> headers) throws IOException {
        String accept;
        try {
            byte[] sha = MessageDigest.getInstance("SHA-1").digest((headers.getOrDefault("sec-websocket-key", "")
                    + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII));
            accept = Base64.getEncoder().encodeToString(sha);
        } catch (Exception e) {
            throw new IOException(e);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private void file(State.StoredFile f) throws IOException {
        if (f == null) json(404, error("not_found"));
        else send(200, State.mimeOf(f.name), f.data);
    }

    private void json(int code, JsonObject body) throws IOException {
        send(code, "application/json; charset=utf-8", State.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private void send(int code, String type, byte[] body) throws IOException {
        String reason = code == 200 ? "OK" : code == 401 ? "Unauthorized" : code == 404 ? "Not Found" : "Error";
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\n" + (code == 401 ? "WWW-Authenticate: Basic realm=\"standin\"\r\n" : "") + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static JsonObject error(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("error", text);
        return o;
    }

    static Map<String, String> params(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private byte[] readBody(Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int size; (size = chunkSize(readLine(in))) > 0; ) {
                body.write(readFully(size));
                readLine(in);
            }
            for (String trailer = readLine(in); trailer != null && !trailer.isEmpty(); trailer = readLine(in)) {
                // trailers are not used
            }
        } else if (headers.containsKey("content-length")) {
            body.write(readFully(Integer.parseInt(headers.get("content-length"))));
        }
        return body.toByteArray();
    }

    private static int chunkSize(String line) throws IOException {
        if (line == null) throw new IOException("end of stream in chunked body");
        return Integer.parseInt(line.split(";")[0].trim(), 16);
    }

    private byte[] readFully(int n) throws IOException {
        byte[] b = in.readNBytes(n);
        if (b.length < n) throw new IOException("short body");
        return b;
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
