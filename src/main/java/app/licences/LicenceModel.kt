/*
 * Holds one licence entry as parsed by Gson, with the JSON keys given by the SerializedName
 * annotations.
 */
package app.licences

import com.google.gson.annotations.SerializedName

data class LicenceModel(
        @SerializedName("name")
        val name: String,
        @SerializedName("type")
        val type: String,
        @SerializedName("link")
        val link: String,
        @SerializedName("licence_text")
        val licenceText: String
)
