/*
 * Pairs the fields parsed from the closing line of an init exchange with the raw lines that came
 * before it.
 */
package api;

import com.google.gson.JsonObject;
import com.zenvavan.glocomgo.pw.model.PwResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to "init": the server answers {"type":"response","action":"init","state":"begin"},
 * then one response line for each action the init asked for, then the same with "state":"end".
 * PwInitCommand parses the "end" line into this and hands it the lines collected between.
 */
public class PwInitResult extends PwResponse {

    /**
     * transient keeps Gson from filling this list from the end line; setResponses supplies it
     * instead.
     */
    private transient List<JsonObject> responses = new ArrayList<>();

    public List<JsonObject> getResponses() {
        return responses;
    }

    public void setResponses(List<JsonObject> responses) {
        this.responses = responses;
    }
}
