/*
 * A single entry point for chat pushes. process receives the decrypted payload as a JsonObject
 * together with the Gson to map it. It gets every store, the notification helper and the sync
 * manager as arguments rather than through fields.
 */
package chat.push

import app.chat.ChatLastSeenStore
import app.chat.ChatMessageDao
import app.chat.ChatRepository
import app.notification.NotificationHelper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager

/**
 * Handles one decrypted chat push (the "im" pushes of MyFirebaseMessagingService): stores what it
 * carries through the given DAOs and managers and raises the notifications it calls for.
 */
interface ChatEventProcessor {
    fun process(
        decryptedJson: JsonObject,
        gson: Gson,
        chatDao: ChatRepository,
        chatMessageDao: ChatMessageDao,
        myUserId: String,
        chatLastCarbonSeenDao: ChatLastSeenStore,
        commonNotificationsManager: NotificationHelper,
        chatManager: ChatSyncManager
    )
}
