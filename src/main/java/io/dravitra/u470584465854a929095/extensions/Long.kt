/*
 * Formats the time left between a millisecond timestamp and a starting point as hours and minutes.
 */
package io.dravitra.u470584465854a929095.extensions

import io.dravitra.u470584465854a929095.utils.TimeConverter

import java.util.Date

fun Long?.elapsedTimeString(fromMillis:Long?=Date().time):String{
    val timeDiffInMilliSecond = if(this!=null && fromMillis!=null &&this>=fromMillis) {
       this-fromMillis
    }else{
        return "00h 00m"
    }
   // Any null value or a negative span gives "00h 00m" above; otherwise 3,725,000 ms becomes 3725
   // whole seconds for TimeConverter.
   return TimeConverter.getHoursMinutes((timeDiffInMilliSecond/1000).toInt())
}
