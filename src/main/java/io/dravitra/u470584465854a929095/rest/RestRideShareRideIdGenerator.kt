/*
 * Retrofit service that fetches a ride id together with its URL from the server.
 */
package io.dravitra.u470584465854a929095.rest

import retrofit2.http.GET
import rx.Observable

interface RestRideShareRideIdGenerator {
    @GET("rideshare/ride/id/generator")
    fun get(): Observable<RideIdGenerator>
}
