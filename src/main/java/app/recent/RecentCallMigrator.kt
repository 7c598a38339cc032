/*
 * Refreshes stored call-history rows from contact and extension lookups. Each method reads a set
 * of rows from RecentDao and fills name, avatar and emails JSON for the rows it can match. It then
 * writes each changed row back with its own update, and unmatched rows stay untouched.
 */
package app.recent

import app.chat.ExtensionDao
import app.chat.RecentDao
import app.util.AppUtils
import com.zenvavan.glocomgo.App
import com.google.gson.Gson

class RecentCallMigrator {

    fun migrateRecentNames(recentDao: RecentDao) {
        recentDao.getMissedRecents()
            .forEach {
                // return@forEach skips only this row and moves on to the next one.
                val contactInfo = AppUtils.getContactInfo(it.number) ?: return@forEach
                it.name = contactInfo.name
                it.avatar = contactInfo.avatarUri
                it.emailsJson =
                    App.getInstance().gson.toJson(
                        AppUtils.lookupEmails(
                            it.number
                        )
                    )
                recentDao.update(it)
            }
    }

    fun migrateRecentExtensions(recentDao: RecentDao, extensionDao: ExtensionDao, gson: Gson) {
        recentDao.getOutgoingRecents()
            .forEach {
                // Extension matches take precedence over contacts. They get a one-element email
                // list, type 0 and the extension avatar, but keep their name, and only numbers
                // with no extension fall back to the contact lookup.
                val extensionContact = extensionDao.getByExtension(it.number)
                if (extensionContact != null) {
                    it.emailsJson = gson.toJson(listOf(extensionContact.email))
                    it.type = 0
                    it.avatar = extensionContact.avatar
                    recentDao.update(it)
                } else {
                    val contactInfo = AppUtils.getContactInfo(it.number) ?: return@forEach
                    it.name = contactInfo.name
                    it.avatar = contactInfo.avatarUri
                    it.emailsJson =
                        App.getInstance().gson.toJson(
                            AppUtils.lookupEmails(
                                it.number
                            )
                        )
                    recentDao.update(it)
                }
            }
    }
}
