package solsabex

import androidx.room.Embedded

/**
 * One joined row: the contact and number columns are embedded side by side.
 */
data class SolsaBexContactWithNumber(

    @Embedded
    val contact: SolsaBexContact,

    @Embedded
    val contactNumber: SolsaBexContactNumber
)
