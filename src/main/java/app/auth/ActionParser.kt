/*
 * Parses the raw string with JsonParser, chooses the Action subclass from the "action" field, then
 * lets Gson fill it; malformed JSON, a non-object, an unknown kind or a Gson failure all give null
 * instead of an exception.
 */
package app.auth

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser

/**
 * Reads a connector message that answers a request: the nonce, the result of the login ("auth"), or the answer
 * to a request sent with an action_id. Events and anything else give null.
 */
class ActionParser {

    fun parseAction(gson: Gson, jsonString: String): Action? {
        val json: JsonObject = try {
            val element = JsonParser.parseString(jsonString)
            if (!element.isJsonObject) return null
            element.asJsonObject
        } catch (e: JsonParseException) {
            return null
        }
        val action = json.get("action")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
        val type = when {
            action == "get_nonce" -> NonceAction::class.java
            action == "auth" -> ActionResult::class.java
            // get_nonce and auth are matched by name first, so they keep their own subclasses even
            // when they also carry an action_id.
            json.has("action_id") -> Action::class.java
            else -> return null
        }
        return try {
            gson.fromJson(json, type)
        } catch (e: JsonParseException) {
            null
        }
    }
}
