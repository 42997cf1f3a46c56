package com.sydarix.app.utils

import com.sydarix.app.data.preferences.PreferenceUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Dates are stored as "yyyy-MM-dd" (what the DAOs compare with SQLite's DATE and strftime) and
 * times as "yyyy-MM-dd HH:mm:ss", so both sort as text. Ages count from the date of birth: day 0
 * is the date of birth and week 0 holds days 0 to 6.
 */
object DateUtils {

    val FORMAT_YYYY_MM_DD = "yyyy-MM-dd"
    private const val FORMAT_TIME = "yyyy-MM-dd HH:mm:ss"
    private const val FORMAT_MONTH = "yyyy-MM"
    private const val FORMAT_DISPLAY = "dd/MM/yyyy"
    private const val FORMAT_DISPLAY_TIME = "dd/MM/yyyy hh:mm a"
    private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

    private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.ENGLISH)

    /**
     * Day arithmetic runs in UTC, so a daylight-saving change never makes a day 23 hours long.
     */
    private fun utc(pattern: String) = format(pattern).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun shifted(field: Int, amount: Int): String {
        val calendar = Calendar.getInstance()
        calendar.add(field, amount)
        return format(FORMAT_YYYY_MM_DD).format(calendar.time)
    }

    fun today(): String = format(FORMAT_YYYY_MM_DD).format(Date())

    fun now(): String = format(FORMAT_TIME).format(Date())

    fun thisMonth(): String = format(FORMAT_MONTH).format(Date())

    fun weekAgo(): String = shifted(Calendar.DAY_OF_YEAR, -7)

    fun monthAgo(months: Int = 1): String = shifted(Calendar.MONTH, -months)

    /**
     * "2024-03" gives "March 2024"; a value that is not a month comes back unchanged.
     */
    fun formatMonth(month: String): String = reformat(month, FORMAT_MONTH, "MMMM yyyy")

    fun parseDateToddMMyyyy(date: String): String = reformat(date, FORMAT_YYYY_MM_DD, FORMAT_DISPLAY)

    fun parseDateToddMMyyyyTT(time: String): String = reformat(time, FORMAT_TIME, FORMAT_DISPLAY_TIME)

    private fun reformat(value: String, from: String, to: String): String =
        try {
            format(to).format(format(from).parse(value)!!)
        } catch (e: ParseException) {
            value
        }

    /**
     * Whole days from dob to date, e.g. "2024-01-01" to "2024-01-15" gives 14.
     */
    fun ageDaysFromDate(dob: String, date: String): Int {
        val parser = utc(FORMAT_YYYY_MM_DD)
        return ((parser.parse(date)!!.time - parser.parse(dob)!!.time) / DAY_MILLIS).toInt()
    }

    fun ageDaysFromDate(dob: String): Int = ageDaysFromDate(dob, today())

    fun ageWeeksFromDate(dob: String, date: String): Int = Math.floorDiv(ageDaysFromDate(dob, date), 7)

    fun ageWeeksFromDate(dob: String): Int = ageWeeksFromDate(dob, today())

    fun toWeeks(dob: String): Int = ageWeeksFromDate(dob)

    /**
     * Age today as weeks and days, e.g. "2 Weeks 3 Days".
     */
    fun toAge(date: String): String {
        val days = ageDaysFromDate(date)
        val weeks = Math.floorDiv(days, 7)
        val rest = Math.floorMod(days, 7)
        return "$weeks ${if (weeks == 1) "Week" else "Weeks"} $rest ${if (rest == 1) "Day" else "Days"}"
    }

    /**
     * Days since date, or 0 when date is not a stored date (e.g. "").
     */
    fun getDays(date: String): Int =
        try {
            ageDaysFromDate(date)
        } catch (e: ParseException) {
            0
        }

    private fun dateFromAgeDays(dob: String, day: Int, pattern: String): String {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.time = utc(FORMAT_YYYY_MM_DD).parse(dob)!!
        calendar.add(Calendar.DAY_OF_YEAR, day)
        return utc(pattern).format(calendar.time)
    }

    /**
     * The stored date of age day `day`, e.g. day 14 of "2024-01-01" is "2024-01-15".
     */
    fun rawDateFromAgeDays(dob: String, day: Int): String = dateFromAgeDays(dob, day, FORMAT_YYYY_MM_DD)

    fun simpleDateFromAgeDays(dob: String, day: Int): String = dateFromAgeDays(dob, day, FORMAT_DISPLAY)

    /**
     * The date on which the flock reaches age `weeks`.
     */
    fun dateFromAge(dob: String, weeks: Int): String = simpleDateFromAgeDays(dob, weeks * 7)

    fun getDateFromAge(dob: String, week: Int, day: Int): String = simpleDateFromAgeDays(dob, week * 7 + day)

    /**
     * Week number to its days 0..6, from week 0 to the week after the one that holds the close date
     * (today while the batch is open).
     */
    fun getTimeLine(dob: String, closeDate: String?): Map<Int, List<Int>> {
        val lastWeek = ageWeeksFromDate(dob, closeDate ?: today()) + 1
        return (0..lastWeek).associateWith { (0..6).toList() }
    }

    /**
     * Age days from 0 to the close date (today while the batch is open). The timeline is the same
     * for every batch type; the type only picks the targets drawn along it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getDailyTimeline(dob: String, closeDate: String?, type: String): List<Int> =
        (0..ageDaysFromDate(dob, closeDate ?: today())).toList()

    @Suppress("UNUSED_PARAMETER")
    fun getWeeklyTimeline(dob: String, closeDate: String?, type: String): List<Int> =
        (0..ageWeeksFromDate(dob, closeDate ?: today())).toList()

    /**
     * True when time (as [now] writes it) is later than the last log time kept in preferences.
     */
    fun cameAfter(time: String): Boolean =
        try {
            val last = PreferenceUtils.lastLogTime.trim()
            val lastTime = try {
                format("yyyy-MM-dd hh:mm a").parse(last)
            } catch (e: ParseException) {
                format(FORMAT_TIME).parse(last)
            }
            format(FORMAT_TIME).parse(time)!!.after(lastTime)
        } catch (e: ParseException) {
            false
        }
}
