/*
 * Retrofit service paging through the rides recorded under one trip.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.Ride
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

interface RestTripRide {
    @GET("trip/{tripId}/ride")
    fun list(@Path("tripId") tripId: Long?, @Query("page") page: Int): Observable<List<Ride>>

    /**
     * A call giving only tripId and page resolves to the overload above, since Kotlin prefers the
     * candidate needing no defaults, so that call sends no size.
     */
    @GET("trip/{tripId}/ride")
    fun list(@Path("tripId") tripId: Long?, @Query("page") page: Int, @Query("size") size: Int = 10): Observable<List<Ride>>
}
