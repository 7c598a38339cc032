/*
 * Gives the UI a paged list of SMS conversations that a search string can filter. Callers post the
 * search text into the MutableLiveData from getSearchCriteria. switchMap turns each posted value
 * into a new paged list built by refreshList, and getResults exposes that list.
 */
package app.sms

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.zenvavan.glocomgo.App
import app.chat.SmsConversationWithLastMessage
import numberentry.SmsNumberEntry

class SmsSearchViewModel : ViewModel() {

    private val searchCriteria = MutableLiveData<String>()

    private val repository: SmsNumberEntry = App.getInstance().pjsipManager.securityProvider
    private var conversationDao = App.roomDb.meetingDao
    private val pagingConfig = PagedList.Config.Builder()
        .setPageSize(20)
        .setEnablePlaceholders(false)
        .build()

    /**
     * switchMap drops the previous paged list each time the criteria change, so observers only see
     * pages for the latest search. Nothing is emitted until a first value is posted.
     */
    private val searchResults = Transformations.switchMap(searchCriteria) { criteria ->
        refreshList(criteria)
    }

    private fun refreshList(search: String): LiveData<PagedList<SmsConversationWithLastMessage>> {

        val dataSourceFactory: DataSource.Factory<Int, SmsConversationWithLastMessage> =
            if (search == "" || search == "%%")
                conversationDao!!.getAllPaged()
            else
                conversationDao!!.getPagedMessages(search)

        return LivePagedListBuilder(dataSourceFactory, pagingConfig).build()
    }

    fun getSearchCriteria() : MutableLiveData<String> {
        return searchCriteria
    }

    fun getRepository() : SmsNumberEntry {
        return repository
    }

    fun getResults() : LiveData<PagedList<SmsConversationWithLastMessage>> {
        return searchResults
    }

    companion object
}
