/*
 * Keeps the state of a meeting-scheduling form: participant lists and search text, title,
 * description, start time, duration, organizer, an all-day flag and two recurrence rules.
 * filteredParticipants is rebuilt by filterParticipants whenever selectedParticipants or
 * searchQuery changes, and applyFilter copies the selected list into participants. The secondary
 * constructor loads an existing MeetingItem and builds repeatRule and editRule as two separate
 * RecurrenceRule objects, so edits to one do not touch the other. The formatted properties compute
 * fresh text on every read from startTime, durationMinutes and repeatRule's end.
 */
package app.meeting.recurrence

import android.content.Context
import android.text.format.DateFormat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.meeting.RequestParticipant
import app.util.Logger
import com.zenvavan.glocomgo.utils.TimeUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class ScheduleMeetingViewModel(private val timeUtils: TimeUtils) {

    val participants = MutableLiveData<List<RequestParticipant>>()
    val participantsLive: LiveData<List<RequestParticipant>> = participants
    private val selectedParticipants: MutableLiveData<List<RequestParticipant>> = MutableLiveData<List<RequestParticipant>>()
    val searchQuery = MutableLiveData<String>()
    /**
     * Each source callback reruns filterParticipants with both current values, so a change in
     * either input refreshes the list while it is observed.
     */
    val filteredParticipants = MediatorLiveData<List<RequestParticipant>>().apply {
        addSource(selectedParticipants) { value = filterParticipants() }
        addSource(searchQuery) { value = filterParticipants() }
    }

    var title = ""
        private set
    var description = ""
        private set
    var startTime: Calendar = Calendar.getInstance()
        private set
    var durationMinutes = 30

    var repeatRule: RecurrenceRule = RecurrenceRule()
        private set
    var editRule: RecurrenceRule = RecurrenceRule()
        private set
    /** The recurrence dialog's names: saved = repeatRule (sent with the meeting), draft = editRule (being edited). */
    val saved get() = repeatRule
    val draft get() = editRule
    var organizer: String? = null
        private set
    var allDay = false

    constructor(meetingItem: MeetingItem, participantList: List<RequestParticipant>, organizer: String?, timeUtils: TimeUtils) : this(timeUtils) {
        Logger.log(TAG, "utcEndDateTime: " + meetingItem.utcEndDateTime)
        this.organizer = organizer
        allDay = meetingItem.isPublic
        this.participants.value = participantList
        this.title = meetingItem.name ?: ""
        this.description = meetingItem.description ?: ""
        startTime = Calendar.getInstance().apply {
            time = Date(meetingItem.startTimeMillis)
        }
        // A null duration falls back to the same 30 minutes as the default.
        durationMinutes = meetingItem.duration ?: 30
        repeatRule = RecurrenceRule(meetingItem)
        editRule = RecurrenceRule(meetingItem)
    }

    private fun filterParticipants(): List<RequestParticipant>? {
        val query = searchQuery.value
        var list = selectedParticipants.value
        // A null or empty query returns the selected list unchanged. Otherwise names are matched
        // as case-insensitive substrings, with Locale.ROOT on both sides so the result does not
        // depend on the device language.
        if (!query.isNullOrEmpty()) {
            list = list?.filter { p ->
                p.name.lowercase(Locale.ROOT).contains(query.lowercase(Locale.ROOT))
            }
        }
        return list
    }

    val formattedDay: String
        get() = SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()).format(startTime.time)
    val formattedDate: String
        get() = timeUtils.formatCalendar(startTime)

    fun getFormattedTime(context: Context): String {
        Logger.log(TAG, "getFormattedTime: " + startTime.get(Calendar.HOUR) + ", " + startTime.get(Calendar.MINUTE))

        // The pattern follows the device's 24-hour setting, e.g. 14:05 versus 2:05 PM.
        val format = if (DateFormat.is24HourFormat(context)) {
            SimpleDateFormat("HH:mm", Locale.getDefault())
        } else {
            SimpleDateFormat("h:mm aa", Locale.getDefault())
        }
        Logger.log(TAG, "time: " + startTime.time)
        return format.format(startTime.time)
    }

    val formattedDateTime: String
        get() = timeUtils.formatCalendarUtc(startTime)
    val formattedDuration: String
        get() = timeUtils.formatDuration(durationMinutes)
    val formattedEndDate: String
        get() = formatEndDate(repeatRule.end.value)
    /**
     * Returns an empty string for a null setting, a COUNT end or a DATE end without millis; only a
     * DATE end is formatted, in UTC through timeUtils.
     */
    private fun formatEndDate(setting: RecurrenceSetting?): String {
        if (setting == null) return ""

        var result = ""
        val endMillis = setting.endMillis
        if (setting.option == EndType.DATE && endMillis != null) {
            val endDate = Date(endMillis)
            val calendar = Calendar.getInstance().apply {
                time = endDate
            }
            result = timeUtils.formatCalendarUtc(calendar)
        }
        return result
    }

    fun isSelectedParticipant(position: Int, profileExtension: String): Boolean {
        // position must lie inside the selected list, because List.get throws for an index out of
        // range; a null list gives false.
        val isParticipant = selectedParticipants.value?.get(position)?.extension == profileExtension
        return isParticipant
    }

    fun isEndDateValid(): Boolean {
        val setting = repeatRule.end.value
        return if (setting?.option == EndType.DATE) {
            // A DATE end without millis counts as valid. The check is strict, so an end equal to
            // the start time fails.
            val endTimeMillis = setting.endMillis ?: return true
            startTime.time.time < endTimeMillis
        } else true
    }

    fun isStartInFuture(): Boolean {
        val now = System.currentTimeMillis()
        // Compares against the clock at call time, so a start in the past or exactly now returns
        // false.
        return startTime.time.time > now
    }

    fun removeSelectedParticipant(index: Int) {
        // Because of postValue, the shorter list reaches value and observers only after the main
        // thread runs the update; index must be valid for the current list.
        val newList = selectedParticipants.value?.toMutableList()
        newList?.run {
            removeAt(index)
            selectedParticipants.postValue(this)
        }
    }

    fun removeParticipant(index: Int) {
        val newList = participants.value?.toMutableList()
        newList?.run {
            removeAt(index)
            participants.postValue(this)
        }
    }

    fun reset() {
        // selectedParticipants, searchQuery, organizer and allDay are left as they are. The two
        // rules are reset in place, so observers of their LiveData fields stay attached.
        participants.value = emptyList()
        title = ""
        description = ""
        startTime = Calendar.getInstance()
        durationMinutes = 30
        repeatRule.reset()
        editRule.reset()
    }

    fun applyFilter() {
        // Replaces participants with the selected list, posted asynchronously like the other list
        // changes.
        participants.postValue(selectedParticipants.value)
    }

    fun addSelectedParticipants(list: List<RequestParticipant>) {
        // Appends to the current list, so adding the same participant twice keeps both entries.
        val newList = (selectedParticipants.value ?: emptyList()) + list
        selectedParticipants.postValue(newList)
    }

    fun addParticipants(list: List<RequestParticipant>) {
        val newList = (participants.value ?: emptyList()) + list
        participants.postValue(newList)
    }

    fun clearSearch() {
        // Both values are set synchronously, and each set makes filteredParticipants recompute
        // while it is observed.
        selectedParticipants.value = emptyList()
        searchQuery.value = ""
    }

    fun getFilteredNames(): ArrayList<String> {
        // Collects each filtered participant's extension rather than its name, and skips those
        // whose extension is null.
        val ids = arrayListOf<String>()

        filteredParticipants.value?.forEach {
            it.extension?.let { ext ->
                ids.add(ext)
            }
        }

        return ids
    }

    fun getParticipantNames(): ArrayList<String> {
        val names = arrayListOf<String>()

        // participantsLive is the same object as participants; extensions are collected here too,
        // skipping nulls.
        participantsLive.value?.forEach {
            it.extension?.let { ext ->
                names.add(ext)
            }
        }

        return names
    }

    companion object {
        private const val TAG = "ScheduleMeetingViewMode"
    }
}
