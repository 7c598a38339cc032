/*
 * Holds one chat-message fetch reply as Gson fills it from the keys error_code, message, actionid,
 * success and action. The message stays a raw JsonElement because it can arrive either as a plain
 * value or as an object. getMessageText reads the plain form, and parseMessage turns the object
 * form into a BaseFetchedChatMessage. Neither reader throws; they fall back to "" or null.
 * Equality, hashing and toString cover all five fields.
 */
package net.selnedor.response

import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.BaseFetchedChatMessage
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.annotations.SerializedName

class FetchChatMessageResponse(
    @SerializedName("error_code") private var errorCode: Int = 0,
    @SerializedName("message") private var message: JsonElement? = null,
    @SerializedName("actionid") private var actionId: String? = null,
    @SerializedName("success") private var success: Int = 0,
    @SerializedName("action") private var action: String? = null
) {

    /**
     * A null message or one that is not a JsonPrimitive yields "", as does any exception thrown by getAsString().
     */
    fun getMessageText(): String? {
        return try {
            if (message is JsonPrimitive) message!!.asString else ""
        } catch (ex: Exception) {
            ex.printStackTrace()
            ""
        }
    }

    /**
     * Returns null when the message is absent, is not a JsonObject, or fails conversion; the error is
     * printed, not rethrown.
     */
    fun parseMessage(): BaseFetchedChatMessage? {
        return try {
            if (message is JsonObject) {
                // Conversion goes through the Gson held by App, so it follows that instance's
                // configuration.
                App.getInstance().gson.fromJson(
                    message as JsonObject, BaseFetchedChatMessage::class.java
                )
            } else {
                null
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * Only the value 1 counts as success; 0, which is the default when the key is missing, and any
     * other number do not.
     */
    val isSuccess: Boolean
        get() = success == 1

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FetchChatMessageResponse) return false

        if (errorCode != other.errorCode) return false
        // JsonElement compares by content, so two replies with equal JSON messages are equal even
        // when they are separate objects.
        if (message != other.message) return false
        if (actionId != other.actionId) return false
        if (success != other.success) return false
        if (action != other.action) return false

        return true
    }

    override fun hashCode(): Int {
        var result = errorCode
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (actionId?.hashCode() ?: 0)
        result = 31 * result + success
        result = 31 * result + (action?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "FetchChatMessageResponse(errorCode=$errorCode, message=$message, actionId=$actionId, success=$success, action=$action)"
    }


}
