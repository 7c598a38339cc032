package com.zenvavan.glocomgo.ui.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Test support: another user (bob...) signed in to the stand-in server over its JSON-lines connection, as a
 * second client would be, to send what the app under test receives and to see what it sends.
 */
public final class OtherUser implements AutoCloseable {

    private final SSLSocket socket;
    private final OutputStream out;
    /**
     * Filled by the reader thread and drained only by await.
     */
    private final BlockingQueue<JsonObject> lines = new LinkedBlockingQueue<>();
    public final String userId;

    public OtherUser(String email, String password) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) { }
            public void checkServerTrusted(X509Certificate[] chain, String type) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        socket = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", 10009);
        out = socket.getOutputStream();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                // Each line must be a single JSON object; a line that isn't one ends the reader
                // just as a closed connection does.
                for (String line; (line = in.readLine()) != null; ) lines.add(JsonParser.parseString(line).getAsJsonObject());
            } catch (Exception closed) {
                // connection closed
            }
        }, "other-user-" + email);
        // A daemon thread does not keep the test JVM alive once the tests are done.
        reader.setDaemon(true);
        reader.start();
        JsonObject auth = new JsonObject();
        auth.addProperty("email", email);
        auth.addProperty("password", password);
        // Sign-in waits for its answer through the queue, so it can only run once the reader
        // thread has started.
        userId = request("auth", auth).get("chat_user_id").getAsString();
    }

    /** Sends the request and returns the server's answer to it. */
    public JsonObject request(String action, JsonObject fields) throws Exception {
        // The action name plus nanoTime makes each id unique, so an answer can be matched to its
        // own request even when other traffic is on the connection.
        String id = action + "-" + System.nanoTime();
        // The caller's object is changed in place: the action and actionid fields are added to it.
        fields.addProperty("action", action);
        fields.addProperty("actionid", id);
        // Locking on the stream keeps lines written from different threads from mixing together.
        synchronized (out) {
            out.write((fields + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        return await(o -> "response".equals(str(o, "type")) && id.equals(str(o, "actionid")));
    }

    /** Opens (or reuses) this user's one-to-one session with alice (extension 1001); its session_id. */
    public String sessionWithAlice() throws Exception {
        JsonObject create = new JsonObject();
        create.addProperty("remote", "1001");
        return str(request("chat_action_create_session", create), "session_id");
    }

    /** Writes the text in this user's one-to-one session with alice; the server's answer, with the session_id and msg_id. */
    public JsonObject sayToAlice(String text) throws Exception {
        JsonObject message = new JsonObject();
        // Each message first sends a session request of its own, then sends the text into the
        // session id that comes back.
        message.addProperty("session_id", sessionWithAlice());
        message.addProperty("body", text);
        message.addProperty("msg_type", "text");
        return request("chat_action_send_msg", message);
    }

    /** The first line (event or answer) from the server that matches, waiting up to 20 s while the app's main looper runs. */
    public JsonObject await(Predicate<JsonObject> match) throws Exception {
        return await(match, 20_000);
    }

    public JsonObject await(Predicate<JsonObject> match, long millis) throws Exception {
        // Time comes from the wall clock, not from Robolectric's clock, so the limit holds while
        // the looper is being run.
        for (long until = System.currentTimeMillis() + millis; System.currentTimeMillis() < until; ) {
            // Runs the app's pending main-thread work on each pass, so its answers and screen
            // updates happen during the wait.
            ShadowLooper.idleMainLooper();
            JsonObject o = lines.poll(50, TimeUnit.MILLISECONDS);
            // Lines that don't match are dropped: with three events queued and the third one
            // matching, the first two are gone for good.
            if (o != null && match.test(o)) return o;
        }
        throw new AssertionError("nothing matching came from the server");
    }

    public static String str(JsonObject o, String key) {
        // A missing key or a JSON null gives "", so equals checks on the result never throw; for
        // example {"event":null} gives "".
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    @Override
    public void close() throws Exception {
        // Closing the socket ends the reader thread's read, which stops that thread.
        socket.close();
    }
}
