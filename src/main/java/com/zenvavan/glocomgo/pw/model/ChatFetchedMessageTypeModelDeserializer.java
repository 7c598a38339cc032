/*
 * A Gson JsonDeserializer that dispatches on one key and hands the same object back to Gson for
 * the chosen subclass.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Turns a fetched chat message into the class of its "msg_type": "file" and "voice" give
 * FileFetchedChatMessage, "event" gives EventFetchedChatMessage, anything else (text, mention)
 * TextFetchedChatMessage. A JSON null stays null.
 */
public class ChatFetchedMessageTypeModelDeserializer implements JsonDeserializer<BaseFetchedChatMessage> {

    @Override
    public BaseFetchedChatMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        // A non-object element, such as a plain string, makes getAsJsonObject throw.
        JsonObject object = json.getAsJsonObject();
        // A missing or null msg_type becomes the empty string and falls to the default. For
        // example, msg_type 'voice' gives FileFetchedChatMessage, and an object with no msg_type
        // gives TextFetchedChatMessage.
        String type = object.has("msg_type") && !object.get("msg_type").isJsonNull() ? object.get("msg_type").getAsString() : "";
        switch (type) {
            case "file":
            case "voice":
                // The concrete class is passed, so Gson fills that subclass's own fields, such as
                // its body.
                return context.deserialize(object, FileFetchedChatMessage.class);
            case "event":
                return context.deserialize(object, EventFetchedChatMessage.class);
            default:
                return context.deserialize(object, TextFetchedChatMessage.class);
        }
    }
}
