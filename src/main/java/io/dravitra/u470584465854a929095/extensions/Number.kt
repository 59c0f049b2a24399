/*
 * Number extensions that take a Context and return a String, treating the receiver as seconds when
 * converting it to days.
 */
package io.dravitra.u470584465854a929095.extensions

import android.content.Context

import java.util.concurrent.TimeUnit

fun Number.secondstoDaysMinutesSeconds(context:Context): String {
    val days = TimeUnit.SECONDS.toDays(toLong())
    return ""
}

fun Number.secondsToConvenientString(context:Context):String{
    return ""
}
