/*
 * Holds the state of one media preview and passes user actions to an ActionHandler. Most settings
 * are plain fields meant to be set before the fragment reads them. Because they are not
 * observable, later changes are not pushed to the UI. Contact, controls-hidden, chat and message
 * values are LiveData that the UI can observe. deleteMessage loads the message off the main
 * thread, then opens the delete dialog on the main thread.
 */
package app.action

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chat.Extension
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.ui.chat.media_preview.MediaPreviewActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaPreviewViewModel(private val repository: ActionHandler) :
    ViewModel() {

    private var mediaUri: Uri? = null
    /**
     * Set from outside and read by the fragment to gate the bottom bar and sender name. This is
     * separate from canDeleteMessages, which asks the repository about the permission mask.
     */
    private var deleteAllowed: Boolean = false
    private var position: Int = 0
    private var shareEnabled = true
    private var forwardTitle: String? = null
    private var forwardSubtitle: String? = null
    private var forwardText: String? = null
    private var forwardUrl: String? = null

    /**
     * Starts as false and is only changed by toggleControls, which keeps its non-null assertion
     * from failing.
     */
    private val controlsHidden = MutableLiveData<Boolean>(false)

    private val contact = MutableLiveData<Extension>()
    private val chatName = MutableLiveData<String>("")
    private val chatId = MutableLiveData(-1L)
    /**
     * Defaults to -1 until setMessageId is called; deleteMessage looks up whatever value is held
     * here.
     */
    private val messageId = MutableLiveData(-1L)
    private val mediaType = MutableLiveData<MediaPreviewActivity.MediaType>()
    private val showSave = MutableLiveData(true)

    private val controlsHiddenData: LiveData<Boolean>
        get() = controlsHidden

    fun getMediaUri() = mediaUri

    fun isShareEnabled(): Boolean {
        return shareEnabled
    }

    fun isDeleteAllowed(): Boolean {
        return deleteAllowed
    }

    fun getPosition(): Int {
        return position
    }

    fun getContact(): LiveData<Extension> {
        return contact
    }

    /**
     * Returns the permission-mask result from the repository, not the deleteAllowed flag.
     */
    fun canDeleteMessages(): Boolean {
        return repository.isSupported()
    }

    fun getControlsHidden(): LiveData<Boolean> {
        return controlsHiddenData
    }

    fun getShowSaveButton(): LiveData<Boolean> {
        return showSave
    }

    fun getChatName(): LiveData<String> {
        return chatName
    }

    fun getMediaType(): LiveData<MediaPreviewActivity.MediaType> {
        return mediaType
    }

    fun setMediaUri(mediaUri: Uri?) {
        this.mediaUri = mediaUri
    }

    fun setForwardTitle(forwardTitle: String?) {
        this.forwardTitle = forwardTitle
    }

    fun setForwardText(forwardText: String?) {
        this.forwardText = forwardText
    }

    fun setForwardUrl(forwardUrl: String?) {
        this.forwardUrl = forwardUrl
    }

    fun setContact(contact: Extension?) {
        this.contact.value = contact
    }

    fun setShareEnabled(shareEnabled: Boolean) {
        this.shareEnabled = shareEnabled
    }

    fun setPosition(position: Int) {
        this.position = position
    }

    fun shareMedia(context: Context) {
        // Does nothing while no URI has been set.
        mediaUri?.let {
            repository.openUri(context, it)
        }
    }

    fun toggleControls() {
        // Uses setValue, so it must be called on the main thread, as the fragment's click listener
        // does.
        controlsHidden.value = !controlsHidden.value!!
    }

    fun setShowControls(showControls: Boolean) {
        // Drives the save-button LiveData, not controlsHidden.
        showSave.value = showControls
    }

    fun setChatId(chatId: Long) {
        this.chatId.value = chatId
    }

    fun setMessageId(messageId: Long) {
        this.messageId.value = messageId
    }

    fun setChatName(chatName: String) {
        this.chatName.value = chatName
    }

    fun setDeleteAllowed(deleteAllowed: Boolean) {
        this.deleteAllowed = deleteAllowed
    }

    fun setForwardSubtitle(forwardSubtitle: String?) {
        this.forwardSubtitle = forwardSubtitle
    }

    fun setMediaType(mediaType: MediaPreviewActivity.MediaType) {
        this.mediaType.value = mediaType
    }

    fun forwardMessage(context: Context) {
        repository.showMessage(
            context,
            forwardTitle,
            forwardSubtitle,
            forwardText,
            forwardUrl
        )
    }

    fun deleteMessage(context: Context, onDeleteClick: () -> Unit) {
        // Runs in viewModelScope, so the lookup is cancelled if the view model is cleared. The
        // database read happens on IO, and the dialog is shown after switching to Main.
        viewModelScope.launch(Dispatchers.IO) {
            val chatMessage =
                App.roomDb.pwEventDao.getById(messageId.value!!)

            withContext(Dispatchers.Main) {
                // If no row matches the id, for example the default -1, no dialog appears and
                // onDeleteClick is never called.
                chatMessage?.let {
                    // The same callback is passed for both delete choices, so either choice
                    // triggers onDeleteClick.
                    repository.requestPermission(
                        context,
                        it,
                        onDeleteClick,
                        onDeleteClick,
                    )
                }
            }
        }
    }


}
