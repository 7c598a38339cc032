package app.phonebook

import com.google.gson.annotations.SerializedName

/**
 * One number of a phone book contact; type is "mobile", "fax", "home" or "work".
 */
data class PhoneEntry(
    @SerializedName("type")
    val type: String?,
    @SerializedName("number")
    val number: String
)
