/*
 * Retrofit service for ride-share rides keyed by a string id: list all, fetch one, replace one by
 * PUT, or delete one, each as an RxJava Observable of the parsed response.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.RideShareRide
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import rx.Observable

interface RestRideShareRide {

    @GET("rideshare/ride")
    fun list(): Observable<List<RideShareRide>>

    @GET("rideshare/ride/{rideId}")
    fun get(@Path("rideId") rideId: String): Observable<RideShareRide>

    @PUT("rideshare/ride/{rideId}")
    fun put(@Path("rideId") rideId: String, @Body rideShareRide: RideShareRide): Observable<RideShareRide>

    /**
     * Void means no body is parsed, so callers only see completion or an error.
     */
    @DELETE("rideshare/ride/{rideId}")
    fun delete(@Path("rideId") rideId: String): Observable<Void>
}
