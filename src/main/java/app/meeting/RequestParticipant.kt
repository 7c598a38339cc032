/*
 * Participant entry for meeting requests; avatarFileName and name have no SerializedName, so Gson
 * keys them by field name.
 */
package app.meeting

import com.google.gson.annotations.SerializedName

data class RequestParticipant(@SerializedName("email") val email: String?,
        @SerializedName("extension") val extension: String?, @SerializedName("role") val role: Int?,
        val avatarFileName: String?, val name: String)
