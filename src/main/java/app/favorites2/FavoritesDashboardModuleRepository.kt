/*
 * Turns stored favorite rows into dashboard display items by resolving each one against the
 * contacts provider or the extension DAO. A caller collects favoritesFlow and passes each emitted
 * list to getFavoritesViewModels. That method gathers contact ids and extension numbers, fetches
 * both in bulk on the database coroutine context, and maps every favorite back in its original
 * order, dropping any it cannot resolve. Each resolved contact is stored in a cache that
 * getCachedContact reads, so that lookup only succeeds after a mapping pass.
 */
package app.favorites2

import android.content.ContentResolver
import android.content.Context
import app.chat.Extension
import app.chat.ExtensionDao
import app.contacts4.ContactInfo
import app.favorites.AttachmentDao
import app.favorites.Favorite
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import app.contactsutils.ContactsUtilsInterface
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

/***
 * Retrieves the data for the favorites dashboard module from contacts and the extension DAO.
 */
class FavoritesDashboardModuleRepository(
    private val contactsUtilsInterface: ContactsUtilsInterface,
    private val context: Context,
    private val extensionDao: ExtensionDao,
    private val extensions: ConcurrentHashMap<String, Extension>,
    private val enabled: Boolean,
    private val contentResolver: ContentResolver,
    private val databaseIOCoroutineContext: CoroutineContext,
    private val favoritesDao: AttachmentDao,
) {
    private val limit = 10

    val favoritesFlow = favoritesDao.getFavorites(limit)

    /**
     * Used to store contact information in cache so that we don't always have to retrieve from contact providr
     */
    private val contactInfoCache = ConcurrentHashMap<Long, ContactInfo>()

    /**
     * Retrieve contact details from provider
     */
    suspend fun getContacts(contactIds: List<Long>): List<ContactInfo> {
        return coroutineScope {
            // The provider query runs on databaseIOCoroutineContext, and the caller suspends until
            // it returns.
            val contactInfos = async(databaseIOCoroutineContext) {
                contactsUtilsInterface.getContacts(
                    context, contactIds,
                    enabled, contentResolver
                )
            }

            contactInfos.await()
        }
    }

    /**
     * Retrieve extension details from DAO
     */
    suspend fun getExtensions(extensionNumbers: ArrayList<String>): List<Extension> {
        return coroutineScope {
            val favoriteExtension = async(databaseIOCoroutineContext) {
                extensionDao.getByExtensionList(extensionNumbers)
            }

            favoriteExtension.await()
        }
    }

    /**
     * Return [ContactInfo] from cache
     */
    fun getCachedContact(id: Long): ContactInfo? = contactInfoCache[id]

    /**
     * Reads the map passed in at construction, not the one built in getFavoritesViewModels, so it
     * finds only numbers that map holds.
     */
    fun getExtensionByNumber(extensionNumber: String): Extension? = extensions[extensionNumber]

    suspend fun getFavoritesViewModels(favorites: List<Favorite>): List<FavoriteItem> {
        val contactIds = arrayListOf<Long>()
        val extensionNumbers = arrayListOf<String>()
        favorites.forEach {
            when (it.type) {
                Favorite.FavoriteType.CONTACT -> {
                    // A reference id that does not parse as a Long is skipped here and again
                    // during mapping, so that favorite never appears in the result.
                    it.referenceId.toLongOrNull()?.let { id -> contactIds.add(id) }
                }
                Favorite.FavoriteType.EXTENSION -> {
                    extensionNumbers.add(it.referenceId)
                }
                else -> {

                }
            }

        }
        // Keyed so each favorite can find its record; if two records share a key, associateBy
        // keeps the last.
        val contactInfos = getContacts(contactIds).associateBy { it.contactId }
        val extensions = getExtensions(extensionNumbers).associateBy { it.extension }
        // mapNotNull keeps the favorites' order and drops any whose record was not returned or
        // whose type is neither case.
        return favorites.mapNotNull { favorite ->
            when (favorite.type) {
                Favorite.FavoriteType.CONTACT -> {
                    val contactInfo = favorite.referenceId.toLongOrNull()?.let {
                        contactInfos[it]
                    }
                    contactInfo?.run {
                        // Only the first word is kept, e.g. "Ann Lee" becomes "Ann".
                        val name = name.split(" ").get(0)
                        // This is the only place the cache is filled, which is what lets the view
                        // model look a contact up later by contactId.
                        FavoriteItem(FavoriteItem.FavoriteType.CONTACT, avatarUri, name, contactId = contactId)
                            .also { contactInfoCache[contactId] = this }
                    }
                }
                Favorite.FavoriteType.EXTENSION -> {
                    val extension = extensions[favorite.referenceId]
                    extension?.run {
                        val name = name.split(" ").get(0)
                        FavoriteItem(FavoriteItem.FavoriteType.EXTENSION, avatar, name, this.extension)
                    }
                }
                else -> {
                    null
                }
            }
        }
    }
}
