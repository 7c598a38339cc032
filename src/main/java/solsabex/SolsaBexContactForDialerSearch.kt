package solsabex

import androidx.room.ColumnInfo

/**
 * Flat row from the dialer search query: one contact-number pair per object, with each field
 * filled from the column whose name matches.
 */
data class SolsaBexContactForDialerSearch(
    val contactId: Long,
    @ColumnInfo(name = "full_name")
    val fullName: String?,
    val number: String,
    @ColumnInfo(name = "contact_type")
    val contactType: SolsaBexContact.ContactType,
    val email: String?,
    @ColumnInfo(name = "number_type")
    val numberLabel: SolsaBexContactNumber.NumberType
) {
    companion object
}
