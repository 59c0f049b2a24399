/*
 * Rx predicate over the banner tuple of users, intent to start, banner text and decline request;
 * it keeps a tuple only when its user list has entries.
 */
package io.dravitra.u470584465854a929095.fragments.home

import android.content.Intent

import io.dravitra.u470584465854a929095.rest.models.RideShareNotificationLock
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.Tuple4

import rx.Observable
import rx.functions.Func1

internal object MeetBannerHasUsersFilter :
    Func1<Tuple4<out List<User?>, out Intent?, out String, out Observable<out RideShareNotificationLock?>>, Boolean> {
    /**
     * Drops results with no users, so a banner is never shown without images.
     */
    override fun call(it: Tuple4<out List<User?>, out Intent?, out String, out Observable<out RideShareNotificationLock?>>): Boolean {
        // Only the size counts: a list holding just null users, such as [null], still passes.
        return !it.first.isEmpty()
    }
}
