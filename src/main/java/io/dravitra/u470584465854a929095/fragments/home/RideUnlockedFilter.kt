/*
 * Rx predicate turning a ride notification lock into whether its banner may be offered.
 */
package io.dravitra.u470584465854a929095.fragments.home

import io.dravitra.u470584465854a929095.rest.models.RideShareNotificationLock

import rx.functions.Func1

internal object RideUnlockedFilter :
    Func1<RideShareNotificationLock, Boolean?> {
    /**
     * Same unlock test as for meets: false or null lock passes nothing through.
     */
    override fun call(lock: RideShareNotificationLock): Boolean? {
        // lock false gives true and passes; lock true gives false.
        return lock.lock?.not()
    }
}
