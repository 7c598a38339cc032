package app.phonebook

import com.google.gson.annotations.SerializedName

/**
 * One phone book contact as the server sends it.
 */
data class ContactEntry(
    @SerializedName("id")
    val contactId: Int,
    @SerializedName("first_name")
    val firstName: String?,
    @SerializedName("middle_name")
    val middleName: String?,
    @SerializedName("last_name")
    val lastName: String?,
    @SerializedName("email")
    val email: String?,
    @SerializedName("company")
    val company: String?,
    @SerializedName("phones")
    val phones: List<PhoneEntry> = emptyList()
)
