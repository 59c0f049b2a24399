/*
 * Date extensions that only pass the receiver to TimeAgo or DateParser, so all formatting and
 * offset logic stays in those utilities. The relative-time calls also take a context, and the rest
 * need only the date. None of them change the Date or keep any state.
 */
package io.dravitra.u470584465854a929095.extensions

import android.content.Context

import io.dravitra.u470584465854a929095.utils.DateParser
import io.dravitra.u470584465854a929095.utils.TimeAgo

import java.util.Date

/**
 * The generic bound accepts any Context subtype, such as an Activity, without a cast.
 */
fun <T : Context> Date.getTimeAgo(context: T): String{
    return TimeAgo.getTimeAgo(this, context)
}

fun <T : Context> Date.getTimeAgoWithoutAgo(context: T): String{
    return TimeAgo.getTimeAgoWithoutAgo(this, context)
}

/**
 * Unlike the other helpers, this one passes the epoch milliseconds from getTime() rather than the
 * Date object.
 */
fun Date.getTimeDistanceInMinutesWithOffset(): Int {
    return TimeAgo.getTimeDistanceInMinutesWithOffset(getTime())
}

fun Date.getLocalDate(): Date {
    return DateParser.getLocalDate(this)
}

fun Date.humanDate(): String {
    return DateParser.humanDate(this)
}

fun Date.humanDateDayMonthYear(): String {
    return DateParser.humanDateDayMonthYear(this)
}

fun Date.humanDateHourMinute(): String {
    return DateParser.humanDateHourMinute(this)
}

fun Date.humanDateHourMinuteSecond(): String {
    return DateParser.humanDateHourMinuteSecond(this)
}

fun Date.humanDateDay(): String {
    return DateParser.humanDateDay(this)
}

fun Date.humanDateMonth(): String {
    return DateParser.humanDateMonth(this)
}

fun Date.humanDayOfWeekDayMonthYear(): String {
    return DateParser.humanDayOfWeekDayMonthYear(this)
}
