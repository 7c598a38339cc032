/*
 * Builds and publishes dynamic launcher shortcuts for chats, each with an icon, an intent that
 * opens the chat, and a Person entry for each participant. updateShortcuts asks the repository for
 * up to the platform's per-activity shortcut limit, turns each row into a shortcut through
 * buildShortcut and pushes them in reverse order. pushChatShortcut does the same for a single
 * Chat, and scheduleShortcutUpdate runs updateShortcuts on a supplied executor. Every image is
 * loaded with Glide through ShortcutIconTransform. The fetch helpers wrap the suspend loaders in
 * runBlocking, so building a shortcut blocks its thread until each image arrives or fails.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.core.app.Person
import androidx.core.content.LocusIdCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.zenvavan.glocomgo.ui.chat.ChatActivity
import com.zenvavan.glocomgo.utils.GroupChatIconUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.snetconnect.mobile6.R
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import app.chat.Chat
import app.chat.ChatParticipantDao
import app.chat.ChatRepository
import app.chat.ExtensionDao
import app.chat.GroupChatIconStore
import java.security.MessageDigest
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class ShortcutsUtils(private val appContext: Context) {

    companion object {
        private val logTag = "ShortcutsUtils"
    }

    /**
     * Every bitmap is obtained by blocking, through submit().get() or runBlocking, so the caller's
     * thread waits for all images. For "group_chat" there is one Person per participant, and the
     * shortcut icon comes from the group icon stored for the session. For any other type, a single
     * Person and the shortcut icon both come from the extension found by remote. An avatar that is
     * empty or fails to load is replaced by the bundled ic_avatar drawable.
     */
    private fun buildShortcut(
        type: String,
        remote: String?,
        chatId: Long,
        sessionId: String,
        name: String,
        extensionDao: ExtensionDao,
        participantsDao: ChatParticipantDao,
        groupChatIconDao: GroupChatIconStore,
    ): ShortcutInfoCompat {
        // The extension is looked up only for non-group chats, and the later non-null assertions
        // require getByUserId to find one for remote; otherwise a NullPointerException is thrown.
        val extension = if (type != "group_chat") extensionDao.getByUserId(remote) else null

        val persons = if (type == "group_chat") {
            participantsDao.getParticipants(chatId).map {
                val contact = it.contact
                // Participants with no avatar URL get the default avatar directly, with no network
                // fetch attempted.
                val bitmap = if (contact.avatar.isNullOrEmpty()) {
                    Glide.with(appContext)
                        .asBitmap()
                        .load(R.drawable.ic_avatar)
                        .transform(ShortcutIconTransform())
                        .submit()
                        .get()
                } else {
                    // fetchIconBitmapFromUrl yields null on any load failure, and the elvis
                    // operator then falls back to the default avatar.
                    fetchIconBitmapFromUrl(AppUtils.getAvatarRequest(contact.avatar))
                            ?: Glide.with(appContext)
                                .asBitmap()
                                .load(R.drawable.ic_avatar)
                                .transform(ShortcutIconTransform())
                                .submit()
                                .get()

                }
                val icon = IconCompat.createWithBitmap(bitmap)

                Person.Builder()
                    .setKey(contact.userId)
                    .setName(contact.name)
                    .setIcon(icon)
                    .build()
            }
        } else {
            val bitmap = if (extension!!.avatar.isNullOrEmpty()) {
                Glide.with(appContext)
                    .asBitmap()
                    .load(R.drawable.ic_avatar)
                    .transform(ShortcutIconTransform())
                    .submit()
                    .get()
            } else {
                fetchIconBitmapFromUrl(AppUtils.getAvatarRequest(extension.avatar))
                        ?: Glide.with(appContext)
                            .asBitmap()
                            .load(R.drawable.ic_avatar)
                            .transform(ShortcutIconTransform())
                            .submit()
                            .get()
            }
            val icon = IconCompat.createWithBitmap(bitmap)

            val person = Person.Builder()
                .setKey(extension.userId)
                .setName(extension.name)
                .setIcon(icon)
                .build()

            listOf(person)
        }

        // The shortcut's own icon is chosen separately from the Person icons. A group chat uses
        // its stored session icon, and falls back to the group notification drawable when no icon
        // is stored or it cannot be loaded.
        val bitmap = if (type == "group_chat") {
            val icon = groupChatIconDao.getIconBySession(sessionId)
            if (icon != null) {
                fetchIconBitmapFromUri(GroupChatIconUtils.getIconUri(appContext, icon.sessionId))
                        ?: Glide.with(appContext)
                            .asBitmap()
                            .load(R.drawable.ic_groupchat_notification_icon)
                            .transform(ShortcutIconTransform())
                            .submit()
                            .get()
            } else {
                Glide.with(appContext)
                    .asBitmap()
                    .load(R.drawable.ic_groupchat_notification_icon)
                    .transform(ShortcutIconTransform())
                    .submit()
                    .get()
            }
        } else {
            // For a one-to-one chat the extension avatar is loaded again, with the same fallback,
            // to serve as the shortcut icon.
            if (extension!!.avatar.isNullOrEmpty()) {
                Glide.with(appContext)
                    .asBitmap()
                    .load(R.drawable.ic_avatar)
                    .transform(ShortcutIconTransform())
                    .submit()
                    .get()
            } else {
                fetchIconBitmapFromUrl(AppUtils.getAvatarRequest(extension.avatar))
                        ?: Glide.with(appContext)
                            .asBitmap()
                            .load(R.drawable.ic_avatar)
                            .transform(ShortcutIconTransform())
                            .submit()
                            .get()
            }
        }

        val icon = IconCompat.createWithBitmap(bitmap)

        // The chat intent is given ACTION_VIEW because a shortcut intent must carry an action.
        val intent = ChatActivity.createChatIntent(appContext, chatId)
                .setAction(Intent.ACTION_VIEW)

        // The chat id as a string serves as both the shortcut id and the LocusId, so pushing a
        // shortcut for the same chat again updates the existing entry. Both categories are
        // attached so the shortcut can be offered as a chat target and as a share target.
        val shortcut = ShortcutInfoCompat.Builder(appContext, chatId.toString())
            .setLocusId(LocusIdCompat(chatId.toString()))
            .setShortLabel(name)
            .setIcon(icon)
            .setLongLived(true)
            .setCategories(setOf("com.zenvavan.glocomgo.category.CHAT_SHORTCUT_TARGET",
                    "com.zenvavan.glocomgo.category.SHARE_SHORTCUT_TARGET"))
            .setIntent(intent)
            .setPersons(persons.toTypedArray())
            .build()

        return shortcut
    }

    /**
     * Shrinks the image by 50 px on each axis and draws it centred on a translucent white canvas
     * of the original size. A 192x192 input, for example, yields a 192x192 bitmap with a 142x142
     * copy drawn at offset 25,25. outWidth and outHeight are not used. Inputs must be more than 50
     * px wide and tall, because createScaledBitmap rejects a zero or negative size.
     */
    class ShortcutIconTransform : BitmapTransformation() {
        override fun transform(
            pool: BitmapPool,
            toTransform: Bitmap,
            outWidth: Int,
            outHeight: Int
        ): Bitmap {
            val bitmap = Bitmap.createBitmap(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val scaledBitmap = Bitmap.createScaledBitmap(
                toTransform,
                toTransform.width - 50,
                toTransform.height - 50,
                false
            )
            // translucent white background
            canvas.drawARGB(50, 255, 255, 255)
            // draw the shrunk bitmap centered on the background
            canvas.drawBitmap(scaledBitmap, 25f, 25f, null)

            return bitmap
        }

        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            // We have nothing that needs updating, so we do not need to touch messageDigest.
        }
    }

    /**
     * Adapts Glide's callback target into a suspend call. The image is requested at 64 dp square,
     * which is 192 px at density 3, and the coroutine resumes with the bitmap, or with an
     * Exception when the load fails. The isActive checks prevent a resume after the coroutine has
     * been cancelled.
     */
    suspend fun loadBitmapFromUri(uri: Uri): Bitmap = suspendCancellableCoroutine { cont ->
        val sizePx = Math.round(64 * appContext.resources.displayMetrics.density)

        Glide.with(appContext)
            .asBitmap()
            .load(uri)
            .transform(ShortcutIconTransform())
            .override(sizePx, sizePx)
            .into(object : CustomTarget<Bitmap>() {
                override fun onLoadCleared(placeholder: Drawable?) {}
                override fun onResourceReady(bitmap: Bitmap, old: Transition<in Bitmap>?) {
                    if (cont.isActive) {
                        cont.resume(bitmap)
                    }
                }

                override fun onLoadFailed(placeholder: Drawable?) {
                    super.onLoadFailed(placeholder)
                    if (cont.isActive) {
                        cont.resumeWithException(Exception())
                    }
                }
            })
    }

    /**
     * Follows the same flow as loadBitmapFromUri, but takes a GlideUrl as the source, which is the
     * form used for avatar requests.
     */
    suspend fun loadBitmapFromUrl(url: GlideUrl): Bitmap = suspendCancellableCoroutine { cont ->
        val sizePx = Math.round(64 * appContext.resources.displayMetrics.density)
        Glide.with(appContext)
            .asBitmap()
            .load(url)
            .transform(ShortcutIconTransform())
            .override(sizePx, sizePx)
            .into(object : CustomTarget<Bitmap>() {
                override fun onLoadCleared(placeholder: Drawable?) {}
                override fun onResourceReady(bitmap: Bitmap, old: Transition<in Bitmap>?) {
                    if (cont.isActive) {
                        cont.resume(bitmap)
                    }
                }

                override fun onLoadFailed(placeholder: Drawable?) {
                    super.onLoadFailed(placeholder)
                    if (cont.isActive) {
                        cont.resumeWithException(Exception())
                    }
                }
            })
    }

    /**
     * Removes every dynamic shortcut of the app, including those pushed by updateShortcuts and
     * pushChatShortcut.
     */
    fun clearShortcuts() {
        ShortcutManagerCompat.removeAllDynamicShortcuts(appContext)
    }

    /**
     * Blocks the calling thread until the load settles and maps any failure to null, which
     * buildShortcut treats as the signal to use a bundled drawable.
     */
    fun fetchIconBitmapFromUri(iconUri: Uri): Bitmap? = runBlocking {
        try {
            loadBitmapFromUri(iconUri)
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * Works as the blocking counterpart of loadBitmapFromUrl; a failed avatar load returns null
     * instead of throwing.
     */
    fun fetchIconBitmapFromUrl(iconUrl: GlideUrl): Bitmap? = runBlocking {
        try {
            loadBitmapFromUrl(iconUrl)
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * Keeps the blocking image loads off the caller's thread. Any exception is logged and
     * swallowed, so a single bad chat or image leaves existing shortcuts unchanged.
     */
    fun scheduleShortcutUpdate(executor: Executor,
                               extensionDao: ExtensionDao,
                               participantsDao: ChatParticipantDao,
                               groupChatIconDao: GroupChatIconStore,
                               chatDao: ChatRepository) {
        executor.execute {
            try {
                updateShortcuts(extensionDao, participantsDao, groupChatIconDao, chatDao)
            } catch (ex: Exception) {
                Logger.info(logTag, "Failed to update shortcuts")
                ex.printStackTrace()
            }
        }
    }

    /**
     * Runs synchronously on the calling thread and blocks while the images load. Each chat row
     * becomes one shortcut, and those shortcuts are then pushed one by one.
     */
    fun updateShortcuts(extensionDao: ExtensionDao,
                        participantsDao: ChatParticipantDao,
                        groupChatIconDao: GroupChatIconStore,
                        chatDao: ChatRepository) {
        val maxCount = ShortcutManagerCompat.getMaxShortcutCountPerActivity(appContext)
        Logger.info(logTag, "Max count of shortcuts $maxCount")

        // The platform limit caps how many rows are requested, so at most maxCount shortcuts are
        // built.
        val chats = chatDao.getParticipants(maxCount)
        Logger.info(logTag, "Retrieved chats $chats")

        val shortcuts = chats.map {
            // Fields of each row are passed on by position: label as the chat type, title as
            // remote, timestamp as the chat id and note as the session id.
            val type = it.label
            val remote = it.title
            val chatId = it.timestamp
            val sessionId = it.note
            // A group chat is labelled with name, and any other chat with subject; a null value
            // becomes an empty label.
            val name = if (it.label == "group_chat") it.name ?: "" else it.subject ?: ""

           buildShortcut(
                type,
                remote,
                chatId,
                sessionId,
                name,
                extensionDao,
                participantsDao,
                groupChatIconDao)
        }

        Logger.info(logTag, "Shortcuts $shortcuts")

        // Shortcuts are pushed in reverse, so the first chat in the list returned by
        // getParticipants is pushed last.
        shortcuts.reversed().forEach {
            ShortcutManagerCompat.pushDynamicShortcut(appContext, it)
        }
    }

    /**
     * Publishes a shortcut for one chat on the calling thread, blocking while its icons load. It
     * takes the type, remote, id and session id directly from the Chat.
     */
    fun pushChatShortcut(chat: Chat,
                         extensionDao: ExtensionDao,
                         participantsDao: ChatParticipantDao,
                         groupChatIconDao: GroupChatIconStore) {
        val shortcut = buildShortcut(
            chat.type,
            chat.remote,
            chat.id,
            chat.sessionId,
            if (chat.type== "group_chat") chat.groupName else chat.displayName,
            extensionDao,
            participantsDao,
            groupChatIconDao)
        ShortcutManagerCompat.pushDynamicShortcut(appContext, shortcut)
    }
}
