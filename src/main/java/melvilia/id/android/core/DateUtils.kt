package melvilia.id.android.core

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Dates from the servers are read with Locale.US, so month names such as "Jan" in "dd-MMM-yy"
 * parse whatever the device language. Dates shown to the user are written in Indonesian.
 * Parsing is lenient, as SimpleDateFormat is by default: an hour of 14 under "hh" still parses.
 */
object DateUtils {
    /** Pattern of server dates given without one, e.g. "2024-05-17". */
    private const val SERVER_FORMAT = "yyyy-MM-dd"
    private const val DISPLAY_FORMAT = "dd MMM yyyy"
    private const val DATE_TIME_FORMAT = "dd MMM yyyy HH:mm"

    private val serverLocale = Locale.US
    private val displayLocale = Locale("in", "ID")

    /**
     * Null when the text does not start with a date in the pattern. Text after the date is
     * ignored, so "2024-05-17 10:05:00" reads as 17 May 2024 under the default pattern.
     */
    fun fromDateString(date: String, format: String = SERVER_FORMAT): Date? {
        return try {
            SimpleDateFormat(format, serverLocale).parse(date)
        } catch (e: ParseException) {
            null
        }
    }

    /** Indonesian text for the screen, e.g. "17 Mei 2024"; "" when there is no date. */
    fun toDisplayString(date: Date?, format: String = DISPLAY_FORMAT): String {
        if (date == null) {
            return ""
        }
        return SimpleDateFormat(format, displayLocale).format(date)
    }

    /** Text in the server locale, so fromDateString with the same pattern reads it back. */
    fun toDefaultDisplayString(date: Date, format: String): String? {
        return SimpleDateFormat(format, serverLocale).format(date)
    }

    /** Indonesian date and time for the screen, e.g. "17 Mei 2024 23:59". */
    fun toDateTimeString(date: Date): String {
        return SimpleDateFormat(DATE_TIME_FORMAT, displayLocale).format(date)
    }

    /** The last millisecond of the date's day (23:59:59.999), so a date taken as an end bound covers its whole day. */
    fun toMidnightDate(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        return calendar.time
    }

    fun fromCalendar(calendar: Calendar): Date? {
        return calendar.time
    }

    /** The start (00:00:00.000) of the current day, so comparisons with dates are by day. */
    @get:JvmName("todayValue")
    val today: Date
        get() {
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            return calendar.time
        }

    fun getToday(): Date {
        return today
    }

    /** The start of the same day one year ago. */
    fun getLastYear(): Date {
        val calendar = Calendar.getInstance()
        calendar.time = today
        calendar.add(Calendar.YEAR, -1)
        return calendar.time
    }
}
