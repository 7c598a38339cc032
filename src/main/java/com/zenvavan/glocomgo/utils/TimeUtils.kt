/*
 * Formats and parses dates for display and storage. Calendar values become "yyyy-MM-dd HH:mm:ss"
 * text, either in the device zone or in UTC. A minute count becomes an hour-and-minute label, and
 * the Date extensions pull out a two-digit hour or minute field. Full formatting and parsing catch
 * any exception, log it and return an empty string or null instead of throwing.
 */
package com.zenvavan.glocomgo.utils

import app.util.Logger
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Formatter
import java.util.Locale
import java.util.TimeZone

class TimeUtils {
    enum class TimeType {
        HOURS,
        MINUTES
    }

    companion object

    fun formatCalendar(calendar: Calendar): String {
        var s: String = ""
        try {
            val date: Date = calendar.time
            // Locale.US keeps the digits ASCII whatever the device language. A new formatter is
            // built on each call because SimpleDateFormat instances are not thread-safe.
            // formatCalendarUtc differs from this method only in the zone it sets.
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            formatter.timeZone = TimeZone.getDefault()
            s = formatter.format(date)
        } catch (e: Exception) {
            Logger.e("TimeUtils", e.printStackTrace().toString())
        }
        return s
    }

    /**
     * Splits a minute count into hours and a remainder. For example, 125 gives "2 h 5 m", while 45
     * has zero hours and gives "45 m".
     */
    fun formatDuration(i: Int): String {
        val i2: Int = i / 60
        val i3: Int = i % 60
        return if (i2 > 0) {
            Formatter().format("%d h %01d m", i2, i3).toString()
        } else Formatter().format("%01d m", i3).toString()
    }

    fun Date.formatHours(): String {
        return formatTime(TimeType.HOURS)
    }

    fun Date.formatMinutes(): String {
        return formatTime(TimeType.MINUTES)
    }

    /**
     * Reads the field from a Calendar in the default zone, so a local time of 09:05 gives "09" for
     * HOURS and "05" for MINUTES.
     */
    fun Date.formatTime(timeType: TimeType): String {
        val calendar = Calendar.getInstance()
        calendar.time = this
        return when (timeType) {
            TimeType.HOURS -> String.format("%02d", calendar[Calendar.HOUR_OF_DAY])
            TimeType.MINUTES -> String.format("%02d", calendar[Calendar.MINUTE])
        }
    }

    fun formatCalendarUtc(calendar: Calendar): String {
        var s: String = ""
        try {
            val date: Date = calendar.time
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            s = formatter.format(date)
        } catch (e: Exception) {
            Logger.e("TimeUtils", e.printStackTrace().toString())
        }
        return s
    }

    /**
     * A null timeZone leaves the formatter on the default zone. Text that does not match
     * dateFormat is logged and yields null.
     */
    fun parseDate(dateString: String, dateFormat: String, timeZone: TimeZone?): Date? {
        return try {
            val formatter = SimpleDateFormat(dateFormat, Locale.US)
            if (null != timeZone) {
                formatter.timeZone = timeZone
            }
            formatter.parse(dateString)
        } catch (e: Exception) {
            Logger.e("TimeUtils", e.printStackTrace().toString())
            null
        }
    }
}
