/*
 * Receives content shared from other apps or forwarded from a chat, lets the user pick target chat
 * sessions, and turns the content into scheduled chat messages. onCreate checks login, chat state
 * and allowed message types, then either raises the selection cap for forwarding or validates the
 * incoming URIs and has the view model copy them, with its progressState driving the screen. On
 * send, one target is opened directly, while several are gathered: sessions without a local
 * session id are started over the EventBus and join selectedSessions in onEvent. When the gathered
 * count matches, model.loading becomes true and forwardContent writes the messages to Room and
 * hands files to the upload manager.
 */
package com.zenvavan.glocomgo.ui.share

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.chat.Chat
import app.chat.ChatMessage
import app.chat.ChatWithRelations
import app.chat.Duplicate
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.events.SessionCreatedEvent
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.ui.chat.ChatActivity
import com.zenvavan.glocomgo.ui.chat.ChatFileWorkerManager
import com.zenvavan.glocomgo.ui.chat.LocalFileInfo
import com.zenvavan.glocomgo.ui.main.MainActivity
import com.zenvavan.glocomgo.ui.setup.LoginActivity
import com.snetconnect.mobile6.R
import app.binding.ActivityShareBinding
import chat.message.MessageType
import chat.message.isInMask
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import androidx.paging.PagedList
import app.share.SelectedSessionAdapter
import app.share.SessionAdapter
import app.share.ShareViewModel
import app.util.AppUtils
import app.util.FileInfoResolver
import app.util.Logger
import app.util.PermissionUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID

/**
 * Listens to both adapters: toggles in the full session list add to or remove from the view
 * model's selection, and taps in the horizontal strip of chosen sessions remove from it.
 */
class ShareActivity : AppCompatActivity(), SessionAdapter.SessionAdapterListener,
    SelectedSessionAdapter.SelectedSessionAdapterListener {
    private val sessionAdapter = SessionAdapter()
    private val selectedAdapter = SelectedSessionAdapter()
    /**
     * Sessions ready to receive content in a multi-target send; filled from the selection and by
     * onEvent, and compared against sessionCount before forwarding starts.
     */
    private val selectedSessions = mutableListOf<ChatWithRelations>()
    /**
     * Number of sessions chosen when send was pressed; stays 0 until then, and onEvent treats a
     * value of 1 as the single-target path.
     */
    private var sessionCount = 0
    private lateinit var model: ShareViewModel
    private lateinit var binding: ActivityShareBinding
    /**
     * Selection cap used by onSessionToggled and the subtitle; onCreate raises it to 10 for
     * forwarded messages.
     */
    private var maxSessions = 5
    private var toolbar: Toolbar? = null

    // Remote of the session whose creation is awaited before opening its chat
    private var pendingRemote: String? = null

    /**
     * Only the first selected URI is used, so a SEND share yields one upload; nothing happens when
     * selectedUris is null.
     */
    private fun sendSingleFile(chatId: Long, localSessionId: String, chatMsgId: String?) {
        model.selectedUris?.get(0)?.let { uri ->
            uploadFile(uri, chatId, localSessionId, chatMsgId)
        }
    }

    /**
     * Shown when storage permission is missing: the session list and search are hidden, and both
     * the text and the button ask for the permission again.
     */
    private fun showActionButtons() {
        binding.grantPermissionText.visibility = View.VISIBLE
        binding.grantPermissionButton.visibility = View.VISIBLE
        binding.shareRecycler.visibility = View.GONE
        toolbar?.menu?.getItem(0)?.isEnabled = false
        toolbar?.subtitle = ""
        binding.grantPermissionText.setOnClickListener { requestStoragePermission() }
        binding.grantPermissionButton.setOnClickListener { requestStoragePermission() }
    }

    /**
     * More than 5 URIs shows a toast and closes the screen before any upload starts; otherwise
     * every URI goes to uploadFile with the same chat and session, and a file that fails does not
     * stop the others.
     */
    private fun sendMultipleFiles(chatId: Long, localSessionId: String, chatMsgId: String?) {
        model.selectedUris?.let { uris ->
            if (uris.size > 5) {
                val message = getString(R.string.max_files_to_share, 5)
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                finish()
                return
            }
            for (uri in uris) {
                Logger.d(TAG, "Content URI: $uris")
                uploadFile(uri, chatId, localSessionId, chatMsgId)
            }
        }
    }

    /**
     * Reads the vCard content behind EXTRA_STREAM through the view model and sends it as an
     * ordinary text message.
     */
    private fun sendContactsFromIntent(
        intent: Intent,
        chatId: Long,
        localSessionId: String,
        chatMsgId: String?
    ) {
        val contactUri = intent.getParcelableExtra<Uri>(EXTRA_STREAM)
        val vcards = model.readVcardContacts(contentResolver, contactUri)
        // An empty result counts as a read failure; text longer than MAX_VCARD_LENGTH characters
        // is refused, so 10001 characters are rejected and 10000 are sent.
        if (vcards.isEmpty()) {
            showToast(R.string.reading_contacts_failed)
        } else if (vcards.length > MAX_VCARD_LENGTH) {
            showToast(R.string.too_many_contacts_error)
        } else {
            sendTextMessage(vcards, chatId, localSessionId, chatMsgId)
        }
    }

    private fun sendTextFromIntent(
        intent: Intent,
        chatId: Long,
        localSessionId: String,
        chatMsgId: String?
    ) {
        // Nothing is sent when the intent carries no EXTRA_TEXT.
        val textMess = intent.getStringExtra(EXTRA_TEXT)
        if (textMess != null) {
            model.onSearchText(textMess)
            sendTextMessage(textMess, chatId, localSessionId, chatMsgId)
        }
    }

    /**
     * Restores the list once copying is done; the no-sessions hint appears only when the adapter
     * already holds an empty list, and a null list leaves it hidden.
     */
    private fun showEmptyState() {
        binding.processingText.visibility = View.GONE
        binding.grantPermissionText.visibility = View.GONE
        binding.grantPermissionButton.visibility = View.GONE
        binding.shareRecycler.visibility = View.VISIBLE
        toolbar?.menu?.getItem(0)?.isEnabled = true
        sessionAdapter.currentList?.let { beans ->
            if (beans.isEmpty()) {
                binding.shareNoSessionsText.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The vertical list shows all sessions and the horizontal strip only the chosen ones; both
     * report back to this activity.
     */
    private fun setupRecyclerViews() {
        sessionAdapter.setListener(this)
        binding.shareRecycler.adapter = sessionAdapter
        binding.shareRecycler.layoutManager = LinearLayoutManager(this)

        selectedAdapter.setListener(this)
        binding.selectedContactsRecycler.adapter = selectedAdapter
        binding.selectedContactsRecycler.layoutManager = LinearLayoutManager(this,
            LinearLayoutManager.HORIZONTAL, false)
    }

    /**
     * Explains the permission first; only OK starts the system request, and cancel leaves
     * everything as it is.
     */
    private fun showPermissionRationale(message: String, permissions: Array<String>, request: Int) {
        AlertDialog.Builder(this, R.style.AlertDialog)
            .setTitle(R.string.permission_needed).setMessage(message)
            .setPositiveButton(R.string.ok) { _, _ ->
                ActivityCompat.requestPermissions(this,
                    permissions,
                    request)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun setupClickListeners() {
        binding.deselectButton.setOnClickListener { clearSelection() }
        binding.sendButton.setOnClickListener { sendSelectedItems() }
    }

    /**
     * Hides the list and disables the search item while URIs are being copied.
     */
    private fun showProgress() {
        binding.processingText.visibility = View.VISIBLE
        binding.grantPermissionText.visibility = View.GONE
        binding.grantPermissionButton.visibility = View.GONE
        binding.shareRecycler.visibility = View.GONE
        toolbar?.menu?.getItem(0)?.isEnabled = false
    }

    /**
     * Used when chat or a message type is disabled; the list is hidden and search disabled, so no
     * session can be picked.
     */
    private fun showDisabledMessage(message: String) {
        binding.chatDisabledText.visibility = View.VISIBLE
        binding.chatDisabledText.text = message
        binding.shareRecycler.visibility = View.GONE
        toolbar?.menu?.getItem(0)?.isEnabled = false
        toolbar?.subtitle = ""
    }

    /**
     * Decides how an incoming share is prepared. Plain text and valid vCards need no copying and
     * only honour a shortcut id that names a chat. File shares are validated: null means storage
     * permission is missing, an empty list means nothing passed and a helper has already shown a
     * dialog, and a non-empty list starts the copy.
     */
    private fun handleIncomingIntent() {
        val isTextMessage = (PLAIN_TEXT_TYPE == intent.type)

        if (isTextMessage) {
            val chatId = intent.getStringExtra(EXTRA_SHORTCUT_ID)
            // A shortcut carries the chat id as a string; it is parsed to Long and opens that chat
            // without the picker.
            if (!chatId.isNullOrEmpty()) {
                loadChatById(chatId.toLong())
            }
            return
        }

        if (model.isVcardSizeValid) {
            handleShortcut()
            return
        }

        // A vCard share that failed the size check is treated as one stream URI and skips the
        // permission check done in determineSharedUris.
        val clipUris = if (VCARD_TYPE == intent.type) {
            intent.getParcelableExtra<Uri>(EXTRA_STREAM)?.let { listOf(it) } ?: emptyList()
        } else {
            determineSharedUris()
        }

        // Null comes only from determineSharedUris when permission is missing;
        // onRequestPermissionsResult runs this method again once it is granted.
        if (clipUris == null) {
            showActionButtons()
        } else if (clipUris.isNotEmpty()) {
            // The copy target directory must exist before copying; if it cannot be made, an error
            // dialog closes the screen.
            val isFolderCreated = createInternalMediaDir()
            showProgress()
            if (isFolderCreated) {
                // The observer is what starts the copy: state 0 calls copyUris, and later states
                // are handled by handleFileCopyStatus.
                model.progressState.observe(this
                ) { progressState: Int ->
                    handleFileCopyStatus(
                        progressState,
                        clipUris
                    )
                }
            } else {
                showErrorDialog(getString(R.string.folder_creating_failed))
            }
        }
    }

    /**
     * Returns true once the file opened and the database write was queued, not when the upload
     * ends. Previewable images are always marked for compression; previewable videos are
     * compressed only when over the byte limit but within the duration limit, and are rejected
     * when both fail.
     */
    private fun uploadFile(
        uri: Uri,
        chatId: Long,
        localSessionOwnerId: String,
        chatMessageId: String?
    ): Boolean {
        Logger.d(TAG, "Upload file: $uri")

        val localFileInfo = FileInfoResolver.getLocalFileInfo(this, uri)
        Logger.d(TAG, "localFileInfo1: $localFileInfo")
        if (localFileInfo == null) {
            Toast.makeText(this, getString(R.string.failed_to_open_file), Toast.LENGTH_LONG).show()
            return false
        }
        if (KIND_IMAGE == localFileInfo.kind && localFileInfo.isPreviewable) {
            localFileInfo.isCompressMedia = true
        } else if (KIND_VIDEO == localFileInfo.kind && localFileInfo.isPreviewable) {
            checkVideoSize(uri, localFileInfo.fileSize)?.let { isGreaterThanLimit ->
                localFileInfo.isCompressMedia = isGreaterThanLimit
            } ?: return false
        }

        try {
            // Opening the stream verifies the file is still readable
            val inputStream = contentResolver.openInputStream(uri)
            inputStream?.close()
            // Message creation runs on the disk executor because it reads and writes Room.
            App.getInstance().executors.diskIO().execute {
                val msgId = UUID.randomUUID().toString().lowercase()
                val timestamp = AppUtils.nowNanos()
                val userId = App.getInstance().profile.userId
                val newMessage = ChatMessage(msgId, chatId, localSessionOwnerId, null, true,
                    "scheduled", timestamp, userId, "file", null, null)

                // If the chat's last message has a later timestamp than now, the new one goes
                // right after it so ordering holds: last 150 and now 100 gives 151.
                chatMessageId?.let {
                    App.roomDb.pwEventDao.getByUid(it)?.let { lastMsg ->
                        if (lastMsg.sentTimestamp > newMessage.sentTimestamp) {
                            newMessage.sentTimestamp = lastMsg.sentTimestamp + 1
                        }
                    }
                }

                // The file info is set on the object and also stored as JSON in messageInfo, so it
                // is kept with the row.
                newMessage.localFileInfo = localFileInfo
                newMessage.messageInfo = App.getInstance().gson.toJson(localFileInfo)
                val newRowId = App.roomDb.pwEventDao.insert(newMessage)
                App.roomDb.chatDao.saveWithDedup(newMessage.toEntity(), chatId, localSessionOwnerId)
                // A row id of -1 from insert stops here without starting the upload, after the
                // chat entry has already been saved above.
                if (newRowId == -1L) {
                    return@execute
                }
                ChatFileWorkerManager.getInstance().upload(newMessage)
            }
            return true
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            Toast.makeText(this, getString(R.string.failed_to_open_file), Toast.LENGTH_LONG).show()
            return false
        } catch (e: IOException) {
            Toast.makeText(this, getString(R.string.failed_to_open_file), Toast.LENGTH_LONG).show()
            e.printStackTrace()
            return false
        }
    }

    /**
     * Both observers follow this activity's lifecycle; search criteria start as an empty string,
     * the same value the search view posts when it closes.
     */
    private fun observeViewModel() {
        model.pagedList.observe(this
        ) { beans: PagedList<ChatWithRelations>? ->
            updateSessionsState(
                beans
            )
        }
        model.contacts.observe(this
        ) { contacts: ArrayList<ChatWithRelations>? ->
            updateListVisibility(
                contacts
            )
        }
        model.searchCriteria.setValue("")
    }


    private fun setupSearch(item: MenuItem) {
        val searchView = item.actionView as SearchView?
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Wrapped in wildcards for a LIKE search
            override fun onQueryTextSubmit(query: String): Boolean {
                // A query of ann posts %ann%, and an empty query posts %%.
                model.searchCriteria.postValue("%$query%")
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                model.searchCriteria.postValue("%$newText%")
                return true
            }
        })

        // Returning true tells SearchView the close was handled, so its default clearing and
        // collapsing are skipped.
        searchView?.setOnCloseListener {
            model.searchCriteria.postValue("")
            true
        }
    }

    /**
     * The search item is taken to be the first menu entry; the same index is enabled and disabled
     * by the show methods.
     */
    private fun setupToolbar() {
        toolbar = findViewById<Toolbar>(R.id.activity_module_toolbar)
        menuInflater.inflate(R.menu.menu_share, toolbar?.menu)
        toolbar?.menu?.getItem(0)?.let { searchItem ->
            setupSearch(searchItem)
        }
        toolbar?.title = getString(R.string.forward_to)
        updateSubtitle()
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back)
        // Leaving through the toolbar stops a running copy first, as onBackPressed does.
        toolbar?.setNavigationOnClickListener {
            model.stopCopying()
            finish()
        }
    }

    /**
     * The profile limit is multiplied by 1,000,000 and the size must be strictly below it: a limit
     * of 25 allows 24,999,999 bytes but not 25,000,000.
     */
    private fun isWithinSizeLimit(size: Long): Boolean {
        val maxSize = App.getInstance().profile.fssMaxFilesize * 1000000L
        return size < maxSize
    }

    private fun isSupportedMediaType(intent: Intent): Boolean {
        // Only the MIME type prefix is checked, and a missing type is rejected.
        val type = intent.type ?: return false
        return type.startsWith(PREFIX_IMAGE) ||
                type.startsWith(PREFIX_VIDEO) ||
                type.startsWith(PREFIX_AUDIO) ||
                type.startsWith(PREFIX_APPLICATION)
    }

    /**
     * Uses the same profile value times 5 as a limit in seconds, after truncating the duration to
     * whole seconds. With 25, 124,999 ms becomes 124 s and passes, while 125,000 ms becomes 125 s
     * and fails. A duration of 0, which getVideoDuration returns when metadata is missing, passes.
     */
    private fun isDurationWithinLimit(durationMs: Long): Boolean {
        val maxDurationSec = App.getInstance().profile.fssMaxFilesize
        val durationSec = durationMs / 1000
        return durationSec > -1 && durationSec < maxDurationSec * 5
    }

    /**
     * The no-sessions hint needs storage permission and a progress state other than 0, so it stays
     * hidden while a copy is starting or permission is missing.
     */
    private fun updateSessionsState(sessions: PagedList<ChatWithRelations>?) {
        if (sessions.isNullOrEmpty()) {
            val hasPermission = PermissionUtils.hasPermission(this, PERMISSION_EXTERNAL_STORAGE)
            val value = model.progressState.value
            val notCopying = value == null || value != 0
            if (hasPermission && notCopying) {
                binding.shareNoSessionsText.visibility = View.VISIBLE
            }
        } else {
            binding.shareNoSessionsText.visibility = View.GONE
        }
        sessionAdapter.submitList(sessions)
    }

    /**
     * State 0 starts the copy, 2 moves on to a shortcut chat or the normal picker, and 3 shows an
     * error that closes the screen; any other state is ignored.
     */
    private fun handleFileCopyStatus(progressState: Int, clipUris: List<Uri>) {
        when (progressState) {
            0 -> model.copyUris(baseContext, clipUris)
            2 -> {
                val intent = intent
                val chatId = intent.getStringExtra(EXTRA_SHORTCUT_ID)
                if (chatId.isNullOrEmpty()) {
                    showEmptyState()
                } else {
                    loadChatById(chatId.toLong())
                }
            }
            3 -> showErrorDialog(getString(R.string.failed_to_copy_files))
        }
    }

    /**
     * The selection strip shows only while at least one session is chosen; both adapters get the
     * same list, so highlights in the main list match the strip.
     */
    private fun updateListVisibility(contacts: ArrayList<ChatWithRelations>?) {
        if (contacts.isNullOrEmpty()) {
            binding.selectionLayout.visibility = View.GONE
        } else {
            binding.selectionLayout.visibility = View.VISIBLE
        }
        sessionAdapter.setSelectedSessions(contacts)
        selectedAdapter.setSessions(contacts)
    }

    /**
     * Runs as the model.loading observer; false is ignored, so work starts only after
     * scheduleSessionCheck sets it to true.
     */
    private fun forwardContent(isFinished: Boolean) {
        if (!isFinished) return

        when {
            // Text goes to every session in selectedSessions, each with its own last message id
            // for ordering.
            PLAIN_TEXT_TYPE == intent.type -> {
                for (session in selectedSessions) {
                    sendTextFromIntent(intent, session.id, session.sessionId, session.lastMsgId)
                    navigateToMain()
                }
            }
            // Forwarded messages carry a file reference in the intent extras and are sent as new
            // messages pointing at it.
            intent.hasExtra(EXTRA_FORWARDING) -> {
                sendForwardedMessage()
            }
            else -> {
                // Everything else is a file share whose copied URIs sit in model.selectedUris.
                shareAllUris()
            }
        }
    }

    /**
     * A null id does nothing and the activity stays open. CLEAR_TOP reuses a chat screen already
     * in the task and closes the activities above it.
     */
    private fun openChat(chatId: Long?) {
        if (chatId != null) {
            val intent = Intent(this, ChatActivity::class.java).apply {
                putExtra(EXTRA_CHAT_ID, chatId)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(intent)
            finish()
        }
    }

    private fun scheduleSessionCheck() {
        // Posted to the main thread because onEvent calls this from the disk executor and
        // LiveData.setValue must run on the main thread. It passes only when loading holds false,
        // not null, and all sessionCount sessions are gathered; setting true then fires
        // forwardContent.
        App.getInstance().executors.mainThread().execute {
            // Forward once every selected session is available
            val isLoading = model.loading.value
            if (isLoading == false &&
                selectedSessions.size == sessionCount
            ) {
                model.loading.setValue(true)
            }
        }
    }

    /**
     * runOnUiThread lets the toast be shown from any calling thread; the activity then starts the
     * main screen and closes.
     */
    private fun navigateToMain() {
        runOnUiThread {
            Toast.makeText(baseContext, getString(R.string.sending), Toast.LENGTH_SHORT).show()
        }
        startActivity(MainActivity.createLaunchIntent(baseContext))
        finish()
    }

    /**
     * Used when the profile is logged out; this activity finishes so the share cannot go on
     * without a login.
     */
    private fun openLogin() {
        val intent = Intent(this, LoginActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(intent)
        finish()
    }

    /**
     * Validates the single EXTRA_STREAM URI and returns an empty list for an unsupported type, a
     * missing or non-Uri extra, unreadable file info or a size failure; the last two also show an
     * error dialog that finishes the screen. Kinds not named below pass with no size check.
     */
    private fun getSingleSharedUris(): List<Uri> {
        val result = mutableListOf<Uri>()

        if (!isSupportedMediaType(intent)) {
            return result
        }

        val uri = intent.getParcelableExtra<Parcelable>(EXTRA_STREAM) as? Uri
            ?: return result

        val fileInfo = FileInfoResolver.getLocalFileInfo(this, uri)
        if (fileInfo == null) {
            showErrorDialog(baseContext.getString(R.string.failed_to_open_file))
            return result
        }

        // Previewable images, audio and PDF use only the byte limit; a previewable video may
        // exceed it if its duration fits.
        val requiresSizeCheck = (KIND_IMAGE == fileInfo.kind && fileInfo.isPreviewable) ||
                KIND_AUDIO == fileInfo.kind ||
                KIND_PDF == fileInfo.kind

        if (requiresSizeCheck) {
            if (!isFileSizeAllowed(fileInfo.fileSize)) return result
        } else if (KIND_VIDEO == fileInfo.kind && fileInfo.isPreviewable) {
            if (!isVideoAllowed(uri, fileInfo.fileSize)) return result
        }

        result.add(uri)
        return result
    }

    /**
     * More than MAX_FILES_COUNT URIs rejects the whole share; otherwise each URI is filtered
     * quietly by isUriAllowed and one summary dialog follows.
     */
    private fun getMultipleSharedUris(): List<Uri> {
        val result = mutableListOf<Uri>()
        val uris = intent.getParcelableArrayListExtra<Uri>(EXTRA_STREAM) ?: return result

        if (uris.size > MAX_FILES_COUNT) {
            showErrorDialog(getString(R.string.max_files_to_share, MAX_FILES_COUNT))
            return result
        }

        var skippedCount = 0
        val totalCount = uris.size

        for (uri in uris) {
            if (!isUriAllowed(uri)) {
                skippedCount++
                continue
            }
            result.add(uri)
        }

        // Some skipped gives a warning that only dismisses and keeps the rest; all skipped gives
        // an error that finishes. With 5 URIs and 2 skipped, 3 are returned with a warning; an
        // empty list has 0 of 0 skipped and takes the error branch.
        if (skippedCount in 1 until totalCount) {
            showWarningDialog(getString(R.string.some_files_exceed_limit))
        } else if (skippedCount == totalCount) {
            showErrorDialog(getString(R.string.all_files_exceed_limit))
        }

        return result
    }

    /**
     * Same test as isWithinSizeLimit, but a failure is reported through the error dialog that
     * closes the screen.
     */
    private fun isFileSizeAllowed(size: Long): Boolean {
        if (!isWithinSizeLimit(size)) {
            showErrorDialog(baseContext.getString(R.string.maximum_file_size_error))
            return false
        }
        return true
    }

    /**
     * checkVideoSize returns null only when both the byte limit and the duration limit fail.
     */
    private fun isVideoAllowed(uri: Uri, size: Long): Boolean {
        if (checkVideoSize(uri, size) == null) {
            showErrorDialog(baseContext.getString(R.string.maximum_file_size_error))
            return false
        }
        return true
    }

    private fun updateSubtitle() {
        val selected = model.contacts.value
        // Shows chosen count over the cap, such as 2/5, or 3/10 when forwarding.
        toolbar?.subtitle = "${selected?.size}/${maxSessions}"
    }

    private fun requestStoragePermission() {
        // Does nothing when permission is already held.
        if (!PermissionUtils.hasPermission(this, PERMISSION_EXTERNAL_STORAGE)) {
            requestPermissionWithRationale(
                PERMISSION_EXTERNAL_STORAGE,
                PERMISSION_REQUEST_EXTERNAL_STORAGE,
                getString(
                    R.string.rationale_external_storage_,
                    getString(com.masoudss.lib.R.string.app_name)
                )
            )
        }
    }

    /**
     * Same rules as getSingleSharedUris but without dialogs, so a batch can count rejections; a
     * file whose info cannot be read counts as rejected.
     */
    private fun isUriAllowed(uri: Uri): Boolean {
        val fileInfo = FileInfoResolver.getLocalFileInfo(this, uri) ?: return false
        val requiresSizeCheck = (KIND_IMAGE == fileInfo.kind && fileInfo.isPreviewable) ||
                KIND_AUDIO == fileInfo.kind ||
                KIND_PDF == fileInfo.kind

        if (requiresSizeCheck && !isWithinSizeLimit(fileInfo.fileSize)) return false
        if (KIND_VIDEO == fileInfo.kind && fileInfo.isPreviewable &&
            checkVideoSize(uri, fileInfo.fileSize) == null) return false

        return true
    }

    /**
     * The content is read through the app context; missing duration metadata yields 0, which
     * isDurationWithinLimit accepts.
     */
    private fun getVideoDuration(uri: Uri): Long {
        val retriever = MediaMetadataRetriever().apply {
            setDataSource(baseContext, uri)
        }
        return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLong() ?: 0
    }

    /**
     * Builds a ChatWithRelations holding only id, session id and last message id, which is all the
     * forwarding paths read from selectedSessions.
     */
    private fun createSessionItem(session: Chat): ChatWithRelations {
        return ChatWithRelations().apply {
            id = session.id
            sessionId = session.sessionId
            lastMsgId = session.lastMsgId
        }
    }

    private fun sendSelectedItems() {
        // Text and vCard shares can be sent without storage permission; any other share asks for
        // it and stops here.
        if (!PermissionUtils.hasPermission(this, PERMISSION_EXTERNAL_STORAGE) &&
            PLAIN_TEXT_TYPE != intent.type &&
            VCARD_TYPE != intent.type
        ) {
            requestPermissionWithRationale(
                PERMISSION_EXTERNAL_STORAGE,
                PERMISSION_REQUEST_EXTERNAL_STORAGE,
                getString(
                    R.string.rationale_external_storage_,
                    getString(com.masoudss.lib.R.string.app_name)
                )
            )
            return
        }

        val selected = model.contacts.value ?: return
        sessionCount = selected.size

        // A single target opens its chat directly; several go through the gather-then-forward
        // path.
        if (sessionCount == 1) {
            openSessionItem(selected[0])
        } else {
            loadSelectedSessions()
        }
        // loadSelectedSessions reads model.contacts.value, so the selection is cleared only after
        // it has run.
        model.clearContacts()
    }

    /**
     * Each copied URI becomes one message per gathered session, and then the screen hands over to
     * the main activity.
     */
    private fun shareAllUris() {
        model.selectedUris?.onEach {
            createFileMessages(it, selectedSessions)
        }
        navigateToMain()
    }

    private fun loadChatById(chatId: Long) {
        // Opens the chat each time the lookup emits; a null LiveData from the model means nothing
        // happens.
        model.findChatWithRelation(chatId)?.observe(this) { session ->
            Logger.d(TAG, "Loaded chat with relation $session")
            openSessionItem(session)
        }
    }

    /**
     * Creates one scheduled file message per session for the same file, each with its own id and
     * timestamp, then records every inserted row under a single forwarding id. The message passed
     * to the upload manager is the last one built in the loop. If prepareFileInfo rejects the
     * file, no rows are written.
     */
    private fun createFileMessages(uri: Uri, sessions: List<ChatWithRelations?>?) {
        val ids = mutableListOf<Long>()

        val fileInfo = prepareFileInfo(uri) ?: return

        var newMessage = ChatMessage()
        sessions?.forEach { session ->
            val msgId = UUID.randomUUID().toString().lowercase()
            val chatId = session!!.id
            val localSessionOwnerId = session.sessionId
            val sentTimestamp = AppUtils.nowNanos()
            val userId = App.getInstance().profile.userId

            newMessage = ChatMessage(
                msgId, chatId, localSessionOwnerId, null, true, "scheduled",
                sentTimestamp, userId, "file", null, null
            )

            session.lastMsgId?.let {
                App.roomDb.pwEventDao.getByUid(it)?.let { lastMsg ->
                    if (lastMsg.sentTimestamp > newMessage.sentTimestamp) {
                        newMessage.sentTimestamp = lastMsg.sentTimestamp + 1
                    }
                }
            }

            newMessage.localFileInfo = fileInfo
            newMessage.messageInfo = App.getInstance().gson.toJson(fileInfo)

            val newId = App.roomDb.pwEventDao.insert(newMessage)
            App.roomDb.chatDao.saveWithDedup(newMessage.toEntity(), chatId, localSessionOwnerId)
            ids.add(newId)
        }

        // All copies share one id so the file is uploaded once
        val forwardingId = UUID.randomUUID().toString().lowercase()
        for (rowId in ids) {
            App.roomDb.serverInfoDao.insert(Duplicate(forwardingId, rowId))
        }
        ChatFileWorkerManager.getInstance().uploadWithDuplicates(newMessage)
    }

    /**
     * Shows a toast and returns null when the file cannot be read, and returns null for a
     * previewable video that fails both limits; previewable images are always compressed.
     */
    private fun prepareFileInfo(uri: Uri): LocalFileInfo? {
        val fileInfo = FileInfoResolver.getLocalFileInfo(this, uri)
        if (fileInfo == null) {
            Toast.makeText(this, getString(R.string.failed_to_open_file), Toast.LENGTH_LONG).show()
            return null
        }

        when {
            KIND_IMAGE == fileInfo.kind && fileInfo.isPreviewable -> {
                fileInfo.isCompressMedia = true
            }
            KIND_VIDEO == fileInfo.kind && fileInfo.isPreviewable -> {
                checkVideoSize(uri, fileInfo.fileSize)?.let {
                    fileInfo.isCompressMedia = it
                } ?: return null
            }
        }

        return fileInfo
    }

    /**
     * Text is stored and then posted on the EventBus as a send message right away, while files go
     * through the upload manager.
     */
    private fun sendTextMessage(
        text: String,
        chatId: Long,
        localSessionId: String,
        chatMsgId: String?
    ) {
        App.getInstance().executors.diskIO().execute {
            val msgId = UUID.randomUUID().toString().lowercase()
            val timestamp = AppUtils.nowNanos()
            val userId = App.getInstance().profile.userId
            val newMessage = ChatMessage(msgId, chatId, localSessionId, text, true,
                "scheduled", timestamp, userId, "text", null, null)

            chatMsgId?.let {
                App.roomDb.pwEventDao.getByUid(it)?.let { lastMsg ->
                    if (lastMsg.sentTimestamp > newMessage.sentTimestamp) {
                        newMessage.sentTimestamp = lastMsg.sentTimestamp + 1
                    }
                }
            }

            App.roomDb.pwEventDao.insert(newMessage)
            App.roomDb.chatDao.saveWithDedup(newMessage.toEntity(), chatId, localSessionId)

            val sendMessage = newMessage.toSendMessage()
            EventBus.getDefault().post(sendMessage)

            runOnUiThread {
                Toast.makeText(baseContext, getString(R.string.sending), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns whether the directory exists after the attempt, so an existing one counts as success
     * and a failed mkdir gives false.
     */
    private fun createInternalMediaDir(): Boolean {
        val file = File(filesDir.path, "internal_media")
        if (!file.exists()) {
            file.mkdir()
        }
        return file.exists()
    }

    /**
     * Posts a StartSession request; the result arrives as a SessionCreatedEvent handled by
     * onEvent.
     */
    private fun startSession(remote: String?) {
        val startSessionEvent: PwEvents.StartSession = PwEvents.StartSession()
        startSessionEvent.sessionId = remote
        EventBus.getDefault().post(startSessionEvent)
    }

    /**
     * Clears both the model's selection and the adapter's highlights, then refreshes the count.
     */
    private fun clearSelection() {
        model.clearContacts()
        sessionAdapter.resetSelection()
        updateSubtitle()
    }

    /**
     * Registers the loading observer before sorting the selection: sessions with a session id are
     * ready now, and the others are started and join later through onEvent. The check at the end
     * covers the case where all were ready at once.
     */
    private fun loadSelectedSessions() {
        val contacts: ArrayList<ChatWithRelations>? = model.contacts.value
        model.loading.observe(this) { isFinished: Boolean -> forwardContent(
            isFinished
        ) }
        if (contacts != null) {
            for (session in contacts) {
                if (session.sessionId != null) {
                    selectedSessions.add(session)
                } else {
                    startSession(session.remote)
                }
            }
        }
        scheduleSessionCheck()
    }

    // false: small enough as is, true: needs compression, null: not allowed
    private fun checkVideoSize(uri: Uri, size: Long): Boolean? = when {
        isWithinSizeLimit(size) -> false
        isDurationWithinLimit(getVideoDuration(uri)) -> true
        else -> null
    }

    /**
     * Returns null only when storage permission is missing, after asking for it; an action other
     * than SEND or SEND_MULTIPLE gives an empty list.
     */
    private fun determineSharedUris(): List<Uri>? {
        var uris: List<Uri> = listOf()
        val hasPermission = PermissionUtils.hasPermission(this, PERMISSION_EXTERNAL_STORAGE)
        if (!hasPermission) {
            requestPermissionWithRationale(
                PERMISSION_EXTERNAL_STORAGE,
                PERMISSION_REQUEST_EXTERNAL_STORAGE,
                getString(
                    R.string.rationale_external_storage_,
                    getString(com.masoudss.lib.R.string.app_name)
                )
            )
            Logger.d(TAG, "determineWhichFilesCanBeSent: permission has not been granted!")
            return null
        }
        when (intent?.action) {
            Intent.ACTION_SEND -> uris = getSingleSharedUris()
            Intent.ACTION_SEND_MULTIPLE -> uris = getMultipleSharedUris()
        }
        return uris
    }

    /**
     * A session with a session id gets its content dispatched and its chat opened. Otherwise a
     * session is started and its remote stored in pendingRemote, so onEvent can match the
     * SessionCreatedEvent and open the chat then.
     */
    private fun openSessionItem(session: ChatWithRelations?) {
        if (session != null && session.sessionId != null) {
            dispatchIntent(
                intent,
                session.id,
                session.sessionId,
                session.lastMsgId,
                session.remote
            )

            openChat(session.id)
        } else {
            startSession(session?.remote)
            pendingRemote = session?.remote
        }
    }

    private fun sendFileMessageAsync(
        chatId: Long,
        localSessionId: String,
        lastMsgId: String?,
        url: String,
        localFilePath: String?,
        messageInfo: String?,
        isVoice: Boolean
    ) {
        // Building happens on the disk executor because createFileMessage reads the last message
        // from Room.
        App.getInstance().executors.diskIO().execute {
            val newMessage = createFileMessage(
                chatId,
                localSessionId,
                lastMsgId,
                url,
                localFilePath,
                messageInfo,
                isVoice
            )
            saveAndSendMessage(newMessage, chatId, localSessionId)
        }
    }

    /**
     * The url becomes the message text and the type is voice or file. A known local path also sets
     * fileTransferStatus to 0; extras left null keep the constructor defaults.
     */
    private fun createFileMessage(
        chatId: Long,
        localSessionId: String,
        lastMsgId: String?,
        url: String,
        localFilePath: String?,
        messageInfo: String?,
        isVoice: Boolean
    ): ChatMessage {
        val newMessage = ChatMessage(
            UUID.randomUUID().toString().lowercase(),
            chatId,
            localSessionId,
            url,
            true,
            "scheduled",
            AppUtils.nowNanos(),
            App.getInstance().profile.userId,
            if (isVoice) "voice" else "file",
            null,
            null
        )

        localFilePath?.let {
            newMessage.localFilePath = it
            newMessage.fileTransferStatus = 0
        }

        messageInfo?.let {
            newMessage.messageInfo = it
        }

        lastMsgId?.let {
            App.roomDb.pwEventDao.getByUid(it)?.let { lastMsg ->
                if (lastMsg.sentTimestamp > newMessage.sentTimestamp) {
                    newMessage.sentTimestamp = lastMsg.sentTimestamp + 1
                }
            }
        }

        return newMessage
    }

    private fun saveAndSendMessage(
        newMessage: ChatMessage,
        chatId: Long,
        localSessionId: String
    ) {
        // Insert, dedup save and EventBus post run in this order, so the send message is posted
        // only after the row exists.
        App.roomDb.pwEventDao.insert(newMessage)
        App.roomDb.chatDao.saveWithDedup(newMessage.toEntity(), chatId, localSessionId)

        val sendMessage = newMessage.toSendMessage()
        EventBus.getDefault().post(sendMessage)

        runOnUiThread {
            Toast.makeText(baseContext, getString(R.string.sending), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Used for vCard shares; without a shortcut id the user picks sessions as usual.
     */
    private fun handleShortcut() {
        val chatId = intent.getStringExtra(EXTRA_SHORTCUT_ID)
        if (!chatId.isNullOrEmpty()) {
            loadChatById(chatId.toLong())
        }
    }

    /**
     * Unlike showErrorDialog, OK only dismisses, so the activity stays open.
     */
    private fun showWarningDialog(message: String) {
        AlertDialog.Builder(this, R.style.AlertDialog)
            .setTitle(R.string.warning)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .create().show()
    }

    /**
     * Sends the forwarded file reference to every gathered session; without EXTRA_FILE nothing is
     * sent and the screen stays open.
     */
    private fun sendForwardedMessage() {
        val messageUrl = intent.getStringExtra(EXTRA_FILE)
        val localFilePath = intent.getStringExtra(EXTRA_LOCAL_FILE_PATH)
        val messageInfo = intent.getStringExtra(EXTRA_MESSAGE_INFO)
        val isVoice = intent.getBooleanExtra(EXTRA_IS_VOICE, false)

        if (messageUrl != null) {
            for (session in selectedSessions) {
                sendFileMessageAsync(
                    session.id,
                    session.sessionId,
                    session.lastMsgId,
                    messageUrl,
                    localFilePath,
                    messageInfo,
                    isVoice
                )
            }
            navigateToMain()
        }
    }

    /**
     * Cannot be cancelled, and OK finishes the activity, so every error ends the share.
     */
    private fun showErrorDialog(message: String) {
        AlertDialog.Builder(this, R.style.AlertDialog)
            .setTitle(R.string.error)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { _, _ -> finish() }
            .create().show()
    }

    /**
     * Routes the intent to the right send path for one session. Without a local session id, a
     * session is requested and nothing is sent yet. A forwarded file takes priority over the
     * action; SEND then chooses text, a valid vCard or a supported media type, and any other SEND
     * type sends nothing. An intent with neither action closes the screen.
     */
    private fun dispatchIntent(
        intent: Intent?,
        chatId: Long,
        localSessionId: String?,
        lastMsgId: String?,
        destination: String?
    ) {
        localSessionId ?: run {
            startSession(destination)
            return
        }

        if (intent != null && intent.hasExtra(EXTRA_FILE)) {
            val url = intent.getStringExtra(EXTRA_FILE)
            val localFilePath = intent.getStringExtra(EXTRA_LOCAL_FILE_PATH)
            val messageInfo = intent.getStringExtra(EXTRA_MESSAGE_INFO)
            val isVoice = intent.getBooleanExtra(EXTRA_IS_VOICE, false)
            if (url != null) {
                sendFileMessageAsync(
                    chatId,
                    localSessionId,
                    lastMsgId,
                    url,
                    localFilePath,
                    messageInfo,
                    isVoice
                )
            }
            return
        }

        if (intent != null && Intent.ACTION_SEND_MULTIPLE == intent.action) {
            sendMultipleFiles(chatId, localSessionId, lastMsgId)
        } else if (intent != null && Intent.ACTION_SEND == intent.action) {
            when {
                PLAIN_TEXT_TYPE == intent.type -> sendTextFromIntent(
                    intent,
                    chatId,
                    localSessionId,
                    lastMsgId
                )
                model.isVcardSizeValid -> sendContactsFromIntent(
                    intent,
                    chatId,
                    localSessionId,
                    lastMsgId
                )
                intent.type?.let { type ->
                    type.startsWith(PREFIX_IMAGE) ||
                            type.startsWith(PREFIX_VIDEO) ||
                            type.startsWith(PREFIX_AUDIO) ||
                            type.startsWith(PREFIX_APPLICATION) ||
                            type == VCARD_TYPE
                } == true -> sendSingleFile(chatId, localSessionId, lastMsgId)
            }
        } else {
            finish()
        }
    }

    private fun showToast(resId: Int) {
        Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show()
    }

    override fun onBackPressed() {
        // Stops a running copy before the activity goes away.
        model.stopCopying()
        super.onBackPressed()
    }

    /**
     * The view model and binding are set up first because every later step uses them; the login
     * check returns before any views are wired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProvider(this, ShareViewModel.Factory.newFactory(App.getInstance().profile))
            .get(ShareViewModel::class.java)
        binding = ActivityShareBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (App.getInstance().profile.isLoggedOut) {
            openLogin()
            Toast.makeText(baseContext, getString(R.string.to_use_share_function),
                Toast.LENGTH_LONG).show()
            return
        }
        intent ?: finish()
        setupRecyclerViews()
        setupClickListeners()
        observeViewModel()
        setupToolbar()

        // When chat is disabled for the profile, only the message is shown and no intent handling
        // happens.
        if (App.getInstance().profile.isDisableChat) {
            showDisabledMessage(getString(R.string.chat_is_disabled))
            return
        }

        // checkVcardIntent runs before the type checks because isVcardSizeValid decides whether
        // the share counts as text.
        model.checkVcardIntent(contentResolver, intent)

        val profileId = model.profileId.value
        var isFileEnabled = true
        var isTextEnabled = true

        // With no profile id, both message types stay allowed.
        profileId?.let {
            isFileEnabled = MessageType.FILE_MESSAGE.isInMask(it)
            isTextEnabled = MessageType.TEXT_MESSAGE.isInMask(it)
        }

        when {
            // Text and valid vCards need the text type; every other share needs the file type.
            PLAIN_TEXT_TYPE == intent.type || model.isVcardSizeValid -> {
                if (!isTextEnabled) {
                    showDisabledMessage(getString(R.string.text_message_disabled))
                    return
                }
            }
            !isFileEnabled -> {
                showDisabledMessage(getString(R.string.file_message_disabled))
                return
            }
        }

        // Forwarded messages skip URI handling and allow up to 10 targets.
        if (intent.hasExtra(EXTRA_FORWARDING)) {
            maxSessions = 10
        } else {
            handleIncomingIntent()
        }

        updateSubtitle()
    }

    /**
     * Receives session creation while registered between onResume and onPause, and loads the chat
     * on the disk executor. For a single target, or the session whose remote is in pendingRemote,
     * content is dispatched directly and the pending one also opens its chat. Any other new
     * session joins selectedSessions and the readiness check runs again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(sessionCreatedEvent: SessionCreatedEvent) {
        Logger.d(TAG, "Session has been created")
        App.getInstance().executors.diskIO().execute {
            val session: Chat = App.roomDb.chatDao
                .getChatBySession(sessionCreatedEvent.sessionId)
            if (sessionCount == 1 || (pendingRemote != null && session.remote == pendingRemote)) {
                dispatchIntent(intent, session.id, session.sessionId, session.lastMsgId, session.remote)

                if (session.remote == pendingRemote) {
                    pendingRemote = null
                    runOnUiThread {
                        Toast.makeText(baseContext, getString(R.string.sending),
                            Toast.LENGTH_SHORT).show()
                    }
                    openChat(session.id)
                }
            } else {
                selectedSessions.add(createSessionItem(session))
                scheduleSessionCheck()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Because of this, SessionCreatedEvents posted while the activity is paused are not
        // received.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the storage request code is handled; a grant reruns intent handling, and a denial
        // changes nothing.
        when (requestCode) {
            PERMISSION_REQUEST_EXTERNAL_STORAGE -> {
                if (grantResults.isNotEmpty()) {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        handleIncomingIntent()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Pairs with the unregister in onPause; EventBus rejects a second registration, hence the
        // check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Called from the strip of chosen sessions; removes that session from the selection.
     */
    override fun onSessionSelected(session: ChatWithRelations?) {
        if (session == null) return

        model.removeContact(session)
        updateSubtitle()
    }

    /**
     * Adding is refused once maxSessions are chosen, but removing always works: with 5 of 5
     * selected, an unselected session shows a toast while a selected one is removed.
     */
    override fun onSessionToggled(sr: ChatWithRelations) {
        val selectedSize = model.contacts.value?.size
        val containsContact = model.containsContact(sr)
        if (selectedSize != null && selectedSize >= maxSessions && !containsContact) {
            val message = getString(R.string.max_selected_sessions, maxSessions)
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        } else {
            if (containsContact) {
                model.removeContact(sr)
            } else {
                model.addContact(sr)
            }
            updateSubtitle()
        }
    }

    /**
     * The explanation dialog appears only when text was given and the system says a rationale is
     * due; otherwise the permission is requested directly.
     */
    fun requestPermissionWithRationale(
        permission: String, request: Int,
        rationale: String?
    ) {
        val shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
        val permissions = arrayOf(permission)
        if (rationale != null && shouldShow) {
            showPermissionRationale(rationale, permissions, request)
        } else {
            ActivityCompat.requestPermissions(this, permissions, request)
        }
    }


    /**
     * EXTRA_STREAM, EXTRA_TEXT and EXTRA_SHORTCUT_ID match the standard Android intent extra
     * names; the other extras are read only for forwarding and chat launch.
     */
    companion object {
        private const val TAG = "ShareActivity"
        private const val PLAIN_TEXT_TYPE = "text/plain"
        private const val VCARD_TYPE = "text/x-vcard"
        private const val PREFIX_IMAGE = "image/"
        private const val PREFIX_VIDEO = "video/"
        private const val PREFIX_AUDIO = "audio/"
        private const val PREFIX_APPLICATION = "application/"
        private const val KIND_IMAGE = "image"
        private const val KIND_VIDEO = "video"
        private const val KIND_AUDIO = "audio"
        private const val KIND_PDF = "pdf"
        private const val PERMISSION_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE
        /**
         * Request code matched in onRequestPermissionsResult.
         */
        private const val PERMISSION_REQUEST_EXTERNAL_STORAGE = 108
        /**
         * Cap enforced in getMultipleSharedUris; sendMultipleFiles uses a literal 5 of the same
         * value.
         */
        private const val MAX_FILES_COUNT = 5
        private const val MAX_VCARD_LENGTH = 10000
        private const val EXTRA_STREAM = "android.intent.extra.STREAM"
        private const val EXTRA_TEXT = "android.intent.extra.TEXT"
        private const val EXTRA_SHORTCUT_ID = "android.intent.extra.shortcut.ID"
        private const val EXTRA_FORWARDING = "EXTRA_FORWARDING"
        private const val EXTRA_FILE = "EXTRA_FILE"
        private const val EXTRA_LOCAL_FILE_PATH = "EXTRA_LOCAL_FILE_PATH"
        private const val EXTRA_MESSAGE_INFO = "EXTRA_MESSAGE_INFO"
        private const val EXTRA_IS_VOICE = "EXTRA_IS_VOICE"
        private const val EXTRA_CHAT_ID = "CHATID"
    }
}
