/*
 * Reply for a message's seen and delivered receipts, each a list of user ids with timestamps that
 * Gson fills in. Both getters pass their list through resolveUsers. It looks each id up among the
 * app's extensions, drops ids with no match, and returns the rest sorted by extension name. The
 * lookups run again on every call, so results follow the current extension list rather than a
 * cached one.
 */
package net.selnedor.response

import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.PwResponse
import com.zenvavan.glocomgo.pw.model.UserIdTimestampDto
import app.messageinfo.ExtensionWithTimestamp
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class FetchMessageInfoResponse : PwResponse() {

    @SerializedName("seen")
    private var seen: List<UserIdTimestampDto> = emptyList()
    @SerializedName("delivered")
    private var delivered: List<UserIdTimestampDto> = emptyList()

    private fun resolveUsers(usersToResolve: List<UserIdTimestampDto>): List<ExtensionWithTimestamp> {
        val list: MutableList<ExtensionWithTimestamp> = ArrayList()
        for (uid in usersToResolve) {
            val extension = App.getInstance().getExtensionById(uid.userId)
                ?: // user not found in extensions list -> skip it
                continue
            list.add(
                ExtensionWithTimestamp(
                    extension,
                    uid.timestamp
                )
            )
        }

        // Sorting is plain String.compareTo on the names, so it is case-sensitive: "Bob" sorts
        // before "alice" because uppercase letters come first.
        return list.sortedWith { x, y -> compareUsersByName(x, y) }
    }

    fun getDeliveredUsers(): List<ExtensionWithTimestamp> {
        return resolveUsers(delivered)
    }

    fun getSeenUsers(): List<ExtensionWithTimestamp> {
        return resolveUsers(seen)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FetchMessageInfoResponse) return false

        // Equality uses the raw id lists, not the resolved extensions.
        if (seen != other.seen) return false
        if (delivered != other.delivered) return false

        return true
    }

    override fun hashCode(): Int {
        var result = seen.hashCode()
        result = 31 * result + delivered.hashCode()
        return result
    }

    override fun toString(): String {
        return "FetchMessageInfoResponse(userListWithSeen=$seen, userListWithDelivered=$delivered)"
    }

    companion object {

        private fun compareUsersByName(
            x: ExtensionWithTimestamp,
            y: ExtensionWithTimestamp
        ): Int {
            return x.extension.name!!.compareTo(y.extension.name!!)
        }

    }


}
