/*
 * Base for requests that Gson serializes as action, an optional payload and action_id.
 */
package api.request

import com.google.gson.annotations.SerializedName
import java.util.UUID

open class ApiRequest(
    @SerializedName("action") private val action: String,
    @SerializedName("payload") private val payload: Any? = null
) {
    /**
     * Generated once per instance, so each request object carries its own UUID.
     */
    @SerializedName("action_id")
    @get:JvmName("actionId")
    val actionId = UUID.randomUUID().toString()

    fun getActionId(): String {
        return actionId
    }
}
