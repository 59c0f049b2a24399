/*
 * Turns a count of seconds into display strings. Two methods give fixed, zero-padded
 * hour/minute/second forms, and one builds a localized days-and-hours phrase from string resources
 * that can return null.
 */
package io.dravitra.u470584465854a929095.utils

import android.content.Context
import io.dravitra.u470584465854a929095.R

object TimeConverter {

    fun getHoursMinutesSeconds(seconds: Int): String {
        val hours = seconds / 3600
        // Minutes and seconds come from the remainder after whole hours. For example, 3725 gives
        // "01h 02m 05s". Hours are not capped at 24 and grow past two digits.
        val minutes: Int = seconds % 3600 / 60
        val sec: Int = seconds % 60
        return String.format("%02dh %02dm %02ds", hours, minutes, sec)
    }

    fun getHoursMinutes(seconds: Int): String {
        val hours = seconds / 3600
        val minutes: Int = seconds % 3600 / 60
        return String.format("%02dh %02dm", hours, minutes)
    }

    fun getDaysHours(context: Context, seconds: Long): String? {
        val days = seconds / 86400
        val hours: Long = seconds % 86400 / 3600
        // The count picks the plural or singular resource, and zero days yields null so that part
        // is dropped. %2d pads one digit with a space, which trim removes.
        val stringDays = when {
            days > 1 -> String.format(
                    "%2d %s", days, context.getString(R.string.days)
            )
            days == 1L -> String.format(
                    "%2d %s", days, context.getString(R.string.day)
            )
            else -> null
        }?.trim()

        val stringHours = when {
            hours > 1 -> String.format(
                    "%2d %s", hours, context.getString(R.string.hours)
            )
            hours == 1L -> String.format(
                    "%2d %s", hours, context.getString(R.string.hour)
            )
            else -> null
        }?.trim()
        // For example, 90000 s joins "1 day" and "1 hour" with the "and" resource. Anything under
        // one hour returns null.
        return when {
            stringDays != null && stringHours != null -> "$stringDays ${context.getString(R.string.and)} $stringHours"
            stringDays != null -> "$stringDays"
            stringHours != null -> "$stringHours"
            else -> null
        }
    }
}
