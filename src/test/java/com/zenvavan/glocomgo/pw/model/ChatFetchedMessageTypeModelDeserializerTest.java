/*
 * Parses one chat_action_messages answer with a Gson that has
 * ChatFetchedMessageTypeModelDeserializer registered for BaseFetchedChatMessage, as App does. It
 * checks that each entry of the messages array comes out as the subclass for its msg_type with its
 * fields filled, and that a null entry stays null. Plain JUnit, with no Android runtime.
 */
package com.zenvavan.glocomgo.pw.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import java.util.List;

/** A fetched-messages answer from the server turned into its message objects, each by its msg_type. */
public class ChatFetchedMessageTypeModelDeserializerTest {

    /** As App builds its Gson. */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(BaseFetchedChatMessage.class, new ChatFetchedMessageTypeModelDeserializer()).create();

    @Test
    public void eachMessageGetsTheClassOfItsType() {
        // Six entries, in the order the indices below rely on: text, mention, voice, file, event
        // and a JSON null.
        String line = "{\"type\":\"response\",\"action\":\"chat_action_messages\",\"actionid\":\"M1\",\"success\":1,\"messages\":["
                + "{\"msg_id\":\"m1\",\"session_id\":\"s1\",\"msg_type\":\"text\",\"timestamp\":5,\"reply_msg_id\":\"m0\","
                + "\"body\":{\"from\":\"102\",\"status\":\"seen\",\"content\":\"hello\",\"deleted\":false}},"
                + "{\"msg_id\":\"m2\",\"session_id\":\"s1\",\"msg_type\":\"mention\",\"body\":{\"from\":\"102\",\"content\":\"@1001\"}},"
                + "{\"msg_id\":\"m3\",\"session_id\":\"s1\",\"msg_type\":\"voice\",\"body\":{\"from\":\"101\",\"content\":\"f-9\"}},"
                + "{\"msg_id\":\"m4\",\"session_id\":\"s1\",\"msg_type\":\"file\",\"body\":{\"from\":\"101\",\"content\":\"f-10\"}},"
                + "{\"msg_id\":\"m5\",\"session_id\":\"s1\",\"msg_type\":\"event\",\"body\":{\"event\":\"group_renamed\",\"name\":\"Team\"}},"
                + "null]}";
        FetchChatMessagesResponse response = gson.fromJson(line, FetchChatMessagesResponse.class);
        assertTrue(response.isSuccess());
        List<BaseFetchedChatMessage> messages = response.getMessages();

        // The casts are part of the check: a wrong subclass would throw ClassCastException.
        TextFetchedChatMessage text = (TextFetchedChatMessage) messages.get(0);
        assertEquals("m1", text.getId());
        assertEquals("s1", text.getSessionId());
        assertEquals(5, text.getTimestamp());
        assertEquals("m0", text.getReplyTo());
        assertEquals("hello", text.getBody().getContent());
        assertEquals("102", text.getBody().getFrom());
        // A mention is read as a text message and a voice message as a file message, so those
        // types share classes.
        assertEquals("@1001", ((TextFetchedChatMessage) messages.get(1)).getBody().getContent());
        assertEquals("f-9", ((FileFetchedChatMessage) messages.get(2)).getBody().getContent());
        assertEquals("f-10", ((FileFetchedChatMessage) messages.get(3)).getBody().getContent());
        // An event's body is kept as JSON data rather than a fixed class, so its fields are read
        // by name.
        assertEquals("Team", ((EventFetchedChatMessage) messages.get(4)).getData().get("name").getAsString());
        // The null entry stays null in its slot; the list is not compacted.
        assertNull(messages.get(5));
    }
}
