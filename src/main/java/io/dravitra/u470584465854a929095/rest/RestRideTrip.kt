/*
 * Retrofit service paging through the trips linked to one ride.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.Trip
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

interface RestRideTrip {
    @GET("ride/{rideId}/trip")
    fun list(@Path("rideId") rideId: Long?, @Query("page") page: Int): Observable<List<Trip>>

    /**
     * A call giving only rideId and page resolves to the overload above, since Kotlin prefers the
     * candidate needing no defaults, so that call sends no size at all.
     */
    @GET("ride/{rideId}/trip")
    fun list(@Path("rideId") rideId: Long?, @Query("page") page: Int, @Query("size") size: Int = 10): Observable<List<Trip>>
}
