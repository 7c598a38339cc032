/*
 * Wraps a chat event kept without handling, holding its message id and raw JSON. dispatchEvent
 * routes such a packet to a ChatEventHandler on the background executor. toJson serializes the
 * wrapper under the unhandled_chat_event name.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.App;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class UnhandledChatEvent {
    @SerializedName("message_id")
    public String messageId;

    @SerializedName("raw_event")
    public JsonObject rawEvent;

    public UnhandledChatEvent(String messageId, JsonObject rawEvent) {
        this.messageId = messageId;
        this.rawEvent = rawEvent;
    }

    private static void runHandler(ChatEventHandler handler, String messageId, JsonObject json) {
        handler.handle(messageId, json);
    }

    /**
     * Returns silently unless the packet has raw_event and message_id and the raw event has an
     * event name.
     */
    public static void dispatchEvent(JsonObject packetJson) {
        if (!packetJson.has("raw_event") || !packetJson.has("message_id")) {
            return;
        }

        JsonObject eventJson = packetJson.get("raw_event").getAsJsonObject();
        String messageId = packetJson.get("message_id").getAsString();

        ChatEventHandler chatHandler = null;

        if (!eventJson.has("event")) {
            return;
        }

        String event = eventJson.get("event").getAsString();
        // Only message_pinned, message_unpinned and participant_kicked get a handler; any other
        // event name is dropped. Each packet gets a fresh handler instance, as the pin handlers
        // store the user id on themselves.
        switch (event) {
            case "message_pinned":
                chatHandler = new MessagePinnedEvent();
                break;
            case "message_unpinned":
                chatHandler = new MessageUnpinnedEvent();
                break;
            case "participant_kicked":
                chatHandler = new ParticipantKickedEvent();
                break;
            default:
                break;
        }

        if (chatHandler != null) {
            // Copied into a final local so the lambda can capture it.
            final ChatEventHandler finalHandler = chatHandler;
            App.getInstance().getExecutors().background().execute(() -> runHandler(finalHandler, messageId, eventJson));
        }
    }

    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("event", "unhandled_chat_event");
        json.addProperty("message_id", messageId);
        json.add("raw_event", rawEvent);
        return App.getInstance().gson.toJson(json);
    }

}
