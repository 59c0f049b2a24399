/*
 * Passes each SnackNotificationWrapper posted on an Otto bus to the given callback.
 */
package io.dravitra.u470584465854a929095.models

import android.content.Context

import com.squareup.otto.Subscribe

class SnackNotificationListener(val context: Context, val cls: (SnackNotificationWrapper) -> Unit) {
    @Subscribe
    fun onSnackNotification(notification: SnackNotificationWrapper) {
        cls(notification)
    }
}
