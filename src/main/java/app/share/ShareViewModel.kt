/*
 * Backs a share screen that copies shared content URIs into the app's internal_media directory and
 * re-exposes the copies as FileProvider URIs in selectedUris. It also turns a vCard file into a
 * text summary and checks its size. It keeps a user-picked list of chats next to a paged chat list
 * from the Room DAO, driven by searchCriteria. Copying runs on the background executor. Results
 * come back through the main-thread executor: 3 is set for a file that fails, and 2 is set once
 * the loop ends. stopCopying sets a flag that the copy loop reads.
 */
package app.share

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import app.chat.ChatWithRelations
import app.util.FileInfoResolver
import app.util.Logger
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.Profile
import kotlinx.coroutines.launch
import java.io.File
import ezvcard.io.text.VCardReader
import kotlinx.coroutines.Dispatchers

class ShareViewModel(private val profile: Profile) : ViewModel() {

    companion object Factory {
        fun newFactory(profile: Profile): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return ShareViewModel(profile) as T
                }

            }
        }
    }

    /**
     * Filled on the background executor by copyMediaToInternal, one entry per file copied
     * successfully.
     */
    val selectedUris = mutableListOf<Uri>()
    val searchCriteria = MutableLiveData<String>()
    val contacts = MutableLiveData<ArrayList<ChatWithRelations>>(ArrayList())
    val progressState = MutableLiveData<Int>(0) //0 copying, 2 done, 3 failed
    val loading = MutableLiveData<Boolean>(false)
    /**
     * Written only by checkVcardIntent and read through isVcardSizeValid.
     */
    private var vcardSizeValid = false
    val isVcardSizeValid: Boolean
        get() = vcardSizeValid

    /**
     * Read in copyStream's loop; nothing shown sets it back to false, so it stays set for the rest
     * of this ViewModel's life.
     */
    private var cancelled = false

    fun onSearchText(text: String?) {
    }

    val pagedList: LiveData<PagedList<ChatWithRelations>>
    val profileId: LiveData<Long>
    private val contactRepository = App.roomDb.chatDao
    /**
     * Loads pages of 20 rows with no placeholder entries for rows not yet loaded.
     */
    private val pagedListConfig = PagedList.Config.Builder()
        .setPageSize(20)
        .setEnablePlaceholders(false)
        .build()

    private fun queryContacts(text: String): LiveData<PagedList<ChatWithRelations>> {
        // Empty text or the bare "%%" pattern falls back to the unread list; any other text goes
        // to getPagedByType.
        return if (text != "" && text != "%%") {
            LivePagedListBuilder(contactRepository!!.getPagedByType(text), pagedListConfig).build()
        } else {
            LivePagedListBuilder(contactRepository!!.getUnreadPaged(), pagedListConfig).build()
        }
    }

    init {
        // switchMap swaps in a new paged source for each search value, and pagedList emits nothing
        // until searchCriteria has been set once.
        pagedList = Transformations.switchMap(searchCriteria) {
            queryContacts(it)
        }

        profileId = profile.callSettings.callDurationLive
    }

    private fun copyMediaToInternal(context: Context, sourceUri: Uri) {
        val fileInfo = FileInfoResolver.resolveFileInfo(context, sourceUri)
        val fileName = fileInfo.fileName
        val provider =
            context.filesDir.path + "/internal_media/" + fileName
        val mediaDir = File(context.filesDir, "internal_media")
        // The path check stops file names from leaving the directory, so a name of "../x" resolves
        // to filesDir/x, fails the check, and sets progress to 3.
        if (isInsideDir(mediaDir, File(provider)) && tryCopyStream(sourceUri, provider)) {
            val exported = File(provider)
            val exportedUri: Uri =
                FileProvider.getUriForFile(context, context.packageName + ".provider", exported)
            selectedUris?.add(exportedUri)
        } else {
            // The failure is moved to the main thread because setProgressFailed uses setValue,
            // which only the main thread may call.
            App.getInstance().executors.mainThread().execute {
                setProgressFailed()
            }
        }
    }

    private fun setProgressFailed() {
        progressState.value = 3
    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        return try {
            // The trailing separator rejects a sibling such as internal_media2 and also the
            // directory itself.
            file.canonicalPath.startsWith(dir.canonicalPath + File.separator)
        } catch (ex: Exception) {
            false
        }
    }

    private fun copyAllUris(uriList: List<Uri>, baseContext: Context) {
        for (uri in uriList) {
            copyMediaToInternal(baseContext, uri)

        }
        // The done state is posted after every URI has been tried, whether or not any of them
        // failed.
        App.getInstance().executors.mainThread().execute {
            setProgressDone()
        }
    }

    private fun setProgressDone() {
        progressState.value = 2
    }

    private fun copyStream(uri: Uri, exportedFile: File): Boolean {
        // When the resolver gives back no stream, the method returns false and the caller takes
        // the failure path.
        val inputStream =
            App.getInstance().contentResolver.openInputStream(uri) ?: return false
        val fileOutputStream = exportedFile.outputStream()
        val allBytes = ByteArray(1024 * 8)
        var read: Int
        // The loop ends at end of stream, where read returns -1, or once cancelled is set. The
        // chunk read just before the cancel check is not written, and the method still returns
        // true.
        while (inputStream.read(allBytes).also { read = it } > 0 && !cancelled) {
            fileOutputStream.write(allBytes, 0, read)
        }
        inputStream.close()
        fileOutputStream.close()
        return true
    }

    /**
     * Any exception thrown while opening, reading or writing becomes false, which the caller
     * treats as a failed copy.
     */
    private fun tryCopyStream(uri: Uri, exportedPath: String): Boolean {
        return try {
            copyStream(uri, File(exportedPath))
        } catch (ex: Exception) {
            false
        }
    }

    /**
     * Returns -1 when the uri is null or no descriptor opens.
     */
    private fun getFileSize(contentResolver: ContentResolver, uri: Uri?): Long {
        return uri?.let {
            val fdm = contentResolver.openAssetFileDescriptor(uri, "r")

            fdm?.length
        } ?: -1
    }

    /**
     * Gives one block per card that has a non-empty formatted name: the name line, then one "types
     * text" line for each number that has types and text. For example, a card named A with one
     * typed number gives "A" followed by that number's line. Cards without a name still add a
     * blank separator, and any exception gives an empty string.
     */
    fun readVcardContacts(contentResolver: ContentResolver, uri: Uri?): String {
        Logger.info("ShareViewModel", "Reading contacts from vcf uri $uri")
        return try {
            if (uri != null) {
                val vcfContent = contentResolver.openInputStream(uri)
                    ?.use { inputStream ->
                        inputStream.reader().readText()
                    }
                val builder = StringBuilder()
                VCardReader(vcfContent).readAll().map { vcard ->
                    if (vcard.formattedName != null && !vcard.formattedName.value.isNullOrEmpty()) {
                        val numbers = StringBuilder()
                        vcard.telephoneNumbers.map { telephone ->
                            if (telephone.types != null && !telephone.text.isNullOrEmpty()) {
                                "${telephone.types} ${telephone.text}"
                            } else ""
                        }.forEach {
                            numbers.append("$it \n")
                        }
                        "${vcard.formattedName.value}\n                         |$numbers\n                        ".trimMargin()
                    } else ""
                }.forEach {
                    builder.append("$it \n")
                }
                builder.toString()
            } else ""
        } catch (ex: Exception) {
            ex.printStackTrace()
            Logger.error("ShareViewModel", "Failed to read contacts $Unit")
            ""
        }.let {
            // Trims the trailing spaces and newlines that the per-card and per-number separators
            // leave behind.
            it.trim()
        }
    }

    fun copyUris(baseContext: Context, uriList: List<Uri>) {
        // progressState is not reset to 0 here, so it keeps whatever value the previous copy left
        // until new results are posted.
        App.getInstance().executors.background().execute {
            copyAllUris(uriList, baseContext)
        }
    }

    /**
     * The LiveData's own ArrayList is changed in place and then re-posted, and containsContact
     * keeps duplicates out.
     */
    fun addContact(cr: ChatWithRelations) {
        val list = contacts.value
        if (!containsContact(cr)) {
            list?.add(cr)
            contacts.postValue(list)
        }
    }

    fun stopCopying() {
        Logger.info(ShareViewModel::class.java.simpleName, "stopCopying: ")
        cancelled = true
    }

    fun checkVcardIntent(contentResolver: ContentResolver, intent: Intent) {
        vcardSizeValid =
            if (intent.type != "text/x-vcard") {
                false
            } else {
                val size =
                    getFileSize(contentResolver, intent.getParcelableExtra(Intent.EXTRA_STREAM))
                //20Kb
                size != -1L && size <= 20 * 1000
            }
    }

    fun clearContacts() {
        val list = contacts.value
        list?.clear()
        contacts.postValue(list)
    }

    fun removeContact(cr: ChatWithRelations) {
        val list = contacts.value
        if (containsContact(cr)) {
            list?.remove(cr)
            contacts.postValue(list)
        }
    }

    private val chatLiveData = MutableLiveData<ChatWithRelations>()

    /**
     * Every call returns the same chatLiveData, so when lookups overlap, observers end up with
     * whichever result was posted last.
     */
    fun findChatWithRelation(id: Long): LiveData<ChatWithRelations> {
        viewModelScope.launch(Dispatchers.IO) {
            val chat =
                App.getInstance().roomDb.chatDao.getMessage(
                    id
                )

            chatLiveData.postValue(chat)
        }

        return chatLiveData
    }

    fun containsContact(cr: ChatWithRelations): Boolean {
        contacts.value.let {
            if (it != null) {
                for (chat in it) {
                    // Chats are matched by sessionId when cr has one, and by remote when cr's
                    // sessionId is null.
                    if (cr.sessionId?.let {
                            it == chat.sessionId
                        } ?: (cr.remote == chat.remote)) {
                        return true
                    }
                }
            }
        }
        return false
    }
}
