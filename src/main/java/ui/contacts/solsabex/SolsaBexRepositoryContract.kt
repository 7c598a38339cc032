/*
 * Declares the contact store's contract: a suspending server refresh that reports one of three
 * outcomes, a lookup by id, and a search delivered as pages.
 */
package ui.contacts.solsabex

import androidx.lifecycle.LiveData
import androidx.paging.PagedList
import solsabex.SolsaBexContactWithNumber
import solsabex.SolsaBexContactWithNumbers

/**
 * The phone book as the screens see it: a refresh from the server, one contact by id, and a paged
 * search over the stored contacts.
 */
interface SolsaBexRepositoryContract {

    enum class RefreshStatus {
        SUCCESS,
        NO_NETWORK,
        SERVICE_IS_UNREACHABLE
    }

    /**
     * Suspends, so it must be called from a coroutine; the result tells how the refresh ended.
     */
    suspend fun refreshSolsaBexContacts(): RefreshStatus

    fun getContactById(contactId: Long): SolsaBexContactWithNumbers?

    fun searchContacts(query: String): LiveData<PagedList<SolsaBexContactWithNumber>>
}
