/*
 * Rx predicate deciding from a notification lock whether a meet banner may go on.
 */
package io.dravitra.u470584465854a929095.fragments.home

import io.dravitra.u470584465854a929095.rest.models.RideShareNotificationLock

import rx.functions.Func1

internal object MeetUnlockedFilter :
    Func1<RideShareNotificationLock, Boolean?> {
    /**
     * Keeps only unlocked notifications; a null lock gives null, which the filter does not accept.
     */
    override fun call(lock: RideShareNotificationLock): Boolean? {
        // Maps lock true to false and lock false to true.
        return lock.lock?.not()
    }
}
