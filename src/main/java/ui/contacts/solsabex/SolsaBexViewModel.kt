/*
 * Holds the state of the contact list screen. Search text passes through a 500 ms debounce into
 * searchQuery, and each change there makes switchMap ask the repository for a new paged list in
 * contacts. refreshContacts runs the repository sync in viewModelScope and publishes its status.
 * The other methods pass actions on to ContactCallHandler.
 */
package ui.contacts.solsabex

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.contacts2.ContactCallHandler
import androidx.paging.PagedList
import solsabex.SolsaBexContactWithNumber
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import ui.contacts.solsabex.SolsaBexRepositoryContract.RefreshStatus

class SolsaBexViewModel(
    private val repository: SolsaBexRepositoryContract,
    private val utils: ContactCallHandler
) : ViewModel() {

    private val searchQuery = MutableLiveData("")

    private val mutableRefreshStatus = MutableLiveData<RefreshStatus>()
    val refreshStatus: LiveData<RefreshStatus> get() = mutableRefreshStatus

    val contacts: LiveData<PagedList<SolsaBexContactWithNumber>> =
        Transformations.switchMap(searchQuery) { query -> repository.searchContacts(query) }

    var firstLoad = true

    private val searchQueryFlow = MutableStateFlow("")

    init {
        viewModelScope.launch {
            // Skips a reload when the debounced text equals the query already applied, such as the
            // initial empty string.
            searchQueryFlow
                .debounce(500L)
                .collect { newQuery ->
                    if (newQuery != searchQuery.value) {
                        searchQuery.value = newQuery
                    }
                }
        }
    }

    fun addToContacts(context: Context, number: String, name: String) = utils.callDirectly(context, number, name)

    fun updateContact(context: Context, number: String, name: String) = utils.callWithCallback(context, number, name)

    fun openContact(context: Context, contactId: Long) {
        // A null result from the repository means nothing is shown.
        repository.getContactById(contactId)?.let {
            utils.showContactInfo(context, it)
        }
    }

    fun refreshContacts() = viewModelScope.launch {
        // Assigning value directly works because viewModelScope runs on the main thread.
        mutableRefreshStatus.value = repository.refreshSolsaBexContacts()
    }

    fun setSearchQuery(query: String) {
        // Only feeds the debounced flow, so contacts changes once the text has stayed the same for
        // 500 ms.
        searchQueryFlow.value = query
    }
}
