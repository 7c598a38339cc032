package net.selnedor.response

import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.BaseFetchedChatMessage
import vh.l_2
import vh.o_2
import vh.r_2
import wh.c_2

class FetchChatMessageResponse(
    @c_2("error_code") private var errorCode: Int = 0,
    @c_2("message") private var message: l_2? = null,
    @c_2("actionid") private var actionId: String? = null,
    @c_2("success") private var success: Int = 0,
    @c_2("action") private var action: String? = null
) {

    /**
     * A null message or one that is not an r_2 yields "", as does any exception thrown by r().
     */
    fun getMessageText(): String? {
        return try {
            if (message is r_2) message!!.r() else ""
        } catch (ex: Exception) {
            ex.printStackTrace()
            ""
        }
    }

    /**
     * Returns null when the message is absent, is not an o_2, or fails conversion; the error is
     * printed, not rethrown.
     */
    fun parseMessage(): BaseFetchedChatMessage? {
        return try {
            if (message is o_2) {
                App.getInstance().gson.k(
                    message as o_2, BaseFetchedChatMessage::class.java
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
     * Only the value 1 means success; 0, the constructor default, counts as failure.
     */
    val isSuccess: Boolean
        get() = success == 1

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FetchChatMessageResponse) return false

        if (errorCode != other.errorCode) return false
        if (message != other.message) return false
        if (actionId != other.actionId) return false
        if (success != other.success) return false
        if (action != other.action) return false

        return true
    }

    /**
     * Uses the same five fields as equals, so equal responses always hash equally.
     */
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
