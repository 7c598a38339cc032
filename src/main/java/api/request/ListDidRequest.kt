/*
 * listDID action for an id; data-class equality ignores the inherited actionId.
 */
package api.request

import com.google.gson.annotations.SerializedName

data class ListDidRequest(
    @SerializedName("id") private val id: String
) : ApiRequest("listDID")
