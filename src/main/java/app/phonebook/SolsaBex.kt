package app.phonebook

import com.google.gson.annotations.SerializedName

/**
 * One phone book answer: the company-wide contacts and the user's own.
 */
data class SolsaBex(
    @SerializedName("global")
    val globalContacts: List<ContactEntry> = emptyList(),
    @SerializedName("personal")
    val personalContacts: List<ContactEntry> = emptyList()
)
