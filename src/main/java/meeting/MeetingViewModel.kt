/*
 * Backs the meeting screens: it pages upcoming and past meeting lists, watches one meeting with
 * its participants, forwards five repository flows into LiveData, and schedules, starts and joins
 * meetings. A search builds a fresh SupervisorJob and an IO scope, fetches the first page, and
 * wraps it in a PagedList whose MeetingListDataSource loads further pages through that same scope.
 * Invalidating that source cancels the job. Both lists post to one listState, so it shows
 * whichever list loaded most recently. createMeeting chains schedule, start and join, stopping at
 * the first missing field and turning the error into a MeetingLaunch.Result.
 */
package meeting

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.DataSource
import androidx.paging.PageKeyedDataSource
import androidx.paging.PagedList
import api.MeetingLaunch
import app.meeting.model.MeetingList
import api.toMeetingItem
import api.toParticipant
import app.util.Logger
import app.util.Outcome
import app.model.MediaEntity as MeetingCreatedEvent
import app.model.MeetingDeletedEvent
import app.model.ChatEntity as MeetingEndedEvent
import app.model.MessageEntity as MeetingStartedEvent
import app.model.ReceiptEntity as MeetingUpdatedEvent
import com.zenvavan.glocomgo.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.meeting.recurrence.MeetingItem
import app.meeting.recurrence.ScheduleMeetingViewModel as MeetingListFilter
import app.meeting.recurrence.MeetingWithParticipantsState
import app.meeting.RequestParticipant
import app.meeting.list.ListType as MeetingListType
import com.google.gson.JsonObject
import java.util.Calendar
import java.util.concurrent.Executors

/**
 * The repository is kept as a field and also handed to each data source. Both filter objects are
 * built from its preferencesStore when the view model is created.
 */
class MeetingViewModel(meetingRepository: MeetingRepository2) : ViewModel() {

    // meetings list
    private var upcomingJob: Job? = null
    /**
     * Each list has its own job, so a new search cancels loads for its own list only and leaves
     * the other list loading.
     */
    private var pastJob: Job? = null

    private val repository = meetingRepository

    /**
     * A page size of 30 matches the "30" requested for the first page in loadMeeting. With
     * placeholders off, the list holds only items that have actually loaded.
     */
    private val pagedListConfig = PagedList.Config.Builder()
        .setPageSize(30)
        .setEnablePlaceholders(false)
        .build()

    /**
     * loadBefore and loadAfter are called on this thread, but they only launch coroutines in the
     * IO loading scope, so the network work runs there.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Posted from the IO scope in loadMeeting, hence postValue. Each search replaces the whole
     * PagedList rather than changing the old one.
     */
    private val upcomingListMutable = MutableLiveData<PagedList<MeetingItem>>()
    val upcomingList: LiveData<PagedList<MeetingItem>> get() = upcomingListMutable

    private val pastListMutable = MutableLiveData<PagedList<MeetingItem>>()
    val pastList: LiveData<PagedList<MeetingItem>> get() = pastListMutable

    private var meetingWithParticipantsJob: Job? = null
    /**
     * After clearMeetingWithParticipants this holds null, so observers must handle a null state.
     */
    private var meetingWithParticipantsMutable = MutableLiveData<MeetingWithParticipantsState>()
    val meetingWithParticipants: LiveData<MeetingWithParticipantsState> get() = meetingWithParticipantsMutable

    private var meetingUpdatedMutable = MutableLiveData<MeetingUpdatedEvent>()
    val meetingUpdated: LiveData<MeetingUpdatedEvent> get() = meetingUpdatedMutable

    private var meetingEndedMutable = MutableLiveData<MeetingEndedEvent>()
    val meetingEnded: LiveData<MeetingEndedEvent> get() = meetingEndedMutable

    private var meetingDeletedMutable = MutableLiveData<MeetingDeletedEvent>()
    val meetingDeleted: LiveData<MeetingDeletedEvent> get() = meetingDeletedMutable

    private var meetingCreatedMutable = MutableLiveData<MeetingCreatedEvent>()
    val meetingCreated: LiveData<MeetingCreatedEvent> get() = meetingCreatedMutable

    private var meetingStartedMutable = MutableLiveData<MeetingStartedEvent>()
    val meetingStarted: LiveData<MeetingStartedEvent> get() = meetingStartedMutable

    /**
     * Holds the last search text for each list. Each data source filters with its own copy taken
     * at creation.
     */
    var upcomingQuery: String = ""
    var pastQuery: String = ""

    /**
     * One filter object per list, so selections on the past and upcoming tabs stay independent.
     */
    var pastSelectedParticipants = MeetingListFilter(meetingRepository.preferencesStore)
    var upcomingSelectedParticipants = MeetingListFilter(meetingRepository.preferencesStore)

    /**
     * Starts at LOADING. loadMeeting moves it to EMPTY when no first page arrives, and loadInitial
     * moves it to EMPTY or NOT_EMPTY once the first page has been filtered.
     */
    private val listStateMutable = MutableLiveData(LoadingState.LOADING)
    val listState: LiveData<LoadingState> get() = listStateMutable

    enum class LoadingState {
        LOADING,
        EMPTY,
        NOT_EMPTY
    }

    /**
     * Each collector runs for the life of viewModelScope and posts every value into its LiveData.
     * postValue only delivers the latest value pending when the main thread runs, so quick bursts
     * can skip intermediate values.
     */
    init {
        viewModelScope.launch {
            repository.callHistory.collectLatest {
                meetingUpdatedMutable.postValue(it)
            }
        }

        viewModelScope.launch {
            repository.eventStream.collectLatest {
                meetingEndedMutable.postValue(it)
            }
        }

        viewModelScope.launch {
            repository.favorites.collectLatest {
                meetingDeletedMutable.postValue(it)
            }
        }

        viewModelScope.launch {
            repository.presenceUpdates.collectLatest {
                meetingCreatedMutable.postValue(it)
            }
        }

        viewModelScope.launch {
            repository.recentItems.collectLatest {
                meetingStartedMutable.postValue(it)
            }
        }
    }

    companion object {
        private const val TAG = "MeetingViewModel"
    }

    /**
     * Invalidating each current data source also cancels its loading job through the invalidate
     * override, so in-flight page loads stop before the jobs are cancelled directly.
     */
    override fun onCleared() {
        super.onCleared()
        upcomingListMutable.value?.dataSource?.invalidate()
        pastListMutable.value?.dataSource?.invalidate()
        upcomingJob?.cancel()
        pastJob?.cancel()
    }

    /**
     * The order matters: invalidating the old list first cancels that list's job and pending
     * loads, so no late page can reach the old list after the query changes.
     */
    fun searchUpcomingMeetings(query: String) {
        upcomingListMutable.value?.dataSource?.invalidate()
        upcomingQuery = query
        upcomingJob?.cancel()
        upcomingJob = SupervisorJob()
        // upcomingJob was just assigned, so the non-null assertion holds. The SupervisorJob keeps
        // one failed child from cancelling its siblings.
        val scope = CoroutineScope(Dispatchers.IO + upcomingJob!!)
        loadMeeting(query, MeetingListType.UPCOMING, upcomingJob!!, scope)
    }

    fun searchPastMeetings(query: String) {
        pastListMutable.value?.dataSource?.invalidate()
        pastQuery = query
        pastJob?.cancel()
        pastJob = SupervisorJob()
        val scope = CoroutineScope(Dispatchers.IO + pastJob!!)
        loadMeeting(query, MeetingListType.PAST, pastJob!!, scope)
    }

    /**
     * Runs entirely in loadingScope: it posts LOADING, fetches the first page, then builds a
     * PagedList whose data source reuses that page, so loadInitial makes no network call.
     */
    private fun loadMeeting(query: String, type: MeetingListType, loadMeetingsJob: Job, loadingScope: CoroutineScope) {
        loadingScope.launch {
            listStateMutable.postValue(LoadingState.LOADING)
            // Only the list type and the page size "30" are given; the other four arguments are
            // null.
            val initialData = repository.getListOfMeetings(type, null, null, null, null, "30")
            if (initialData != null) {
                val dataSourceFactory = object : DataSource.Factory<String, MeetingItem>() {
                    override fun create(): DataSource<String, MeetingItem> =
                        MeetingListDataSource(repository, initialData, loadingScope, loadMeetingsJob, query)
                }
                // The factory is used once here, directly; nothing calls create again to rebuild
                // the list after invalidation, so a refresh must come from another search call.
                val pagedList = PagedList.Builder(dataSourceFactory.create(), pagedListConfig)
                    .setFetchExecutor(executor)
                    .setNotifyExecutor(App.getInstance().getExecutors().mainThread())
                    .build()
                // For any type other than UPCOMING or PAST, the list is built but never posted.
                if (type == MeetingListType.UPCOMING) {
                    upcomingListMutable.postValue(pagedList)
                } else if (type == MeetingListType.PAST) {
                    pastListMutable.postValue(pagedList)
                }
            } else {
                // When there is no first page, no PagedList is posted and the previous list for
                // that tab stays in its LiveData.
                listStateMutable.postValue(LoadingState.EMPTY)
            }
        }
    }

    /**
     * Cancelling the earlier job first means only one meeting is observed at a time. Switching
     * meetings stops updates for the old one.
     */
    fun retrieveMeetingWithParticipants(meetingId: String) {
        meetingWithParticipantsJob?.cancel()
        meetingWithParticipantsJob = viewModelScope.launch(Dispatchers.IO) {
            repository.observeMeeting(meetingId).collect { outcome ->
                when (outcome) {
                    is Outcome.Idle -> meetingWithParticipantsMutable.postValue(
                        MeetingWithParticipantsState(isLoading = true)
                    )
                    is Outcome.Failure -> meetingWithParticipantsMutable.postValue(
                        MeetingWithParticipantsState(errorMessage = outcome.message)
                    )
                    is Outcome.Success -> {
                        val data = outcome.value
                        // A success with no data posts a state with null meeting, null
                        // participants, no loading and no error, which differs from both the Idle
                        // and Failure states.
                        if (data == null) {
                            meetingWithParticipantsMutable.postValue(MeetingWithParticipantsState(null, null, false, null))
                        } else {
                            // Both the meeting and every participant are converted before one
                            // combined state is posted, so observers never see a meeting without
                            // its participants.
                            val meeting = data.meeting.toMeetingItem()
                            val participants = data.participants.map { it.toParticipant() }
                            meetingWithParticipantsMutable.postValue(MeetingWithParticipantsState(meeting, participants))
                        }
                    }
                }
            }
        }
    }

    /**
     * Leaves retrieveMeetingWithParticipants' job running, so the next value from that flow
     * replaces this null.
     */
    fun clearMeetingWithParticipants() {
        meetingWithParticipantsMutable.postValue(null)
    }

    /**
     * Default arguments are evaluated on each call, so startTime is the current moment, formatted
     * by formatCalendarUtc, and the title comes from getDefaultTitle at that time.
     */
    suspend fun createMeeting(
        type: Int,
        autoRecord: Boolean,
        participants: List<RequestParticipant>,
        title: String = getDefaultTitle(),
        description: String = "",
        recurrence: Int = 0,
        startTime: String = getTimeUtils().formatCalendarUtc(Calendar.getInstance()),
        recurrenceEnd: String = "",
        password: String = ""
    ): MeetingLaunch.Result {
        val response = repository.scheduleMeeting(
            title,
            getMeetingDuration(),
            "",
            startTime,
            getTimeZone(),
            "",
            type,
            if (autoRecord) 1 else 0,
            participants,
            description,
            recurrence,
            recurrenceEnd,
            password
        )
        // Both meetingId and roomId are needed later to start and join. If either is missing, the
        // error from the response, which may be null, decides the status.
        if (response?.meetingId == null || response.roomId == null) {
            val status = MeetingLaunch.Status.fromError(response?.error)
            return MeetingLaunch.Result(status, response?.error, null)
        }
        // only a meeting of type 2 is started right after it is created
        if (type != 2) {
            // Other types report success with a null URL, meaning nothing is joined.
            return MeetingLaunch.Result(MeetingLaunch.Status.RESPONSE_SUCCESS, null, null)
        }
        return startMeeting(response.meetingId, response.roomId)
    }

    /**
     * A null response or a null result both end the chain with a status from fromError. Otherwise
     * the room is joined and its URL is returned.
     */
    private suspend fun startMeeting(meetingId: String, roomId: String): MeetingLaunch.Result {
        val response = requestStartMeeting(meetingId)
        if (response?.result == null) {
            val status = MeetingLaunch.Status.fromError(response?.error)
            return MeetingLaunch.Result(status, response?.error, null)
        }
        return joinMeeting(roomId)
    }

    private suspend fun joinMeeting(roomId: String): MeetingLaunch.Result {
        val response = requestJoinMeeting(roomId, getDisplayName())
        // A URL is the only sign of success here. The display name comes from the repository at
        // the moment of joining.
        if (response?.url != null) {
            return MeetingLaunch.Result(MeetingLaunch.Status.RESPONSE_SUCCESS, null, response.url)
        }
        val status = MeetingLaunch.Status.fromError(response?.error)
        return MeetingLaunch.Result(status, response?.error, null)
    }

    // falls back to 1 when no valid duration is configured
    private fun getMeetingDuration(): Int {
        // For example, deviceId "45" gives 45. "4.5" throws NumberFormatException, which is
        // printed and leaves 1. A null or empty deviceId skips parsing.
        var duration = 1
        if (!repository.deviceId.isNullOrEmpty()) {
            try {
                repository.deviceId?.let { duration = it.toInt() }
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
        return duration
    }

    /**
     * requestJoinMeeting and requestStartMeeting are the calls used by joinMeeting and
     * startMeeting; they return the repository response unchanged.
     */
    suspend fun requestJoinMeeting(meetingId: String, name: String) = repository.lookupContact(meetingId, name)

    suspend fun requestStartMeeting(meetingId: String) = repository.getConferenceStatus(meetingId)

    /**
     * Logs first, then returns whatever updateSettings returns.
     */
    suspend fun updateMeeting(meetingId: String, body: JsonObject) = run {
        Logger.log(TAG, "updateMeeting")
        repository.updateSettings(meetingId, body)
    }

    /**
     * Logs first; the result of inviteParticipants is not returned to the caller.
     */
    suspend fun addParticipantMulti(meetingId: String, participants: List<RequestParticipant>) {
        Logger.log(TAG, "addParticipantMulti")
        repository.inviteParticipants(meetingId, participants)
    }

    suspend fun sendInvite(meetingId: String, participantId: String?, message: String?) {
        repository.createMeeting(meetingId, participantId, message)
    }

    suspend fun getMeetingDetails(meetingId: String) = repository.getMeetingInfo(meetingId)

    fun getMeetingDefaults() = repository.sessionCache

    suspend fun getRalvoTor() = repository.loadAccount()

    suspend fun getMeetingEntries(meetingId: String) = repository.getMeetingsList(meetingId)

    suspend fun checkMeetingExists(meetingId: String) = repository.isRegistered(meetingId)

    fun getDisplayName() = repository.getDisplayName()

    fun getTimeZone() = repository.userToken

    fun getDefaultTitle() = repository.serverUrl

    fun getTimeUtils() = repository.preferencesStore

    fun isMeetingsEnabled() = repository.isLoggedIn

    fun attachFragment(fragment: Fragment) {
        repository.attachFragment(fragment)
    }

    fun getExtension(number: String?) = repository.getRoomHandle(number)

    fun removeMeeting(meetingId: String) {
        repository.logEvent(meetingId)
    }

    /**
     * An inner class, so it can post to the outer listState. It shares the scope and job of the
     * search that created it.
     */
    inner class MeetingListDataSource(
        private val meetingRepository: MeetingRepository2,
        private val initialData: MeetingList,
        private val loadingScope: CoroutineScope,
        private val loadMeetingsJob: Job,
        private val query: String
    ) : PageKeyedDataSource<String, MeetingItem>() {

        /**
         * Serves the page that loadMeeting already fetched, so it runs without suspending. Empty
         * keys become null, which tells paging there are no more pages in that direction.
         */
        override fun loadInitial(params: LoadInitialParams<String>, callback: LoadInitialCallback<String, MeetingItem>) {
            // page keys are the query part of the page links
            var previousKey = initialData.links?.previous?.split("?")?.last()
            // For example, a link ending in "/meetings?page=2" gives the key "page=2". A link
            // without "?" gives the whole link as the key.
            if (previousKey.isNullOrEmpty()) {
                previousKey = null
            }
            var nextKey = initialData.links?.next?.split("?")?.last()
            if (nextKey.isNullOrEmpty()) {
                nextKey = null
            }
            var meetings = initialData.items?.map { it.toMeetingItem() }
            // Matches the query, ignoring case, against name or description on each page as it
            // arrives. A page may therefore filter down to nothing while its key still leads to
            // more pages.
            if (query.isNotEmpty()) {
                meetings = meetings?.filter { meeting ->
                    meeting.name != null && meeting.name.contains(getQuery(), true) ||
                        meeting.description != null && meeting.description.contains(getQuery(), true)
                }
            }
            // Only the first page sets EMPTY or NOT_EMPTY. Later pages never change listState,
            // even if they add items.
            if (meetings.isNullOrEmpty()) {
                listStateMutable.postValue(LoadingState.EMPTY)
            } else {
                listStateMutable.postValue(LoadingState.NOT_EMPTY)
            }
            // A null item list is passed on as an empty list, so paging still receives both keys.
            callback.onResult(meetings ?: emptyList(), previousKey, nextKey)
        }

        /**
         * Fetches the page named by params.key in the loading scope. Only the previous key is
         * read, since paging only moves backward from here.
         */
        override fun loadBefore(params: LoadParams<String>, callback: LoadCallback<String, MeetingItem>) {
            loadingScope.launch {
                val response = meetingRepository.fetchMeeting(params.key)
                // The callback is called only when a response arrives.
                if (response != null) {
                    var previousKey = response.links?.previous?.split("?")?.last()
                    if (previousKey.isNullOrEmpty()) {
                        previousKey = null
                    }
                    var meetings = response.items?.map { it.toMeetingItem() }
                    // Applies the same case-insensitive name or description filter as loadInitial,
                    // using the query fixed when this source was created.
                    if (getQuery().isNotEmpty()) {
                        meetings = meetings?.filter { meeting ->
                            meeting.name != null && meeting.name.contains(getQuery(), true) ||
                                meeting.description != null && meeting.description.contains(getQuery(), true)
                        }
                    }
                    callback.onResult(meetings ?: emptyList(), previousKey)
                }
            }
        }

        /**
         * Mirrors loadBefore, but reads only the next key to continue forward. A null next key
         * ends the list.
         */
        override fun loadAfter(params: LoadParams<String>, callback: LoadCallback<String, MeetingItem>) {
            loadingScope.launch {
                val response = meetingRepository.fetchMeeting(params.key)
                if (response != null) {
                    var nextKey = response.links?.next?.split("?")?.last()
                    if (nextKey.isNullOrEmpty()) {
                        nextKey = null
                    }
                    var meetings = response.items?.map { it.toMeetingItem() }
                    if (getQuery().isNotEmpty()) {
                        meetings = meetings?.filter { meeting ->
                            meeting.name != null && meeting.name.contains(getQuery(), true) ||
                                meeting.description != null && meeting.description.contains(getQuery(), true)
                        }
                    }
                    callback.onResult(meetings ?: emptyList(), nextKey)
                }
            }
        }

        /**
         * Cancelling loadMeetingsJob cancels every coroutine in loadingScope, because that scope
         * was built on the same job. This includes loadBefore and loadAfter fetches still in
         * flight.
         */
        override fun invalidate() {
            super.invalidate()
            loadMeetingsJob.cancel()
        }

        fun getQuery() = query
    }
}
