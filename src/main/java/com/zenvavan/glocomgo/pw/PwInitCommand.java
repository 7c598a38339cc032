/*
 * Handles the "init" action, whose reply comes as a sequence of messages instead of a single
 * response. A "begin" response switches the command into collecting mode, and every following
 * message is gathered until the "init" message with state "end" arrives. That end message becomes
 * the PwInitResult, with the gathered messages attached, and the result is delivered through the
 * inherited done flag, listener and handler. Unlike the base class, this variant does not match on
 * the action id.
 */
package com.zenvavan.glocomgo.pw;

import android.os.Handler;

import app.call.ApiRequest;
import api.PwInitResult;
import api.ResponsePipe;
import app.util.Logger;

import com.zenvavan.glocomgo.App;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class PwInitCommand extends PwCommand {

    private static final String LOG_TAG = "b";

    /**
     * Holds the messages received between begin and end, in the order they arrived.
     */
    private List<JsonObject> collected = new ArrayList<>();

    private boolean collecting;

    public PwInitCommand(PwRequestPipe requestPipe, ResponsePipe responsePipe, ApiRequest request, Handler handler) {
        super(requestPipe, responsePipe, request, PwInitResult.class, handler);
    }

    /**
     * Collects every response between the "begin" and "end" init responses into the result.
     */
    @Override
    public void onResponse(JsonObject response) {

        Logger.debug(LOG_TAG, "onPwResponse: " + response);

        if (timedOut) {
            return;
        }

        // While collecting, "init" messages with a state other than "end" are neither collected
        // nor treated as the end. For example, the sequence begin, A, B, end yields the responses
        // [A, B].
        if (collecting) {
            if (response.has("action") && response.get("action").getAsString().equals("init")) {
                if (response.get("state").getAsString().equals("end")) {
                    collecting = false;

                    // Because the end message must carry a "state" field and is not checked for
                    // type "response", any "init" message with state "end" closes the collection.
                    PwInitResult r = (PwInitResult) App.getInstance().gson.fromJson(response, resultClass);
                    r.setResponses(collected);
                    result = r;
                    done = true;

                    responsePipe.removeListener(this);
                }
            } else {
                if (collecting) {
                    collected.add(response);
                }
            }

        } else {
            if (response.has("type") && response.get("type").getAsString().equals("response")) {
                // A begin message counts only when it has type "response", action "init" and state
                // "begin".
                if (response.get("action").getAsString().equals("init") && response.get("state").getAsString().equals("begin")) {
                    collecting = true;
                }
            }
        }

        if (done && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(result);
                }
            });
        }
    }
}
