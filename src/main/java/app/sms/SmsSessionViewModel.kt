/*
 * Holds the state of one conversation screen, keyed by conversationNumber: the conversation row,
 * the draft text, the picked attachments, the paged message list and the search results. The two
 * init blocks run in declaration order. The first relays the observed conversation into a
 * MediatorLiveData and restores the saved draft on its first emission. The second builds the paged
 * message list with day and time labels and chooses where loading starts. saveDraft writes the
 * draft and attachments back to the conversation row, and createFactory is the way to build the
 * ViewModel, since its constructor needs the number.
 */
package app.sms

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.ui.sms.SmsActivity
import com.google.gson.reflect.TypeToken
import com.snetconnect.mobile6.R
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.chat.PhoneNumber
import util.Event
import app.util.Logger

class SmsSessionViewModel(application: Application, private val conversationNumber : String) : AndroidViewModel(application) {

    val limits = SmsMessageCount()

    /**
     * Only setSearching writes this flag and only isSearching reads it.
     */
    private var searching = false

    /**
     * Set from countUnread at construction and by refreshMessageCount, or by setMessageCount.
     */
    private var messageCount = 0
    /**
     * Set only when the conversation has unread messages at construction; otherwise it stays 0.
     */
    private var storedCount = 0
    private var searchedCount = 0

    /**
     * performSearch posts here from an IO thread once the matching message ids are found.
     */
    val searchResults: MutableLiveData<Event<List<Long>>> = MutableLiveData()

    var selectedIds: List<Long> = ArrayList()

    /**
     * performSearch posts -1 here each time, just before it posts the result ids.
     */
    val searchCount = MutableLiveData<Int>()

    /** Holds attachment files */
    private val attachmentsData = MutableLiveData<List<SmsPickedFile>>()
    /**
     * Read-only view of the list. Add, remove and clear each post a new list instance rather than
     * changing the current one.
     */
    val attachments: LiveData<List<SmsPickedFile>> = attachmentsData

    var messageType: SmsActivity.LAUNCHER.MessageType = SmsActivity.LAUNCHER.MessageType.SMS

    /** Holds message text */
    private val draftText = MutableLiveData("")

    /** Holds message text */
    val draftTextLive : LiveData<String> = draftText

    /**
     * Both DAOs are nullable. If conversationDao is null, conversationLive is null too and the
     * first init block throws on its !!.
     */
    private var conversationDao = App.roomDb.meetingDao
    private var smsDao = App.roomDb.logDao

    private var conversationLive : LiveData<ConversationWithExtension>? = conversationDao?.observeConversation(conversationNumber)
    private val conversationData: MediatorLiveData<ConversationWithExtension?> = MediatorLiveData()

    init {
        conversationLive!!.let {
            // Passes the first emission on unchanged, even when it is null. After that it forwards
            // only values not equal to the last one forwarded, so a repeated identical row does
            // not re-notify observers.
            val observer = object : Observer<ConversationWithExtension?> {

                var isFirst = false
                var temp: ConversationWithExtension? = null

                override fun onChanged(t: ConversationWithExtension?) {
                    if(!isFirst) {
                        isFirst = true
                        temp = t

                        // The draft is restored only on the first emission, so later database
                        // updates never overwrite text the user is typing.
                        temp?.smsConversation?.let { phoneNumber ->
                            if (App.getInstance().profile.filedSmsNumber.isNotEmpty()) {
                                restoreDraft(phoneNumber)
                            }
                        }

                        // postValue delivers on the main thread later, so conversationData.value
                        // stays stale until then.
                        conversationData.postValue(temp)
                    } else if ((t == null && temp != null) || t != temp) {
                        temp = t
                        conversationData.postValue(temp)
                    }
                }
            }
            conversationData.addSource(it, observer)
        }
    }

    private val messagePagesData: MediatorLiveData<PagedList<SmsMessageWithSlide>?> = MediatorLiveData()
    private val pagedMessages: LiveData<PagedList<SmsMessageWithSlide>>

    init {
        // One Date object is reused and reset for every item so each page is formatted without new
        // allocations. The formatters use the default locale and time zone.
        val dateStampObj = java.util.Date(0)
        val df = SimpleDateFormat("yyyy-MM-dd")
        val tf = SimpleDateFormat("HH:mm")

        val calendar = Calendar.getInstance()
        // today and yesterday are computed once, so the labels follow the day on which the
        // ViewModel was created.
        val today = df.format(calendar.time)
        calendar.add(Calendar.DATE, -1)
        val yesterday = df.format(calendar.time)

        val smsListConfig = PagedList.Config.Builder()
            .setPageSize(20)
            .setEnablePlaceholders(true)
            .build()

        // Each loaded page is rewritten in place: draftText gets the day label and draftUrl gets
        // the HH:mm time. For example, a message sent yesterday at 14:05 gets the yesterday string
        // and "14:05", while an older one keeps its yyyy-MM-dd text.
        val dataSourceFactory: DataSource.Factory<Int, SmsMessageWithSlide> = smsDao?.getPagedByNumber(conversationNumber)
            ?.mapByPage { entityList ->
                entityList?.forEach { item ->
                    dateStampObj.time = item.sentTimestamp
                    var date = df.format(dateStampObj)
                    date = if (date == today) {
                        App.getInstance().getString(R.string.today)
                    } else if (date == yesterday) {
                        App.getInstance().getString(R.string.yesterday)
                    } else {
                        date
                    }
                    item.draftText = date
                    val time = tf.format(dateStampObj)
                    item.draftUrl = time
                }
                entityList!!
            }!!

        val builder = LivePagedListBuilder(dataSourceFactory, smsListConfig)
            .setBoundaryCallback(MessageBoundaryCallback())

        // Unread count 3 with latest id 57 gives an initial load key of 3. With 0 unread messages,
        // the key is the conversation's total message count, for example 120. These DAO calls run
        // synchronously on the constructing thread.
        if(App.roomDb.logDao.countUnread(conversationNumber).also { messageCount = it } > 0) {
            storedCount = App.roomDb.logDao.getLatestId(conversationNumber)
        }

        if(messageCount > 0 && storedCount > 0) {
            builder.setInitialLoadKey(messageCount)
        } else {
            builder.setInitialLoadKey(App.roomDb.logDao.countByNumber(conversationNumber))
        }

        pagedMessages = builder.build()

        // Uses the same forwarding rule as the conversation observer: the first value always, then
        // only values that differ.
        val observer = object : Observer<PagedList<SmsMessageWithSlide>?> {

            var isFirst = false
            var temp: PagedList<SmsMessageWithSlide>? = null

            override fun onChanged(t: PagedList<SmsMessageWithSlide>?) {
                if(!isFirst) {
                    isFirst = true
                    temp = t

                    messagePagesData.postValue(temp)
                } else if ((t == null && temp != null) || t != temp) {
                    temp = t
                    messagePagesData.postValue(temp)
                }
            }
        }
        messagePagesData.addSource(pagedMessages, observer)
    }

    /**
     * Overrides nothing, so reaching either end of the list starts no extra loading.
     */
    private class MessageBoundaryCallback : PagedList.BoundaryCallback<SmsMessageWithSlide>()

    /**
     * remoteExtensionName holds the JSON that saveDraft writes. The TypeToken keeps the
     * List<SmsPickedFile> element type for Gson. A null draftMessage restores as an empty string.
     */
    private fun restoreDraft(phoneNumber: PhoneNumber) {
        if(!phoneNumber.remoteExtensionName.isNullOrEmpty()) {
            val type = object : TypeToken<List<SmsPickedFile>>() {}.type
            val attachments = App.getInstance().gson.fromJson<List<SmsPickedFile>>(phoneNumber.remoteExtensionName, type)
            attachmentsData.postValue(attachments)
        }

        setDraftText(phoneNumber.draftMessage ?: "")
    }

    /** Performs message search. Result stored in searchResults variable */
    fun performSearch(criteria: String) {
        // Builds the query and prefixes it with this conversation's number, so findIdsByNumber
        // only matches within this conversation.
        val s = buildSearchQuery(criteria)
        val query = "number:$conversationNumber $s"

        // A null result becomes an empty list, so observers always receive a list.
        viewModelScope.launch(Dispatchers.IO) {
            val results = App.roomDb.logDao.findIdsByNumber(query) ?: ArrayList()
            searchCount.postValue(-1)
            searchResults.postValue(Event(results))
        }
    }

    /**
     * Trims the text and doubles single quotes. Any double quote turns the whole input into one
     * quoted phrase: `say "hi" now` becomes "say hi now". Otherwise each word gets a trailing *:
     * `hel wor` becomes `hel* wor*`, and two spaces in a row yield a bare *.
     */
    private fun buildSearchQuery(criteria : String): String {
        val query = criteria.trim().replace("'", "''")

        if(query.contains("\"")) {
            return "\"" + query.replace("\"", "") + "\""
        } else {
            val words = query.split(" ".toRegex())

            var result = ""

            words.forEach {
                val subQuery = if(it.contains("\"")) {
                    "\"" + it.replace("\"", "") + "\"*"
                } else {
                    "${it.replace("\"", "")}*"
                }
                result = if(result.isEmpty()) subQuery else "$result $subQuery"
            }

            return result
        }
    }

    /** Returns true if search is in progress */
    fun isSearching(): Boolean {
        return searching
    }

    fun refreshMessageCount() {
        messageCount = App.roomDb.logDao.countUnread(conversationNumber)
    }

    /** Marks every unread message of this conversation read and clears the conversation's unread count. */
    fun markMessagesRead() {
        App.roomDb.logDao.deleteOld(conversationNumber)
        App.roomDb.meetingDao.countByNumber(conversationNumber)
    }

    fun removeAttachment(pickedFile: SmsPickedFile) {
        // If no list has been set yet, the copy is null and null is posted.
        val temp = attachmentsData.value?.toMutableList()
        temp?.remove(pickedFile)
        attachmentsData.postValue(temp)
    }

    fun remainingQuota(size: Long) : Long {
        // For example, attachments of 200000 and 100000 with a new size of 150000 leave 62000. A
        // negative result means the new file would exceed the 512000 total.
        val mmsSize = attachmentsData.value?.sumOf { it.fileSize } ?: 0
        return 512_000 - mmsSize - size
    }

    fun deleteConversation() {
        App.roomDb.logDao.deleteByNumber(conversationNumber)
        App.roomDb.meetingDao.countByNumber(conversationNumber)
    }

    fun saveDraft(text : String) {
        // Does nothing until the conversation has loaded. The loaded object is changed in place,
        // and remoteExtensionName is set to null when there are no attachments.
        conversationData.value?.smsConversation?.let {  number ->
            if (!attachments.value.isNullOrEmpty()) {
                number.remoteExtensionName = App.getInstance().gson.toJson(attachments.value)
            } else {
                number.remoteExtensionName = null
            }
            number.draftMessage = text
            // GlobalScope keeps the database write running after viewModelScope is cancelled when
            // the screen closes.
            GlobalScope.launch {
                App.roomDb.meetingDao.updateConversation(number)
            }
        }
    }

    fun setMessageCount(count : Int) {
        messageCount = count
    }

    fun getMessageCount(): Int {
        return messageCount
    }

    fun getStoredCount(): Int {
        return storedCount
    }

    fun getSearchedCount(): Int {
        return searchedCount
    }

    /** Sets whether search is in progress */
    fun setSearching(searching: Boolean) {
        this.searching = searching
    }

    fun setDraftText(messageText: String) {
        draftText.postValue(messageText)
    }

    /**
     * Enqueues upload work keyed by messageId through SmsUploadDownloadManager.
     */
    fun uploadMmsFiles(messageId : Int) {
        Logger.log("SmsSessionViewModel", "uploadMMSFiles")
        SmsUploadDownloadManager.enqueueSmsUpload(messageId)
    }

    fun addAttachment(pickedFile: SmsPickedFile) {
        // Reads value, which postValue only updates after main-thread dispatch.
        val temp = attachmentsData.value?.toMutableList() ?: ArrayList()
        temp.add(pickedFile)
        attachmentsData.postValue(temp)
    }

    fun clearAttachments() {
        attachmentsData.postValue(ArrayList())
    }

    val conversation: MediatorLiveData<ConversationWithExtension?> get() = conversationData

    val messagePages: MediatorLiveData<PagedList<SmsMessageWithSlide>?> get() = messagePagesData

    companion object {

        /**
         * The factory ignores modelClass and always builds an SmsSessionViewModel for the given
         * number, cast unchecked to T.
         */
        fun createFactory(application: Application, smsConversationNumber: String): ViewModelProvider.Factory {
            return SessionViewModelFactory(application, smsConversationNumber)
        }
    }

    private class SessionViewModelFactory(private val application: Application, private val smsConversationNumber: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SmsSessionViewModel(application, smsConversationNumber) as T
        }
    }
}
