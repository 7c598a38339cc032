/*
 * Builds one outgoing request. The action name is fixed at construction, and every field, actionid
 * included, goes into a single mutable JsonObject. toJson merges the two into a fresh object for
 * sending. Nothing is validated, so any key may be set in the body.
 */
package app.call;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * One request to the phone-system server over the JSON-lines connection: its action name, the
 * fields set through getBody() (params() is the same object) and the actionid that the answer
 * carries back. It is written as one flat JSON object per line:
 * {"action": ..., "actionid": ..., field: value, ...}.
 */
public class ApiRequest {

    private final String action;

    /**
     * getBody and params hand out this same object, so fields added through either one are sent
     * and are also what getActionId reads.
     */
    private final JsonObject body = new JsonObject();

    public ApiRequest(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    /**
     * The request's fields, sent next to "action".
     */
    public JsonObject getBody() {
        return body;
    }

    public JsonObject params() {
        return body;
    }

    /**
     * The id the answer is matched by: the "actionid" field, or null when none is set.
     */
    public String getActionId() {
        JsonElement id = body.get("actionid");
        // A missing field and an explicit JSON null both count as no id.
        return id == null || id.isJsonNull() ? null : id.getAsString();
    }

    public void setActionId(String actionId) {
        if (actionId == null) {
            // Removing the key, rather than storing null, keeps actionid out of toJson's output.
            body.remove("actionid");
        } else {
            body.addProperty("actionid", actionId);
        }
    }

    /**
     * The line to send: "action" first, then every field.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        // Added first so that it leads the line. A body field also named action would replace this
        // value, since Gson's add overwrites a key that is already present.
        json.addProperty("action", action);
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
            json.add(entry.getKey(), entry.getValue());
        }
        return json;
    }

    @Override
    public String toString() {
        // Rebuilt on every call, so it reflects the body as it is now.
        return toJson().toString();
    }
}
