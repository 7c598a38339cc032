/*
 * Credentials body that Gson serializes under the keys email and password.
 */
package app.meeting

import com.google.gson.annotations.SerializedName

data class WebAuth(
    @SerializedName("email")
    val email: String,
    @SerializedName("password")
    val password: String
) : PayloadBase()
