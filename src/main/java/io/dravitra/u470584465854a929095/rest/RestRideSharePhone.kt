/*
 * Lists the stored contact phones and saves one per call as a body, answering with the
 * RideSharePhone read from the reply.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.RideSharePhone
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import rx.Observable

/**
 * The emergency contact phones (up to three positions) that ride share SMS go to.
 */
interface RestRideSharePhone {

    @GET("rideshare/phone")
    fun list(): Observable<List<RideSharePhone>>

    @POST("rideshare/phone")
    fun post(@Body rideSharePhone: RideSharePhone): Observable<RideSharePhone>
}
