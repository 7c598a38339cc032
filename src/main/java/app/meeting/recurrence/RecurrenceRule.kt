/*
 * Holds a meeting's repeat settings as LiveData fields that a screen can observe and edit, and
 * turns them into two outputs: an RRULE-style string through toRRule and a localized sentence
 * through describe. The secondary constructor fills the fields from a MeetingItem's stored
 * recurrence. After that, toRRule and describe read only the fields, so they reflect any later
 * edits. repeatUnit decides whether weekdays or monthlyPattern feeds the BY part, and end feeds
 * both the COUNT part and describeEnd. reset restores the defaults without replacing any LiveData
 * object.
 */
package app.meeting.recurrence

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.snetconnect.mobile6.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecurrenceRule() {

    var repeatType = MutableLiveData(0) // 0: Never, 1: Daily, 2: Custom
        private set
    var repeatUnit = MutableLiveData(0) // 0: Day, 1: Week, 2: Month
        private set
    var repeatEvery = MutableLiveData(1)
        private set
    /**
     * For EndType.COUNT the endMillis value carries the occurrence count, not a time, and toRRule
     * and describeEnd both read it that way.
     */
    var end = MutableLiveData(RecurrenceSetting())
        private set

    /**
     * One flag per weekday, with index 0 being Monday to match weekdayCodes; selectedDays and
     * describe both walk it by index.
     */
    var weekdays = MutableLiveData(BooleanArray(7))
        private set
    /**
     * An Int is a day of the month; a Pair is an ordinal plus a two-letter weekday code, e.g.
     * Pair(2, "TU").
     */
    var monthlyPattern = MutableLiveData<Any?>(null) // Int or Pair<Int, String>
        private set

    constructor(meetingItem: MeetingItem) : this() {
        val rrule = meetingItem.recurrence
        // With no recurrence string every field keeps its default, so the rule reads as Never.
        if (rrule.isNullOrEmpty()) return
        val freq = meetingItem.getFrequencyType()
        val interval = meetingItem.getInterval()
        // Any stored rule becomes Custom, even one that repeats plainly every day.
        repeatType.value = 2
        repeatUnit.value = freq
        repeatEvery.value = interval
        val count = meetingItem.getCount()
        // A count above 1 wins. A count of 1 or less falls through to the UTC end time, and if
        // that is not positive either, end keeps its default setting.
        if (count > 1) {
            end.value = RecurrenceSetting(option = EndType.COUNT, endMillis = count.toLong())
        } else {
            val until = meetingItem.utcEndMillis
            if (until > 0) {
                end.value = RecurrenceSetting(option = EndType.DATE, endMillis = until)
            }
        }
        // Only weekly (1) and monthly (2) rules carry extra data. A monthly rule prefers the day
        // of month and uses the nth weekday only when no day is found.
        when (freq) {
            1 -> {
                weekdays.value = meetingItem.getByDayFlags()
            }
            2 -> {
                val month = meetingItem.getMonthDay()
                if (month != null) {
                    monthlyPattern.value = month
                } else {
                    val week = meetingItem.getNthWeekday()
                    if (week != null) {
                        monthlyPattern.value = week
                    }
                }
            }
        }
    }

    /**
     * Returns the recurrence rule in RRULE format.
     */
    fun toRRule(): String {
        var rule = ""

        if (repeatType.value == 0) { // Never
            return rule
        }

        // Daily ignores repeatEvery and end. Any repeatType other than 0 or 1, including null,
        // goes on to the custom path below.
        if (repeatType.value == 1) { // Daily
            rule += "FREQ=DAILY;INTERVAL=1"
            return rule
        }

        // Custom recurrence
        rule += "FREQ=" + frequency() + ";"
        rule += "INTERVAL=" + repeatEvery.value + ";"

        // Only a count end is written into the string; a date end adds nothing here.
        if (end.value?.option == EndType.COUNT) { // End by occurrences
            rule += "COUNT=${end.value?.endMillis};"
        }

        // Weekdays for weekly frequency, day of month or nth weekday for monthly frequency
        val byRule = byRulePart()
        if (byRule != null) rule += byRule

        // Each part ends in ';', so the last one is cut here; e.g. weekly, every 2, COUNT 5,
        // Monday and Wednesday flagged gives "FREQ=WEEKLY;INTERVAL=2;COUNT=5;BYDAY=MO,WE".
        return rule.substring(0, rule.length - 1)
    }

    /**
     * Unit 0 and any unknown or null unit map to DAILY.
     */
    private fun frequency(): String = when (repeatUnit.value) {
        2 -> "MONTHLY"
        1 -> "WEEKLY"
        else -> "DAILY"
    }

    /**
     * Returns null for a daily unit, for a monthly unit with no pattern, or for a Pair whose parts
     * are not Int and String, so no BY part is added.
     */
    private fun byRulePart(): String? = when (repeatUnit.value) {
        1 -> "BYDAY=${selectedDays()};"
        2 -> when (val pattern = monthlyPattern.value) {
            is Int -> "BYMONTHDAY=${pattern};"
            is Pair<*, *> -> {
                val week = pattern.first
                val day = pattern.second
                // Ordinal and code join with no separator, e.g. Pair(2, "TU") gives "BYDAY=2TU;".
                if (week is Int && day is String) "BYDAY=$week$day;" else null
            }
            else -> null
        }
        else -> null
    }

    private fun selectedDays(): String {
        var day = ""
        weekdays.value?.let {
            for (i in it.indices) {
                // Flags map to codes by position, so Monday and Friday flags give "MO,FR" once the
                // trailing comma is cut below; with no flag set the result is empty.
                if (it[i]) day += weekdayCodes[i] + ","
            }
        }
        if (day.isNotEmpty()) day = day.substring(0, day.length - 1)
        return day
    }

    /**
     * Returns a human-readable description of the end condition.
     */
    private fun describeEnd(context: Context): String {
        // value is milliseconds for DATE and a count for COUNT.
        val option = end.value?.option
        val value = end.value?.endMillis

        return when (option) {
            EndType.DATE -> {
                try {
                    // A missing value makes describeEnd return an empty string at once.
                    val until = value ?: return ""
                    val lastOccurrence = Date(until)
                    context.getString(R.string.until_n, SimpleDateFormat("dd. MMM yyyy.", Locale.getDefault()).format(lastOccurrence))
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                }
            }
            EndType.COUNT -> {
                val count = value ?: return ""
                // The Long count is passed as an Int to the plural format; a count of 1 or less
                // uses the single-time text.
                if (count > 1) context.getString(R.string.for_n_time, count.toInt())
                else context.getString(R.string.for_one_time)
            }
            else -> ""
        }
    }

    /**
     * Returns a human-readable description of the recurrence rule.
     */
    fun describe(context: Context): String {
        var label = ""
        // A null or unknown repeatType leaves the label empty.
        when (repeatType.value) {
            0 -> label = context.getString(R.string.never)
            1 -> label = context.getString(R.string.everyday)
            2 -> {
                var every: String
                when (repeatUnit.value) {
                    0 -> {
                        val interval = repeatEvery.value ?: 1
                        every = if (interval > 1) context.getString(R.string.repeats_every_n_days, interval)
                        else context.getString(R.string.repeats_daily)

                        label += every + " " + describeEnd(context)
                    }
                    1 -> {
                        val interval1 = repeatEvery.value ?: 1
                        every = if (interval1 > 1) context.getString(R.string.repeats_every_n_weeks, interval1)
                        else context.getString(R.string.repeats_weekly)

                        val selectedDays = weekdays.value ?: BooleanArray(7)
                        val weekdayNames = context.resources.getTextArray(R.array.weekdays)

                        // Names come from R.array.weekdays at the same index as the flags, and
                        // each is followed by ", ", which is trimmed after the loop.
                        for (i in selectedDays.indices) {
                            if (selectedDays[i]) label += "${weekdayNames[i]}, "
                        }
                        if (label.length > 2) label = label.substring(0, label.length - 2)

                        // The joined day names go into the R.string.on_ format, so an empty string
                        // is passed when no day is chosen.
                        label = every + " " + context.getString(R.string.on_, label) + " " + describeEnd(context)
                    }
                    2 -> {
                        val interval2 = repeatEvery.value ?: 1
                        every = if (interval2 > 1) context.getString(R.string.repeats_every_n_months, interval2)
                        else context.getString(R.string.repeats_monthly)

                        when (val cfg = monthlyPattern.value) {
                            is Pair<*, *> -> {
                                val occurrence = cfg.first
                                val weekday = cfg.second
                                if (occurrence is Int && weekday is String) {
                                    // Ordinals 1 to 4 get their own word; any other Int, such as 5
                                    // or -1, shows the last-occurrence text.
                                    label = when (occurrence) {
                                        1 -> context.getString(R.string.first)
                                        2 -> context.getString(R.string.second)
                                        3 -> context.getString(R.string.third)
                                        4 -> context.getString(R.string.fourth)
                                        else -> context.getString(R.string.last)
                                    }
                                    when (weekday) {
                                        "MO" -> {
                                            label += " ${context.getString(R.string.monday_full)}"
                                        }
                                        "TU" -> {
                                            label += " ${context.getString(R.string.tuesday_full)}"
                                        }
                                        "WE" -> {
                                            label += " ${context.getString(R.string.wednesday_full)}"
                                        }
                                        "TH" -> {
                                            label += " ${context.getString(R.string.thursday_full)}"
                                        }
                                        "FR" -> {
                                            label += " ${context.getString(R.string.friday_full)}"
                                        }
                                        "SA" -> {
                                            label += " ${context.getString(R.string.saturday_full)}"
                                        }
                                        "SU" -> {
                                            label += " ${context.getString(R.string.sunday_full)}"
                                        }
                                        else -> {
                                            // An unrecognized code leaves only the ordinal word
                                            // plus a space.
                                            label += " "
                                        }
                                    }
                                }
                            }
                            is Int -> label = context.getString(R.string.on_day_n, cfg)
                        }
                        // When monthlyPattern is null or a Pair of the wrong types, label is still
                        // empty here, so only the repeat text and the end text remain.
                        label = every + " " + label + " " + describeEnd(context)
                    }
                }
            }
        }

        return label
    }

    /**
     * Each field keeps its LiveData object and gets its default value back, so anything
     * observing the fields sees the reset.
     */
    fun reset() {
        repeatType.value = 0 // 0: Never, 1: Daily, 2: Custom
        repeatUnit.value = 0 // 0: Day, 1: Week, 2: Month
        repeatEvery.value = 1
        end.value = RecurrenceSetting()
        weekdays.value = BooleanArray(7)
        monthlyPattern.value = null // Int or Pair<Int, String>
    }

    /**
     * The order of weekdayCodes, Monday first, is the index order in which every weekdays array is
     * read.
     */
    companion object EndCondition {
        private val weekdayCodes = arrayListOf("MO", "TU", "WE", "TH", "FR", "SA", "SU")
    }
}
