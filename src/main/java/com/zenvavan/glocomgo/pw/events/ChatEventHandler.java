/*
 * Callback for chat events, given the stored message id and the raw event JSON.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.JsonObject;

public interface ChatEventHandler {
    void handle(String messageId, JsonObject jsonObject);
}
