/*
 * Tests PwCommand and PwInitCommand without a socket. requests is an anonymous PwRequestPipe that
 * records each line written and either reports it written or fails it with writeError. line()
 * hands a parsed server line to the ResponsePipe and then runs the main looper, where the
 * commands' Handler delivers their results. Each test executes commands with an Outcome that
 * collects what reached the listener, feeds lines in, and checks which command got what.
 */
package com.zenvavan.glocomgo.pw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvavan.glocomgo.pw.model.FetchPresenceResponse;
import com.zenvavan.glocomgo.pw.model.PwResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import api.PwInitResult;
import api.ResponsePipe;
import app.call.ApiRequest;

/** Rules a request rests on: a line from the server matched to the request that waits for it, or its error. */
@RunWith(RobolectricTestRunner.class)
public class PwCommandTest {

    private final ResponsePipe responses = new ResponsePipe();
    private final List<String> sent = new ArrayList<>();
    /**
     * Null means writes succeed; once a test sets it, every later send fails with this error.
     */
    private Throwable writeError;
    /** Stands in for the socket's writer: keeps the lines the command writes. */
    private final PwRequestPipe requests = new PwRequestPipe(null) {
        @Override
        public void send(String request, WriteCallback callback) {
            sent.add(request);
            // The callback runs at once on the calling thread, before execute returns.
            if (writeError == null) callback.onWritten();
            else callback.onError(writeError);
        }
    };

    /** What reached the caller's listener. */
    private static class Outcome<T> implements PwCommand.ResponseListener<T> {
        /**
         * A list rather than a single value, so a second delivery would show up as size 2.
         */
        final List<T> results = new ArrayList<>();
        Throwable error;

        @Override
        public void onResult(T result) {
            results.add(result);
        }

        @Override
        public void onError(Throwable t) {
            error = t;
        }
    }

    private <T> Outcome<T> execute(PwCommand command) {
        Outcome<T> outcome = new Outcome<>();
        command.execute(outcome);
        return outcome;
    }

    private PwCommand command(String action, String actionId, Class<?> type) {
        ApiRequest request = new ApiRequest(action);
        // A null actionId leaves the request without one, for an answer that is matched by its
        // action alone.
        if (actionId != null) request.setActionId(actionId);
        // Results are posted through this main-looper Handler, so nothing reaches an Outcome until
        // the looper is idled.
        return new PwCommand(requests, responses, request, type, new Handler(Looper.getMainLooper()));
    }

    private void line(String json) {
        responses.dispatch(JsonParser.parseString(json).getAsJsonObject());
        // Runs whatever the dispatch posted, so the assertions after each line see its effect.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void answerIsMatchedToItsRequestWhateverLinesComeBetween() {
        Outcome<FetchPresenceResponse> presence = execute(command("cmd_get_presence", "P1", FetchPresenceResponse.class));
        Outcome<PwResponse> status = execute(command("cmd_change_status", null, PwResponse.class));
        // The written line must match exactly, key order included.
        assertEquals("{\"action\":\"cmd_get_presence\",\"actionid\":\"P1\"}", sent.get(0));

        // An event, then an answer to the same action under another actionid: neither may complete
        // the P1 request.
        line("{\"type\":\"event\",\"event\":\"event_presence_changed\",\"info\":{\"ex\":\"1002\"}}");
        line("{\"type\":\"response\",\"action\":\"cmd_get_presence\",\"actionid\":\"P2\",\"success\":1}");
        assertTrue(presence.results.isEmpty());
        // an answer without actionid is the answer to the request of its action, and only to that one
        line("{\"type\":\"response\",\"action\":\"cmd_change_status\",\"success\":1}");
        assertEquals(1, status.results.size());
        assertTrue(presence.results.isEmpty());

        line("{\"type\":\"response\",\"action\":\"cmd_get_presence\",\"actionid\":\"P1\",\"success\":1,"
                + "\"extensions\":[{\"ex\":\"1002\",\"sc\":4,\"sm\":\"In a meeting\"}]}");
        assertEquals(1, presence.results.size());
        FetchPresenceResponse answer = presence.results.get(0);
        assertTrue(answer.isSuccess());
        assertEquals("In a meeting", answer.getExtensions().get(0).getStatusMessage());
        // answered once: a repeated line reaches nobody
        line("{\"type\":\"response\",\"action\":\"cmd_get_presence\",\"actionid\":\"P1\",\"success\":1}");
        assertEquals(1, presence.results.size());
        assertNull(presence.error);
    }

    @Test
    public void failuresReachTheCallersErrorPath() throws Exception {
        // the server refuses: the answer comes with its code and text
        Outcome<PwResponse> refused = execute(command("chat_action_pin_message", "PIN", PwResponse.class));
        line("{\"type\":\"response\",\"action\":\"chat_action_pin_message\",\"actionid\":\"PIN\",\"success\":0,"
                + "\"error_code\":172,\"message\":\"No such message\"}");
        PwResponse answer = refused.results.get(0);
        assertFalse(answer.isSuccess());
        assertEquals(172, answer.getErrorCode());
        assertEquals("No such message", answer.getErrorMessage());

        // no answer in time
        PwCommand slow = command("cmd_get_sms", "SMS", PwResponse.class);
        slow.setTimeout(50);
        Outcome<PwResponse> timedOut = execute(slow);
        for (int i = 0; i < 40 && timedOut.error == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("no timeout error", timedOut.error);
        // The real answer arrives after the timeout and must be ignored.
        line("{\"type\":\"response\",\"action\":\"cmd_get_sms\",\"actionid\":\"SMS\",\"success\":1}");
        assertTrue("a late answer after the timeout", timedOut.results.isEmpty());

        // the connection goes away while a request waits
        Outcome<PwResponse> dropped = execute(command("cmd_get_dashboard_data", "DASH", PwResponse.class));
        // Cancelling every waiting request in the pipe must turn into an error at the listener,
        // polled for as above.
        responses.cancelAll();
        for (int i = 0; i < 40 && dropped.error == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("no error when the connection went away", dropped.error);

        // the line can't be written
        writeError = new java.io.IOException("Socket is closed");
        Outcome<PwResponse> unsent = execute(command("cmd_dnd", "DND", PwResponse.class));
        // The write error comes back through the same Handler, so the looper must run before the
        // check; the very same exception object must arrive, not a wrapper.
        ShadowLooper.idleMainLooper();
        assertEquals(writeError, unsent.error);
    }

    @Test
    public void initCollectsTheAnswersBetweenBeginAndEnd() {
        ApiRequest request = new ApiRequest("init");
        Outcome<PwInitResult> init = new Outcome<>();
        // Built like a PwCommand but without a response type; its listener gets a single
        // PwInitResult.
        new PwInitCommand(requests, responses, request, new Handler(Looper.getMainLooper())).execute(init);

        // A line before init's begin is not part of the result.
        line("{\"type\":\"response\",\"action\":\"auth\",\"success\":1}");
        line("{\"type\":\"response\",\"action\":\"init\",\"state\":\"begin\",\"success\":1}");
        line("{\"type\":\"response\",\"action\":\"extensions\",\"success\":1}");
        line("{\"type\":\"response\",\"action\":\"cmd_vm_list\",\"success\":1}");
        assertTrue(init.results.isEmpty());
        line("{\"type\":\"response\",\"action\":\"init\",\"state\":\"end\",\"success\":1}");
        // A line after the end is not collected either, and the result has already been delivered,
        // once.
        line("{\"type\":\"response\",\"action\":\"cmd_calls\",\"success\":1}");

        assertEquals(1, init.results.size());
        List<String> actions = new ArrayList<>();
        for (JsonObject r : init.results.get(0).getResponses()) actions.add(r.get("action").getAsString());
        // Only the answers strictly between begin and end, in order, without the init lines
        // themselves.
        assertEquals(List.of("extensions", "cmd_vm_list"), actions);
    }
}
