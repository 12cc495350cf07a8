/*
 * Checks the date helpers: parsing server text with the default or a given pattern, Indonesian
 * display strings, a display string in the default style that parses back, and the end-of-day
 * time. Expected dates are built in the default time zone, and the default locale is restored
 * after each test.
 */
package melvilia.id.android.core

import android.app.Application

import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DateUtilsTest {
    /**
     * Saved when the test instance is built and restored after each test, since some tests switch
     * the default locale to Indonesian.
     */
    private val deviceLocale = Locale.getDefault()

    @After
    fun restoreLocale() {
        Locale.setDefault(deviceLocale)
    }

    private fun date(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0, second: Int = 0): Date {
        // clear() zeroes every field, milliseconds included, so the Date equals a parse that
        // carries no fraction of a second. month is zero-based as in Calendar.
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.set(year, month, day, hour, minute, second)
        return calendar.time
    }

    @Test
    fun defaultPatternReadsServerDates() {
        // The default pattern reads a bare year-month-day text as midnight of that day.
        assertEquals(date(2024, Calendar.MAY, 17), DateUtils.fromDateString("2024-05-17"))
        // A time after the date is ignored.
        assertEquals(date(2024, Calendar.MAY, 17), DateUtils.fromDateString("2024-05-17 10:05:00"))
    }

    @Test
    fun unparsableTextGivesNull() {
        // Text that doesn't fit gives null rather than throwing, including empty text and a lone
        // dash.
        assertNull(DateUtils.fromDateString("not a date"))
        assertNull(DateUtils.fromDateString(""))
        assertNull(DateUtils.fromDateString("-"))
        // A given pattern replaces the default, and text in another shape is refused.
        assertNull(DateUtils.fromDateString("17 May 2024", "yyyy-MM-dd"))
    }

    @Test
    fun givenPatternsAreUsed() {
        assertEquals(date(2024, Calendar.MAY, 17, 14, 5, 30), DateUtils.fromDateString("2024-05-17 14:05:30", "yyyy-MM-dd HH:mm:ss"))
        assertEquals(date(2024, Calendar.MAY, 17, 9, 30, 0), DateUtils.fromDateString("17/05/2024 09:30:00", "dd/MM/yyyy HH:mm:ss"))
        // A month-first pattern is read as given.
        assertEquals(date(2024, Calendar.MAY, 17), DateUtils.fromDateString("05-17-2024", "MM-dd-yyyy"))
        // Order dates come with 24-hour times under "hh"; they still parse.
        assertEquals(date(2024, Calendar.MAY, 17, 14, 10, 0), DateUtils.fromDateString("2024-05-17 14:10:00", "yyyy-MM-dd hh:mm:ss"))
    }

    @Test
    fun englishMonthNamesParseWhateverTheDeviceLanguage() {
        // English month abbreviations parse even though the default locale is Indonesian; "Aug"
        // differs from the Indonesian "Agu" shown below.
        Locale.setDefault(Locale("in", "ID"))
        assertEquals(date(2024, Calendar.JANUARY, 5), DateUtils.fromDateString("05-Jan-24", "dd-MMM-yy"))
        assertEquals(date(2024, Calendar.AUGUST, 5, 14, 5, 0), DateUtils.fromDateString("05-Aug-24 14:05", "dd-MMM-yy HH:mm"))
        assertEquals(date(2024, Calendar.MAY, 31), DateUtils.fromDateString("May 31, 2024", "MMM dd, yyyy"))
        assertEquals(date(2024, Calendar.DECEMBER, 1, 9, 0, 0), DateUtils.fromDateString("01-Dec-2024 09:00:00", "dd-MMM-yyyy HH:mm:ss"))
    }

    @Test
    fun displayStringsAreIndonesian() {
        val may17 = date(2024, Calendar.MAY, 17, 14, 5, 0)
        // Month names come out Indonesian without the test setting a locale: May shows as Mei and
        // August as Agu.
        assertEquals("17 Mei 2024", DateUtils.toDisplayString(may17))
        assertEquals("17 Mei", DateUtils.toDisplayString(may17, "dd MMM"))
        assertEquals("17 Agu 2024", DateUtils.toDisplayString(date(2024, Calendar.AUGUST, 17), "dd MMM yyyy"))
        assertEquals("2024-05-17", DateUtils.toDisplayString(may17, "yyyy-MM-dd"))
        // hh is the 12-hour clock, so 14:05 shows as 02:05.
        assertEquals("02:05", DateUtils.toDisplayString(may17, "hh:mm"))
        // toDateTimeString adds a 24-hour time to the default date text.
        assertEquals("17 Mei 2024 14:05", DateUtils.toDateTimeString(may17))
    }

    @Test
    fun noDateDisplaysAsEmptyText() {
        // A null date gives empty text, with or without a pattern.
        assertEquals("", DateUtils.toDisplayString(null))
        assertEquals("", DateUtils.toDisplayString(null, "dd MMM"))
    }

    @Test
    fun defaultDisplayStringReadsBack() {
        Locale.setDefault(Locale("in", "ID"))
        val birthday = date(1990, Calendar.AUGUST, 17)
        // Although the default locale is Indonesian, the month is written in English, and the same
        // pattern reads it back to the same midnight date.
        val text = DateUtils.toDefaultDisplayString(birthday, "dd-MMMM-yyyy")
        assertEquals("17-August-1990", text)
        assertEquals(birthday, DateUtils.fromDateString(text!!, "dd-MMMM-yyyy"))
    }

    @Test
    fun midnightDateIsTheLastMomentOfTheDay() {
        // The result is one millisecond before the next day starts: 18 May 00:00:00.000 minus 1 ms
        // is 17 May 23:59:59.999, whatever the input's time of day.
        val end = DateUtils.toMidnightDate(date(2024, Calendar.MAY, 17, 10, 0, 0))
        assertEquals(date(2024, Calendar.MAY, 18).time - 1, end.time)
    }
}
