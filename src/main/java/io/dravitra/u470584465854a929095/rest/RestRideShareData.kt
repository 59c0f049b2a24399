/*
 * Reads and uploads ride share tracking points under a String tracking id. Both get forms share
 * one path and differ only by the timestamp query. post sends one point per call as a body.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.RideShareData
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

/**
 * Tracking points of a ride share, keyed by its String tracking id.
 */
interface RestRideShareData {

    /**
     * Returns every point stored for trackingId.
     */
    @GET("rideshare/data/{trackingId}")
    fun get(@Path("trackingId") trackingId: String): Observable<List<RideShareData>>

    /**
     * Only the points recorded after timestamp; a null timestamp sends no filter.
     */
    @GET("rideshare/data/{trackingId}")
    fun get(@Path("trackingId") trackingId: String, @Query("timestamp") timestamp: Long?): Observable<List<RideShareData>>

    /**
     * The stored point is echoed back, so the caller can drop it from its pending list.
     */
    @POST("rideshare/data")
    fun post(@Body rideShareData: RideShareData): Observable<RideShareData>
}
