/*
 * Builds composite group chat icons from three or four participant avatars, draws them into a
 * bitmap and saves each one as a JPEG in a private app directory, while a GroupChatIconStore keeps
 * each icon's dirty and reload flags and its chosen participants. The public entry points hand
 * their work to one single-thread executor, so deleting, clearing, refreshing and creating run one
 * at a time, in the order they were submitted. Creation runs from createIcon to generateGroupIcon,
 * which calls generateListOfParticipants (database or network) and then generateGroupIconBitmap.
 * Avatars load on the main thread through Glide while the executor thread waits in runBlocking. A
 * written file clears the store's flags, and any failure deletes the partial file.
 */
package com.zenvavan.glocomgo.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.request.target.ImageViewTarget
import app.chat.GroupChatIcon
import app.chat.GroupChatIconParticipant
import app.chat.GroupChatIconStore
import app.util.AppUtils
import app.util.AvatarLoadException
import app.util.FetchGroupChatParticipantsException
import app.util.GroupIconGenerationException
import app.util.Logger
import app.util.NotEnoughParticipantsException
import app.util.ParticipantListException
import app.util.UserAvatar
import util.ParticipantsCallback
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.Profile
import com.zenvavan.glocomgo.ui.chat.FetchParticipantsResponse
import com.bumptech.glide.Glide
import com.snetconnect.mobile6.R
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Class that manages creation of all group icons
 */
object GroupChatIconUtils {
    /**
     * Log tag shared by every debug and error line in this object.
     */
    private val TAG = GroupChatIconUtils::class.java.simpleName

/**
* Background thread executor
*/
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Passed to Context.getDir, which creates the directory if it is missing. Every icon lives at
     * <dir>/<sessionId>.jpeg.
     */
    private val avatarDirName = "groupAvatars"

    /**
     * Read-only view of the directory name. generateGroupIcon uses it when it writes and deletes
     * icon files.
     */
    val directoryName: String get() = avatarDirName

    /**
     * Deletes a group icon if the user left the group
     * @param sessionId Session id (id of chat) of group
     * @param groupChatIconDao Group chat icon DAO
     * @param deleteFile If true, delete the image from the disk
     */
    fun deleteIcon(context: Context, sessionId: String, groupChatIconDao: GroupChatIconStore, deleteFile: Boolean) {
        // The store call and the file removal both run on the executor, so they are ordered with
        // any icon creation already queued for the same session.
        executor.execute {
            deleteIconFile(sessionId,groupChatIconDao,deleteFile,context)
        }
    }

    private fun deleteIconFile(sessionId: String, groupChatIconDao: GroupChatIconStore, deleteFile: Boolean, context: Context) {

        Logger.debug(TAG, "Leaving group $sessionId")
        // The store entry is always removed, even when the image file is kept on disk.
        groupChatIconDao.removeIcon(sessionId)
        if (deleteFile) {
            val root = context.getDir(avatarDirName, Context.MODE_PRIVATE)
            val file = File("${root.absolutePath}/$sessionId.jpeg")
            // The result of delete is ignored, so a file that is already gone is not treated as an
            // error.
            file.delete()
            Logger.debug(TAG, "Group $sessionId icon deleted")
        }
    }

    /**
     * Load an image into a target view
     * @param view Layout Inflater view for context
     * @param url Url of the image to load
     * @param target ImageView target in the view to load the image in
     * @return True if load was successful, false otherwise
     */
    private suspend fun loadAvatarIntoGroupIcon(view: View, url: String, target: ImageView) =
        suspendCancellableCoroutine<Boolean> { cont ->
            var futureTarget: ImageViewTarget<Drawable>? = null
            // Glide targets and ImageView updates must happen on the main thread, so the request
            // is started from MainScope while the caller stays suspended on its own thread.
            MainScope().launch {
                // A URL of length 0 or 1 is treated as having no avatar. The placeholder drawable
                // is shown and the load counts as a success.
                if (url.length > 1) {
                    futureTarget =
                        Glide.with(view).asDrawable().load(AppUtils.getAvatarRequest(url)).centerCrop()
                            .into(object : ImageViewTarget<Drawable>(target) {
                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                    super.onLoadFailed(errorDrawable)
                                    Logger.debug(TAG, "Load $url failed")
                                    // A failed load resumes with false. generateGroupIconBitmap
                                    // turns that into an AvatarLoadException for the whole icon.
                                    cont.resume(false)
                                }

                                override fun setResource(resource: Drawable?) {
                                    // A null resource neither sets an image nor resumes, so the
                                    // caller keeps waiting until onLoadFailed or cancellation.
                                    if (resource != null) {
                                        target.setImageDrawable(resource)
                                        Logger.debug(TAG, "Load $url Success")
                                        cont.resume(true)
                                    }
                                }
                            })
                } else {
                    target.setImageResource(R.drawable.no_avatar_background)
                    cont.resume(true)
                }
            }
            // If the waiting coroutine is cancelled, the Glide request bound to the target is
            // cleared so it cannot write into the view later.
            cont.invokeOnCancellation {
                Glide.with(view).clear(futureTarget)
            }
        }

    fun removeParticipant(groupChatIconDao: GroupChatIconStore, participantId: String) {
        // Runs on the caller's thread, not on the executor.
        groupChatIconDao.removeSessionEntries(participantId)
    }

    /**
     * Recreate all group icons
     */
    fun recreateAllAvatars(context: Context, groupChatIconDao: GroupChatIconStore,currentUserProfile: Profile) {
        executor.execute {
            recreateAvatars(groupChatIconDao,context,currentUserProfile)
        }
    }

    private fun recreateAvatars(groupChatIconDao: GroupChatIconStore, context: Context,currentUserProfile: Profile) {
        Logger.debug(TAG, "Recreating avatars")
        // Every stored icon is queued, whatever its dirty flag, because each one is enqueued with
        // force set to true.
        val dirtySessions = groupChatIconDao.getAllIcons()
        Logger.debug(TAG, "Dirty sessions $dirtySessions")
        dirtySessions.forEach {
            // This enqueues onto the same executor, so the actual regeneration runs after this
            // task finishes.
            enqueueIconCreation(context, it.sessionId,groupChatIconDao,currentUserProfile, true)
        }
    }

    private fun saveParticipants(
        avatars: List<UserAvatar>,
        icon: GroupChatIcon?,
        sessionId: String,
        groupChatIconDao: GroupChatIconStore
    ) {
        // The list arrives with users who have avatars first, so the stored participants favour
        // users with pictures. For example, five avatars store entries 0 to 3, and three avatars
        // store entries 0 to 2.
        if (avatars.size >= 4) {
            val participants = mutableListOf<GroupChatIconParticipant>()
            for (i in 0 until 4) {
                participants.add(
                    GroupChatIconParticipant(
                        sessionId,
                        avatars[i].userId
                    )
                )
            }
            // With no previous icon row, the icon and its participants are saved together.
            // Otherwise only the participant rows for the session are replaced.
            if (icon == null) {
                Logger.debug(TAG, "Creating 4 participants")
                groupChatIconDao.saveIconAndParticipants(GroupChatIcon(sessionId), participants)
            } else {
                Logger.debug(TAG, "Replacing participants")
                groupChatIconDao.saveSessionParticipants(sessionId, participants)
            }
        } else {
            val participants = mutableListOf<GroupChatIconParticipant>()
            for (i in 0 until 3) {
                participants.add(
                    GroupChatIconParticipant(
                        sessionId,
                        avatars[i].userId
                    )
                )
            }
            if (icon == null) {
                Logger.debug(TAG, "Creating 3 participants")
                groupChatIconDao.saveIconAndParticipants(GroupChatIcon(sessionId), participants)
            } else {
                Logger.debug(TAG, "Replacing participants")
                groupChatIconDao.saveSessionParticipants(sessionId, participants)
            }
        }
    }

    private fun refreshSessionIcons(
        count: Boolean,
        groupChatIconDao: GroupChatIconStore,
        sessionId: String,
        context: Context,
        currentUserProfile: Profile
    ) {
        // With count set, the icon is queued only when updateIcon reports at least one row;
        // otherwise it is always queued.
        if (count) {
            // Marking the icon dirty with reloadParticipants set makes generateListOfParticipants
            // fetch members from the network, not reuse the stored four.
            val rows = groupChatIconDao.updateIcon(
                isDirty = true,
                sessionId = sessionId,
                reloadParticipants = true
            )
            Logger.debug(TAG, "Updating $rows icons")
            if (rows > 0) {
                enqueueIconCreation(context, sessionId,groupChatIconDao,currentUserProfile, true)
            }
        } else {
            groupChatIconDao.updateIcon(isDirty = true, sessionId = sessionId, reloadParticipants = true)
            enqueueIconCreation(context, sessionId,groupChatIconDao,currentUserProfile, true)
        }
    }

    /**
     * Update participants for a group
     * @param context Application context
     * @param sessionId Session id of the group to update
     * @param oldCount Old count of participants
     * @param newCount New count of participants
     * @param groupChatIconDao Group chat icon DAO
     * @param currentUserProfile Current user information
     * @param count If true, the icon is recreated only when stored icons were updated
     */
    fun updateParticipants(
        context: Context,
        sessionId: String,
        oldCount: Int,
        newCount: Int,
        groupChatIconDao: GroupChatIconStore,
        currentUserProfile: Profile,
        count: Boolean
    ) {
        Logger.debug(TAG, "Update group participants $sessionId")
        // && binds tighter than ||, so this reads A || (B && C). A rebuild happens only when the
        // group crosses into the iconable range or grows from three, because three- and
        // four-avatar layouts differ. For example, 2→3 and 3→4 trigger a rebuild, but 4→6, 3→3 and
        // 3→2 do not.
        if ((oldCount < 3 && newCount >= 3) || (oldCount == 3) && (newCount > 3)) {
            // The store update and the icon rebuild run on the executor, not on the caller's
            // thread.
            executor.execute { refreshSessionIcons(count,groupChatIconDao,sessionId,context,currentUserProfile)}
        }
    }


    fun clearIcons(context: Context) {
        executor.execute {
            clearIconDirectory(context)
        }
    }

    private fun clearIconDirectory(context: Context) {
        val root = context.getDir(avatarDirName, Context.MODE_PRIVATE)
        Logger.debug(TAG, "Clearing icons")
        // Removes the directory itself along with all files in it, but leaves the store rows
        // untouched. The next getDir call recreates an empty directory.
        val deleted = root.deleteRecursively()
        Logger.debug(TAG, "Cleared $deleted")
    }

    /**
     * Enqueue creation of an icon
     * @param context Application context
     * @param sessionId Session id of the group
     * @param groupChatIconDao Group chat icon DAO
     * @param currentUserProfile Current user information
     * @param force Flag indicating if icon needs recreation even if it is not dirty, forcing recreation
     */
    fun enqueueIconCreation(context: Context,sessionId: String,groupChatIconDao: GroupChatIconStore, currentUserProfile: Profile, force: Boolean) {
        // Creation is queued behind any pending delete, clear or refresh on the single executor.
        executor.execute { createIcon(sessionId,groupChatIconDao,force,context,currentUserProfile) }
    }

    private fun createIcon(
        sessionId: String, groupChatIconDao: GroupChatIconStore, force: Boolean, context: Context, currentUserProfile: Profile
    ) {
        Logger.debug(TAG, "Create icon called for $sessionId")
        val icon = groupChatIconDao.getIconBySession(sessionId)
        // A missing row or a dirty flag is enough to generate. force skips that check, which is
        // why recreateAvatars and refreshSessionIcons always pass true.
        if (icon == null || icon.isDirty || force) {
            // Blocks the executor thread until the icon has been generated
            runBlocking {
                try {
                    Logger.debug(TAG, "Creating group icon for $sessionId")
                    // The stored row is deleted before generation and reinserted clean only on
                    // success. The old icon object is still passed on, so its reloadParticipants
                    // flag decides whether participants come from the database or the network.
                    if (icon != null) {
                        icon.isDirty = true
                        groupChatIconDao.deleteIcon(icon)
                    }
                    generateGroupIcon(context,sessionId,groupChatIconDao,icon,currentUserProfile)
                    Logger.debug(TAG, "Creating image for $sessionId success")
                } catch (e: GroupIconGenerationException) {
                    Logger.debug(TAG, "Creating image for $sessionId fail")
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Enqueues icon creation for an active group chat with at least three participants
     * @param groupChatIconDao Group chat icon DAO
     * @param sessionId Id used to look up the group chat details
     * @param context Application context
     * @param currentUserProfile Current user information
     * @param force Flag indicating if icon needs recreation even if it is not dirty, forcing recreation
     */
    private fun refreshIconIfNeeded(groupChatIconDao: GroupChatIconStore, sessionId: Long, context: Context, currentUserProfile: Profile,force: Boolean) {
        // Looks up the chat by its numeric id. The string session id used everywhere else is taken
        // from the returned details.
        val details = groupChatIconDao.getSessionDetails(sessionId)
        if (details != null) {
            // Inactive groups and groups with fewer than three participants get no icon, matching
            // the three-avatar minimum in generateGroupIconBitmap.
            if (details.groupActive && details.participantCount >= 3) {
                val icon = details.sessionId
                enqueueIconCreation(context,icon, groupChatIconDao, currentUserProfile, force)
            }
        }
    }

    fun enqueueIconRefresh(context: Context, sessionId: Long, groupChatIconDao: GroupChatIconStore, currentUserProfile: Profile,force: Boolean) {
        // The lookup itself runs on the executor, and the creation it triggers is queued as a
        // further task after it.
        executor.execute { refreshIconIfNeeded(groupChatIconDao,sessionId,context,currentUserProfile,force)

        }
    }

    /**
     * Turns the callback-based participant request into a suspend call. Failure and a null list
     * both resume with FetchGroupChatParticipantsException, and success yields only the user ids.
     */
    private suspend fun fetchParticipantIds(sessionId: String) =
        suspendCoroutine<List<String>?> { cont ->
            App.getInstance().pwService.fetchChatParticipants(sessionId, object : ParticipantsCallback {
                override fun onFailure() {
                    cont.resumeWithException(FetchGroupChatParticipantsException())
                }

                override fun onSuccess(allParticipants: List<FetchParticipantsResponse.Participant>?) {
                    if (allParticipants == null) {
                        cont.resumeWithException(FetchGroupChatParticipantsException())
                    } else {
                        cont.resume(allParticipants.map { it.userId })
                    }
                }
            })
        }

    private suspend fun generateGroupIcon(
        context: Context,
        sessionId: String,
        groupChatIconDao: GroupChatIconStore,
        icon: GroupChatIcon?,
        currentUserProfile: Profile

    ) {
        // Stays false unless the JPEG write reports success, so the finally block clears the flags
        // only for a complete file.
        var success = false
        try {
            Logger.debug(TAG, "Generating image icon for $sessionId")
            val participants =
                generateListOfParticipants(groupChatIconDao,sessionId,icon,currentUserProfile)
            Logger.debug(TAG, "Fetch $sessionId participants done $participants")
            val bmp = generateGroupIconBitmap(context,participants)
            Logger.debug(TAG, "Generating image bmp for $sessionId done")
            val root =
                context.getDir(directoryName, Context.MODE_PRIVATE)
            // The same path is read by getIconUri and deleted by deleteIconFile, so changing the
            // naming here would break both.
            val saveFile = File("${root.absolutePath}/$sessionId.jpeg")
            val stream = FileOutputStream(saveFile)
            // JPEG at quality 25. A false result is turned into an exception so it goes through
            // the same cleanup as other failures.
            if (bmp.compress(Bitmap.CompressFormat.JPEG, 25, stream)) {
                success = true
                Logger.debug(TAG, "Generating image for $sessionId success")
            } else {
                throw Exception()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.debug(TAG, "Generating image for $sessionId failed")
            val root =
                context.getDir(directoryName, Context.MODE_PRIVATE)
            File("${root.absolutePath}/$sessionId.jpeg").delete()
            throw GroupIconGenerationException()
        } finally {
            if (success) {
                // By position this is isDirty = false, reloadParticipants = false. The next
                // createIcon without force then skips generation, and a later rebuild reuses the
                // stored participants.
                groupChatIconDao.updateIcon(false, sessionId, false)
            }
        }
    }

    private suspend fun generateGroupIconBitmap(context: Context,participants: List<UserAvatar>): Bitmap {
        val inflater = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater

        // Four or more participants use the four-tile layout, and only the first four are drawn.
        // Exactly three use the three-tile layout, and fewer than three abort the icon.
        val iconView =   if(participants.size >= 4 ) {
             inflater.inflate(
                R.layout.view_group_icon_four_participants,
            null
            )
        }else if (participants.size == 3){
            inflater.inflate(R.layout.view_group_icon_three_participants, null)
        }else {
            throw NotEnoughParticipantsException()
        }
        // The view is never attached to a window, so it must be measured and laid out by hand.
        // EXACTLY 300 fixes the output at 300×300 pixels, whatever the layout XML says.
        iconView.measure(
            View.MeasureSpec.makeMeasureSpec(300,View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(300,View.MeasureSpec.EXACTLY)
        )
        iconView.layout(0,0,iconView.measuredWidth,iconView.measuredHeight)

        if(participants.size >= 4 ){
            val imageOne = iconView.findViewById<ImageView>(R.id.imageViewParticipantOneViewGroupIcon)!!
            val imageTwo = iconView.findViewById<ImageView>(R.id.imageViewParticipantTwoViewGroupIcon)!!
            val imageThree = iconView.findViewById<ImageView>(R.id.imageViewParticipantThreeViewGroupIcon)!!
            val imageFour = iconView.findViewById<ImageView>(R.id.imageViewParticipantFourViewGroupIcon )!!

            // coroutineScope waits for all child loads. The four loads run at the same time, and
            // one false result fails the whole icon.
            coroutineScope {

                val jobOne = async {
                    participants[0].avatar!!.let { url ->
                        loadAvatarIntoGroupIcon(
                            iconView,
                            url,
                            imageOne
                        )
                    }
                }
                val jobTwo = async {
                    participants[1].avatar!!.let { url ->
                        loadAvatarIntoGroupIcon(
                            iconView,
                            url,
                            imageTwo
                        )
                    }
                }
                val jobThree = async {
                    participants[2].avatar!!.let { url ->
                        loadAvatarIntoGroupIcon(
                            iconView,
                            url,
                            imageThree
                        )
                    }
                }

                val jobFour = async {
                    participants[3].avatar!!.let { url ->
                        loadAvatarIntoGroupIcon(
                            iconView,
                            url,
                            imageFour
                        )
                    }
                }

                // All results are awaited before they are checked, so every ImageView has finished
                // loading before any decision is made or the view is drawn.
                val resultOne = jobOne.await()
                val resultTwo = jobTwo.await()
                val resultThree = jobThree.await()
                val resultFour = jobFour.await()
                 if(!resultOne || !resultTwo || !resultThree || !resultFour){
                     throw AvatarLoadException()
                 }
            }

        }else {
            val imageOne = iconView.findViewById<ImageView>(R.id.imageViewParticipantOneViewGroupIconThree)!!
            val imageTwo = iconView.findViewById<ImageView>(R.id.imageViewParticipantTwoViewGroupIconThree)!!
            val imageThree = iconView.findViewById<ImageView>(R.id.imageViewParticipantThreeViewGroupIconThree )!!

            // Same pattern as the four-tile branch, with three concurrent loads and every result
            // required to be true.
            coroutineScope {

                val jobOne = async {
                    participants[0].avatar!!.let { url ->
                        loadAvatarIntoGroupIcon(
                            iconView,
                            url,
                            imageOne
                        )
                    }
                }
                val jobTwo = async {
                    participants[1].avatar!!.let { url ->
                        loadAvatarIntoGroupIcon(
                            iconView,
                            url,
                            imageTwo
                        )
                    }
                }

                val jobThree = async {
                    participants[2].avatar!!.let { url ->
                        loadAvatarIntoGroupIcon(
                            iconView,
                            url,
                            imageThree
                        )
                    }
                }

                val resultOne = jobOne.await()
                val resultTwo = jobTwo.await()
                val resultThree = jobThree.await()
                if(!resultOne || !resultTwo || !resultThree ){
                    throw AvatarLoadException()
                }
            }
        }

        // The bitmap takes the measured size, which is 300×300 given the exact measure specs
        // above.
        val bitmap = Bitmap.createBitmap(
            iconView.measuredWidth,iconView.measuredHeight,Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)

        // Draws the root background and then the view tree onto the bitmap's canvas, so the loaded
        // avatars are captured in the output.
        iconView.background?.draw(canvas)
        iconView.draw(canvas)

        return bitmap
    }

    private suspend fun generateListOfParticipants(
        groupChatIconDao: GroupChatIconStore,
        sessionId: String,
        icon: GroupChatIcon?,
        currentUserProfile: Profile

    ): List<UserAvatar> {
        val participants: List<UserAvatar>
        // Stored participants are reused only when an icon row exists and no reload was requested.
        // A null icon, as after clearing or on first creation, always goes to the network.
        if (icon != null && !icon.reloadParticipants) {
            Logger.debug(TAG, "GroupIcon $sessionId Fetching and generating from database")
            participants =
                groupChatIconDao.getParticipantsBySessionId(sessionId)
            // Stored rows are patched with the current profile's avatar file name, so the user's
            // own tile shows their current avatar without a network fetch.
            participants.forEach {
                if (it.userId == currentUserProfile.userId) {
                    it.avatar = currentUserProfile.avatarFileName
                }
            }
        } else {
            try {
                Logger.debug(TAG, "GroupIcon $sessionId Fetching and generating from network")
                val allParticipants = fetchParticipantIds(sessionId) ?: throw ParticipantListException()
                val currentId = currentUserProfile.userId
                // The current user is dropped from the fetched ids and added back below from the
                // profile, so their avatar comes from the profile and not from the contact store.
                val withoutCurrentUser = allParticipants.filter {
                    it != currentId
                }
                val contacts = groupChatIconDao.findContacts(withoutCurrentUser)
                // Sort users so those without avatars are last
                val withoutAvatars =
                    contacts.filter { !it.avatar!!.isNotEmpty() }.toMutableList()
                // Contacts with a non-empty avatar come first, and duplicates are removed from
                // this group. For example, contacts A("a.png") and B("") with a current user whose
                // avatar is "me.png" give [A, me, B].
                val withAvatars = contacts.filter { it.avatar!!.isNotEmpty() }.distinct().toMutableList()
                val currentUser =
                    UserAvatar(
                        currentUserProfile.userId,
                        currentUserProfile.avatarFileName
                    )
                // The current user joins the end of whichever group matches their own avatar, so
                // they come after other contacts with avatars.
                if (currentUser.avatar!!.isNotEmpty()) {
                    withAvatars.add(currentUser)
                } else {
                    withoutAvatars.add(currentUser)
                }
                participants = withAvatars + withoutAvatars
                // The ordered list is saved before the bitmap is drawn, so the stored participants
                // match the first three or four tiles that will be rendered.
                saveParticipants(
                    participants,
                    icon,
                    sessionId,
                    groupChatIconDao
                )
            } catch (e: FetchGroupChatParticipantsException) {
                Logger.error(TAG, "FetchGroupChatParticipantsException occurred")
                // Network failures are reported as ParticipantListException, which
                // generateGroupIcon then turns into GroupIconGenerationException.
                throw ParticipantListException()
            }
        }
        return participants
    }

    private fun handleCurrentUserAvatarChange(groupChatIconDao: GroupChatIconStore, currentUserId: String, context: Context, currentUserProfile: Profile) {
        Logger.debug(TAG, "current user avatar change")
        // The current user's participant entries are removed first. recreateAllAvatars then queues
        // a new task, so regeneration starts only after this task returns.
        removeParticipant(groupChatIconDao,currentUserId)
        recreateAllAvatars(context,groupChatIconDao,currentUserProfile)
    }

    fun onCurrentUserAvatarChanged(context: Context, groupChatIconDao: GroupChatIconStore, currentUserId: String, currentUserProfile: Profile) {
        // Runs the removal and the recreate request on the executor, so they follow any icon work
        // already queued.
        executor.execute{ handleCurrentUserAvatarChange(groupChatIconDao,currentUserId,context,currentUserProfile)
        }
    }

    /**
     * Get the uri of a group icon
     * @param context Application context
     * @param sessionId Session id of a group
     * @return Uri from disk
     */
    fun getIconUri(context: Context, sessionId: String): Uri {
        val root = context.getDir(
            avatarDirName, Context.MODE_PRIVATE
        )
        // Builds the path without checking the disk, so the returned Uri may point to a file that
        // has not been generated yet or has been deleted.
        return Uri.fromFile(File("${root.absolutePath}/$sessionId.jpeg"))
    }

}
