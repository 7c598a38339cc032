/*
 * Holds one meeting's data as loose strings and numbers and derives display text and recurrence
 * settings from them. Start and end times are parsed from UTC "yyyy-MM-dd HH:mm:ss" text into
 * epoch millis, which most formatting methods then render in the device's default time zone. The
 * recurrence getters all read key=value fields of the semicolon-separated recurrence string
 * through one shared lookup that yields an empty string when a key is missing. Each getter then
 * turns that string into a number, flags or a fallback value. Nothing is cached, so each derived
 * value is recomputed on every call.
 */
package app.meeting.recurrence

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import app.chat.Extension
import app.meeting.model.Did
import com.zenvavan.glocomgo.utils.TimeUtils
import com.snetconnect.mobile6.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Formatter
import java.util.Locale
import java.util.TimeZone

/**
 * Every field except isPublic is nullable, so each method below maps missing data to a fallback
 * such as 0L, "", -1 or null instead of throwing.
 */
data class MeetingItem(
	val meetingId: String?,
	val number: String?,
	val name: String?,
	val status: Int?,              // 0 → not started, 1 → in progress, 2 → ended
	val duration: Int?,            // minutes
	val utcDateTime: String?,      // start (UTC)
	val hostExtension: String?,
	val participantCount: Int?,
	val description: String?,
	val joinLink: String?,
	val recurrence: String?,
	val recurringMeetingId: String?,
	val isPublic: Boolean,
	val utcEndTime: String?, 	   // end (UTC)
	val utcEndDateTime: String?    // end (UTC)
) {

	/** start time in millis using UTC */
	val startTimeMillis: Long
		get() = parseUtcMillis(utcDateTime)

	/** end time in millis using UTC */
	val utcEndMillis: Long
		get() = parseUtcMillis(utcEndDateTime)

	/**
	 * Both a null input and unparseable text give 0L, the epoch, so callers cannot tell a missing
	 * time from one at 1970-01-01 00:00:00 UTC.
	 */
	private fun parseUtcMillis(value: String?): Long {
		if (value == null) return 0L
		val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
		sdf.timeZone = TimeZone.getTimeZone("UTC")
		return try {
			sdf.parse(value)?.time ?: 0L
		} catch (e: ParseException) {
			e.printStackTrace()
			0L
		}
	}

	/**
	 * Finds the key anywhere in the string and skips one separator character after it. For
	 * "FREQ=WEEKLY;BYDAY=MO,WE;COUNT=5" and "BYDAY", the key is at index 12, so the value runs
	 * from 18 to the ";" at 23, giving "MO,WE".
	 */
	private fun getRecurrenceProperty(prop: String): String {
		try {
			if (recurrence != null) {
				val indexStart = recurrence.indexOf(prop)
				if (indexStart >= 0) {
					val indexEnd = recurrence.indexOf(";", indexStart + prop.length + 1)
						.let { if (it < 0) recurrence.length else it }
					return recurrence.substring(indexStart + prop.length + 1, indexEnd)
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
		// A null recurrence, an absent key, or a key with no room for a value after it all end up
		// here as "".
		return ""
	}

	/**
	 * Index 0 is Monday through index 6 is Sunday. A substring match means "MO,WE" sets indices 0
	 * and 2, and "2TU" sets Tuesday. An empty BYDAY leaves all seven flags false.
	 */
	fun getByDayFlags(): BooleanArray? {
		val values = BooleanArray(7)
		val daysConsts = listOf(
			"MO", "TU", "WE", "TH", "FR", "SA", "SU")
		try {
			val byDay = getRecurrenceProperty("BYDAY")
			for (i in daysConsts.indices) {
				if (byDay.contains(daysConsts[i])) values[i] = true
			}
		} catch (e: Exception) {
			e.printStackTrace()
			return null
		}
		return values
	}

	/**
	 * An empty or non-numeric value throws NumberFormatException, so the result is null.
	 */
	fun getMonthDay(): Int? {
		try {
			return getRecurrenceProperty("BYMONTHDAY").toInt()
		} catch (e: NumberFormatException) {
			e.printStackTrace()
		}
		return null
	}

	/**
	 * Returns -1 when COUNT is absent or not a number.
	 */
	fun getCount(): Int {
		var count = -1
		try {
			val s = getRecurrenceProperty("COUNT")
			if (s.isNotEmpty()) count = s.toInt()
		} catch (e: NumberFormatException) {
			e.printStackTrace()
		}
		return count
	}

	fun getFrequencyType(): Int {
		// Any other value, including a missing FREQ, gives 0.
		return when (getRecurrenceProperty("FREQ")) {
			"WEEKLY" -> 1
			"MONTHLY" -> 2
			else -> 0
		}
	}

	/**
	 * Falls back to 1 when INTERVAL is absent or non-numeric. Zero or negative values are returned
	 * unchanged.
	 */
	fun getInterval(): Int {
		try {
			return getRecurrenceProperty("INTERVAL").toInt()
		} catch (e: NumberFormatException) {
			e.printStackTrace()
		}
		return 1
	}

	/**
	 * Splits an ordinal weekday, so "2TU" gives (2, "TU"). A four-character value such as "-1FR"
	 * takes a two-character prefix and gives (-1, "FR"). A plain "MO" or an empty value throws and
	 * yields null.
	 */
	fun getNthWeekday(): Pair<Int, String>? {
		var run = getRecurrenceProperty("BYDAY")
		var x = 1
		if (run.length == 4) x = 2
		try {
			val number = run.substring(0, x).toInt()
			run = run.substring(x, run.length)
			return Pair(number, run)
		} catch (e: Exception) {
			e.printStackTrace()
		}
		return null
	}

	/**
	 * Each section appears only when its field is non-null and ends with a blank line. The
	 * participant block is added whenever the list is non-null, even if it is empty.
	 */
	fun buildInviteText(context: Context, participants: List<Did>?): String {
		val subjectStr = context.getString(R.string.subject)
		val timeStr = context.getString(R.string.time)
		val descriptionStr = context.getString(R.string.description)
		val joinMeetingStr = context.getString(R.string.join_meeting)
		val meetingNumberStr = context.getString(R.string.meeting_number)
		val dialNumberStr = context.getString(R.string.dial_number_to_join_meeting)
		return ((if (name != null) "$subjectStr: $name\n\n" else "") +
				(if (utcDateTime != null) "$timeStr: ${formatStartDateTime()}\n\n" else "") +
				(if (description != null) "$descriptionStr\n$description\n\n" else "") +
				(if (joinLink != null) "$joinMeetingStr\n$joinLink\n\n" else "") +
				(if (number != null) "$meetingNumberStr: $number\n\n" else "") +
				if (participants == null) "" else {
					var emailList = ""
					for (participant in participants) {
						// The raw string holds a line break, so each participant number ends up on
						// its own line.
						emailList += """${participant.number}
"""
					}
					"$dialNumberStr\n$emailList"
				})
	}

	/**
	 * For 90 minutes this gives "1 h 30 m", and for 45 it gives "45 m". Since %01d does not pad,
	 * 65 gives "1 h 5 m".
	 */
	fun formatDuration(): String {
		val duration = duration ?: return ""
		val hours = duration / 60
		val minutes = duration % 60
		return if (hours > 0) {
			Formatter().format("%d h %01d m", hours, minutes).toString()
		}
		else {
			Formatter().format("%01d m", minutes).toString()
		}
	}

	fun getOrganizerName(ext: String?, user: Extension?, context: Context): String {
		val youText = context.getString(R.string.you)
		var organizerName: String = ""
		// This also matches when ext and hostExtension are both null.
		if (ext == hostExtension) {
			organizerName = "${user?.name} ($youText)"
		}
		else if (user?.name != null) {
			organizerName = user.name.orEmpty()
		}
		return organizerName
	}

	/**
	 * Returns start of the meeting as formatted String, automatically adjusted for local time zone.
	 *
	 * @see startTimeMillis
	 */
	fun formatStartDateTime(): String {
		// A missing or unparseable start renders as the epoch in local time.
		val date = Date(startTimeMillis)
		val format = SimpleDateFormat("MMMM, dd yyyy; h:mm z", Locale.getDefault())
		format.timeZone = TimeZone.getDefault()
		return format.format(date)
	}

	/**
	 * The 24-hour or 12-hour pattern follows the device setting. The output format keeps
	 * SimpleDateFormat's default zone, which is the local one.
	 */
	fun formatDate(context: Context, timeUtils: TimeUtils): String {
		return if (utcDateTime != null) {
			val outputFormat = if (DateFormat.is24HourFormat(context)) {
				SimpleDateFormat("MMMM dd, H:mm", Locale.getDefault())
			}
			else {
				SimpleDateFormat("MMMM dd, h:mm aa", Locale.getDefault())
			}
			outputFormat.format(
				timeUtils.parseDate(
					utcDateTime, "yyyy-MM-dd HH:mm:ss",
					TimeZone.getTimeZone("UTC")
				)
			)
		}
		else {
			context.getString(R.string.meeting_date_unknown)
		}
	}

	fun formatRelativeDate(context: Context):String {
		val startTemillis = startTimeMillis
		val currentCalendar = Calendar.getInstance()
		val calendar = Calendar.getInstance()
		calendar.timeInMillis = startTemillis
		var relativeDateFormat = "MMM d"
		var relativeDateAndTime: String
		var dayOffSet: String = ""
		// Same year and day gives "Today, MMM d", the previous day gives "Yesterday, MMM d", other
		// days give "EEE, MMM d", and other years give "MMM d, yyyy". Because day-of-year is
		// compared only within one year, a Dec 31 start seen on Jan 1 takes the year branch.
		if (currentCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
			if (currentCalendar.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
				dayOffSet = context.getString(R.string.today) + ", "
			}
			else if (currentCalendar.get(Calendar.DAY_OF_YEAR) - 1 == calendar.get(Calendar.DAY_OF_YEAR)) {
				dayOffSet = context.getString(R.string.yesterday) + ", "
			}
			else {
				relativeDateFormat = "EEE, MMM d"
			}
		}
		else {
			relativeDateFormat = "MMM d, yyyy"
		}
		// Month and weekday names are always English, while the Today/Yesterday prefix comes from
		// resources.
		val formatter = SimpleDateFormat(relativeDateFormat, Locale.ENGLISH)
		formatter.timeZone = TimeZone.getDefault()
		val formattedDayOffset = dayOffSet
		relativeDateAndTime = formattedDayOffset + formatter.format(startTemillis)
		return relativeDateAndTime
	}

	fun formatTimeRange(context: Context): String {
		val durations = duration ?: return ""
		val startTime = startTimeMillis
		// The end adds minutes × 60,000 ms to the start, so 90 minutes adds 5,400,000.
		val endTime = startTimeMillis + durations * 60 * 1000 // ms
		val timeFormat = if (DateFormat.is24HourFormat(context)) {
			SimpleDateFormat("H:mm", Locale.getDefault())
		}
		else {
			SimpleDateFormat("h:mm aa", Locale.getDefault())
		}
		timeFormat.timeZone = TimeZone.getDefault()
		val nstartTime = timeFormat.format(startTime)
		val nEndTime = timeFormat.format(endTime)
		// Uppercasing turns "am/pm" into "AM/PM", and the trailing " / " is part of the result.
		return "$nstartTime - $nEndTime / ".uppercase()
	}

	fun getStatusLabel(context: Context): CharSequence {
		// Only status 1 is colored, with red spanning its whole text. A null or unknown status
		// gives "".
		return when (status) {
			0 -> {
				context.getString(R.string.meeting_not_started)
			}
			1 -> {
				val color = ForegroundColorSpan(Color.RED)
				val spannable = SpannableString(context.getString(R.string.in_progress))
				spannable.setSpan(color, 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
				spannable
			}
			2 -> {
				context.getString(R.string.meeting_ended)
			}
			else -> {
				""
			}
		}
	}

	companion object MeetingItemCompanion
}
