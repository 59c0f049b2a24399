/*
 * Retrofit service that POSTs with no body to a ride's meet consume endpoint; the Void result only
 * signals success or failure.
 */
package io.dravitra.u470584465854a929095.rest

import retrofit2.http.POST
import retrofit2.http.Path
import rx.Observable

interface RestRideShareRideMeetConsume {

    @POST("rideshare/ride/{rideId}/meet/consume")
    fun post(@Path("rideId") rideId: String): Observable<Void>
}
