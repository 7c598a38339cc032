/*
 * Turns a pushed connector message into a typed event through three checks: the text must parse as
 * a JSON object, its "event" member must be a known name, and Gson must map the object onto the
 * class chosen for that name. Each failure returns null instead of throwing.
 */
package app.model

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser

/**
 * Turns a meeting event pushed by the connector ({"event": name, "id": meeting id, "payload": ...}) into its
 * entity type. Anything else gives null.
 */
class EventParser {

    fun parseEvent(gson: Gson, jsonString: String): PayloadEntity? {
        val json: JsonObject = try {
            val element = JsonParser.parseString(jsonString)
            // Valid JSON whose root is an array or a primitive is dropped here.
            if (!element.isJsonObject) return null
            element.asJsonObject
        } catch (e: JsonParseException) {
            return null
        }
        // A numeric primitive also passes asString, then matches no name and gives null.
        val name = json.get("event")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
        val type = when (name) {
            // For example "meeting_updated" yields a ReceiptEntity.
            MEETING_CREATED -> MediaEntity::class.java
            MEETING_UPDATED -> ReceiptEntity::class.java
            MEETING_STARTED -> MessageEntity::class.java
            MEETING_ENDED -> ChatEntity::class.java
            MEETING_DELETED -> MeetingDeletedEvent::class.java
            else -> return null
        }
        return try {
            // Gson gets the whole object, "event" and "id" included, not only the payload.
            gson.fromJson(json, type)
        } catch (e: JsonParseException) {
            null
        }
    }

    companion object {
        /**
         * Names are compared exactly, so case matters.
         */
        const val MEETING_CREATED = "meeting_created"
        const val MEETING_UPDATED = "meeting_updated"
        const val MEETING_STARTED = "meeting_started"
        const val MEETING_ENDED = "meeting_ended"
        const val MEETING_DELETED = "meeting_deleted"
    }
}
