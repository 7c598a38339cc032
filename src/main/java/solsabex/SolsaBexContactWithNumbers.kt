package solsabex

import androidx.room.Embedded
import androidx.room.Relation

/**
 * A contact together with every number whose cpbContactId equals its contactId; Room loads these
 * numbers in a separate query.
 */
data class SolsaBexContactWithNumbers(

    @Embedded
    val contact: SolsaBexContact,

    @Relation(
        parentColumn = "contactId",
        entityColumn = "cpbContactId"
    )
    val numbers: List<SolsaBexContactNumber>?
)
