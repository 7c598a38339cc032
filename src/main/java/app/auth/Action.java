package app.auth;

import vh.l_2;
import wh.c_2;

/**
 * Holds an action's id, its name and its payload. ActionResult extends it with result fields.
 */
public class Action {
    @c_2("action_id")
    private String actionId;
    @c_2("action")
    private String action;
    @c_2("payload")
    private l_2 payload;

    public final String getActionId() {
        return actionId;
    }

    public final l_2 getPayload() {
        return payload;
    }
}
