/*
 * Retrofit service for trips keyed by a numeric id: paged listing with optional extra filters,
 * plus fetch, create by POST, replace by PUT and delete.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.Trip
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import rx.Observable

interface RestTrip {
    @GET("trip")
    fun list(@Query("page") page: Int): Observable<List<Trip>>

    /**
     * Each map entry becomes an extra query parameter sent alongside page.
     */
    @GET("trip")
    fun list(@Query("page") page: Int, @QueryMap map: Map<String, String>): Observable<List<Trip>>

    /**
     * Marked operator so callers can write restTrip[tripId] for this request.
     */
    @GET("trip/{tripId}")
    operator fun get(@Path("tripId") tripId: Long): Observable<Trip>

    @POST("trip")
    fun post(@Body trip: Trip): Observable<Trip>

    @PUT("trip/{tripId}")
    fun put(@Path("tripId") tripId: Long, @Body trip: Trip): Observable<Trip>

    @DELETE("trip/{tripId}")
    fun delete(@Path("tripId") tripId: Long): Observable<Void>
}
