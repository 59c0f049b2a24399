/*
 * Passes each BusType1 posted on an Otto bus to the given callback.
 */
package io.dravitra.u470584465854a929095.models

import com.squareup.otto.Subscribe

class BusType1Listener<in T, R>(val cls: (R) -> Unit) {
    @Subscribe
    fun onBusType1(notification: BusType1<R>) {
        cls(notification.value)
    }
}
