/*
 * Sends a text message through the default SmsManager, which splits it into as many parts as its
 * length needs.
 */
package io.dravitra.u470584465854a929095.utils

import android.telephony.SmsManager

object SMSUtils {

    fun sendMessage(message: String?, phoneNumber: String?) {
        // A null or blank message or number sends nothing, and any exception while sending is
        // printed and swallowed rather than thrown.
        if (message.isNullOrBlank() || phoneNumber.isNullOrBlank())
            return
        try {
            val smsManager = SmsManager.getDefault()
            val parts = smsManager.divideMessage(message)
            smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
