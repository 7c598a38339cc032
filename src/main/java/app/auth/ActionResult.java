package app.auth;

import wh.c_2;

/**
 * Adds a success code and a token to the fields it inherits from Action.
 */
public final class ActionResult extends Action {
    @c_2("success")
    private int success;
    @c_2("token")
    private String token;

    public final int getSuccess() {
        return success;
    }
}
