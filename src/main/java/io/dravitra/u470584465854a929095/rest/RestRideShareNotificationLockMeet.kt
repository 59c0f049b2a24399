/*
 * Reads and sets the meet notification lock. Neither call sends a body, and both answer with a
 * RideShareNotificationLock, so reading and setting give the same type.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.RideShareNotificationLock
import retrofit2.http.GET
import retrofit2.http.POST
import rx.Observable

/**
 * The lock that keeps the meet notification from showing again too soon; post sets it.
 */
interface RestRideShareNotificationLockMeet {

    @GET("rideshare/notification/lock/meet")
    fun get(): Observable<RideShareNotificationLock>

    @POST("rideshare/notification/lock/meet")
    fun post(): Observable<RideShareNotificationLock>
}
