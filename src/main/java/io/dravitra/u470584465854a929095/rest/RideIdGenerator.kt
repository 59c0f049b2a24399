/*
 * Holds a ride id with its URL and builds the SMS texts that announce starting or stopping
 * tracking.
 */
package io.dravitra.u470584465854a929095.rest

import android.content.Context
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.toEmoji

data class RideIdGenerator(val id: String, val url: String) {
    /**
     * Joins the localized message, the URL and the emoji that toEmoji builds from the code point,
     * separated by spaces.
     */
    fun getStartSMSMessage(context: Context) = "${context.getString(R.string.start_sms_tracking_message)} $url ${0x1F44D.toEmoji()}"

    fun getStopSMSMessage(context: Context) = "${context.getString(R.string.stop_sms_tracking_message)} $url ${0x1F44D.toEmoji()}"
}
