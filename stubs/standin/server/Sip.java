/*
 * Stand-in for the phone system's SIP side, which can't be had here: the SIP stack stand-in
 * (stubs/org/pjsip/Pjsua) tells this port of the dialogs that pass through the phone system, one
 * JSON line each ({"method", "call_id", "from", "to"}), and gets a one-line answer. INVITE places
 * the call as the server's call record (Calls.place) with that SIP Call-ID, which the app then sees
 * (event_call_started) and can record; a number dialled through the caller-id code
 * (*<cmd_cidlist>*<caller id>*<number>) reaches the callee from that caller id. REFER transfers the
 * remote party: it is put through to the new number. BYE ends the call's records.
 */
package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import static standin.server.State.str;

final class Sip {

    /** The port the SIP stack reaches the phone system on (the seed's sip_port). */
    static final int PORT = 5060;

    private Sip() {
    }

    static void serve(State state, InputStream in, OutputStream out) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            JsonObject m = JsonParser.parseString(line).getAsJsonObject();
            synchronized (state) {
                handle(state, m);
                state.flush();
            }
            // Every dialog line gets the same empty-object answer, whatever its method and even
            // when the sender or the call is not found, whereas a SIP server answers each request
            // with a status code (such as 200 OK, or a 4xx code when the callee is unknown).
            out.write("{}\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private static void handle(State state, JsonObject m) {
        State.User u = user(state, str(m, "from"));
        if (u == null) return;
        String callId = str(m, "call_id"), to = str(m, "to");
        switch (str(m, "method")) {
            case "INVITE": {
                String shown = u.extension;
                JsonObject options = state.server.getAsJsonObject("options");
                String cid = "*" + (options != null && options.has("cmd_cidlist") ? str(options, "cmd_cidlist") : "") + "*";
                if (to.startsWith(cid) && to.indexOf('*', cid.length()) > 0) {
                    shown = to.substring(cid.length(), to.indexOf('*', cid.length()));
                    to = to.substring(to.indexOf('*', cid.length()) + 1);
                }
                State.User callee = user(state, to);
                if (callee != null) to = callee.extension;
                Calls.place(state, u, to, callId, shown, shown);
                return;
            }
            case "REFER":
                for (JsonObject c : u.calls) {
                    State.User remote = state.byExtension(str(c, "connectedNum"));
                    if (str(c, "sip_call_id").equals(callId) && remote != null) {
                        Calls.place(state, remote, to, state.nextId("sip-") + "@standin", remote.extension, remote.extension);
                        return;
                    }
                }
                return;
            case "BYE":
                Calls.end(state, u, "sip_call_id", callId);
                return;
            default:
        }
    }

    /** The user whose SIP user this is: the extension, after the tenant code on a multi-tenant system; null for another number. */
    private static State.User user(State state, String sipUser) {
        String tenant = str(state.server, "tenant_code");
        State.User u = state.byExtension(sipUser);
        return u == null && sipUser.startsWith(tenant) ? state.byExtension(sipUser.substring(tenant.length())) : u;
    }
}
