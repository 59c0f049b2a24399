/*
 * Converts between the server's date strings and Date values, and formats Dates as readable text.
 */
package io.dravitra.u470584465854a929095.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The server writes UTC times as "yyyy-MM-dd'T'HH:mm:ss'Z'"; the 'Z' is read as a plain character,
 * so a parsed Date carries the UTC wall clock in the device zone. getLocalDate shifts it to the
 * device's own time and getLocalDateReverse undoes that before sending.
 */
object DateParser {
    const val ISO_8601 = "yyyy-MM-dd'T'HH:mm:ss'Z'"

    /**
     * Uses the device locale, so month and weekday names follow its language. A new formatter per
     * call means no SimpleDateFormat, which is not thread-safe, is ever shared.
     */
    private fun format(pattern: String, date: Date): String = SimpleDateFormat(pattern, Locale.getDefault()).format(date)

    /**
     * Locale.US keeps the digits readable whatever the device language; an unparsable string
     * throws ParseException.
     */
    @JvmStatic
    fun parse(date: String): Date = SimpleDateFormat(ISO_8601, Locale.US).parse(date)!!

    /**
     * A null date stands for now.
     */
    @JvmStatic
    fun getLocalDate(date: Date?): Date {
        val time = (date ?: Date()).time
        // Adds the device zone's offset at that instant; for example, 10:00 from the server on a
        // UTC+2 device becomes 12:00.
        return Date(time + TimeZone.getDefault().getOffset(time))
    }

    @JvmStatic
    fun getLocalDateReverse(date: Date?): Date {
        val time = (date ?: Date()).time
        // Subtracts the same offset, so 12:00 local on a UTC+2 device goes back to 10:00 before
        // sending.
        return Date(time - TimeZone.getDefault().getOffset(time))
    }

    /**
     * A local date written as the server's UTC ISO-8601 string, e.g. for search parameters.
     */
    @JvmStatic
    fun iso8601WithLocalDate(date: Date): String {
        val sdf = SimpleDateFormat(ISO_8601, Locale.US)
        // Formats in UTC instead of the device zone, so the written fields are the UTC clock of
        // the instant.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(date)
    }

    @JvmStatic
    fun humanDate(date: Date): String = format("dd/MM/yyyy HH:mm", date)

    @JvmStatic
    fun humanDateDayMonthYear(date: Date): String = format("dd/MM/yyyy", date)

    @JvmStatic
    fun humanDateHourMinute(date: Date): String = format("HH:mm", date)

    @JvmStatic
    fun humanDateHourMinuteSecond(date: Date): String = format("HH:mm:ss", date)

    @JvmStatic
    fun humanDateDay(date: Date): String = format("dd", date)

    @JvmStatic
    fun humanDateMonth(date: Date): String = format("MMM", date)

    @JvmStatic
    fun humanDayOfWeekDayMonthYear(date: Date): String = format("EEEE d MMMM yyyy", date)
}
