/*
 * Retrofit service paging through one user's trips, with an optional map of extra filters.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.Trip
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import rx.Observable

interface RestUserTrip {
    /**
     * The parameter called rideId fills the userId path segment, so pass the user's id.
     */
    @GET("user/{userId}/trip")
    fun list(@Path("userId") rideId: Long?, @Query("page") page: Int): Observable<List<Trip>>

    @GET("user/{userId}/trip")
    fun list(@Path("userId") rideId: Long?, @Query("page") page: Int, @QueryMap map: Map<String, String>): Observable<List<Trip>>
}
