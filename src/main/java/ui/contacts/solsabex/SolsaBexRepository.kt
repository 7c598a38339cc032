/*
 * Keeps the local contact table in step with the remote service and serves paged, optionally
 * filtered views of it. refreshSolsaBexContacts fetches only changes since the timestamp kept in
 * profile and writes them through solsaBexDao. It then advances the timestamp and updates the
 * names in recent calls. Reads go straight to solsaBexDao.
 */
package ui.contacts.solsabex

import androidx.lifecycle.LiveData
import app.chat.RecentDao
import app.contacts2.ContactMapper
import app.recent.RecentCallMigrator
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import app.api.SolsaBexApi
import solsabex.SolsaBexContactWithNumber
import solsabex.SolsaBexDao
import com.zenvavan.glocomgo.pw.model.Profile
import java.io.IOException

class SolsaBexRepository(
    private val solsaBexDao: SolsaBexDao,
    private val solsaBexApi: SolsaBexApi,
    private val profile: Profile,
    private val email: String,
    private val password: String,
    private val recentCallUtils: RecentCallMigrator,
    private val recentDao: RecentDao,
) : SolsaBexRepositoryContract {

    override suspend fun refreshSolsaBexContacts() = try {
        val sinceTimestamp = profile.solsaBexSyncTimestamp
        val list = ContactMapper.fetchSolsaBexContacts(
            solsaBexApi, email, password, sinceTimestamp)

        // Sync time in whole seconds, taken after the fetch returns. It is saved even when the
        // list is empty, so the next call asks only for later changes.
        val refreshTimestamp = System.currentTimeMillis() / 1000

        if (list == null) { // Something went wrong with network call
            SolsaBexRepositoryContract.RefreshStatus.SERVICE_IS_UNREACHABLE
        }
        else {
            if (list.isNotEmpty()) {
                solsaBexDao.insertContactsWithNumbers(list)
            }
            profile.solsaBexSyncTimestamp = refreshTimestamp
            profile.save()
            recentCallUtils.migrateRecentNames(recentDao)

            SolsaBexRepositoryContract.RefreshStatus.SUCCESS
        }

    } catch (e: IOException) {
        SolsaBexRepositoryContract.RefreshStatus.NO_NETWORK
    }

    override fun getContactById(contactId: Long) = solsaBexDao.getContactWithNumbers(contactId)

    override fun searchContacts(query: String): LiveData<PagedList<SolsaBexContactWithNumber>> {
        // A blank query, including one made only of spaces, lists all contacts unfiltered.
        val sourceFactory = if (query.isBlank()) {
            solsaBexDao.loadContactsWithNumbersPaged()
        } else {
            solsaBexDao.searchContactsPaged(query)
        }

        // Pages hold 100 rows without placeholders, so rows that are not loaded are left out
        // rather than filled with nulls.
        val config = PagedList.Config.Builder().apply {
            setEnablePlaceholders(false)
            setPageSize(100)
        }.build()

        return LivePagedListBuilder(sourceFactory, config).build()
    }
}
