/*
 * Retrofit service for the steps nested under one trip: paged listing, optionally filtered by
 * extra query parameters, plus fetch, create, replace and delete of a single step. Every path
 * carries the numeric trip id, while a step is addressed by a string id, so single-step calls need
 * both.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.TripStep
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import rx.Observable

interface RestTripStep {
    @GET("trip/{tripId}/step")
    fun list(@Path("tripId") tripId: Long, @Query("page") page: Int): Observable<List<TripStep>>

    /**
     * Each map entry is added as a query parameter next to page.
     */
    @GET("trip/{tripId}/step")
    fun list(@Path("tripId") tripId: Long, @Query("page") page: Int, @QueryMap map: Map<String, String>): Observable<List<TripStep>>

    @GET("trip/{tripId}/step/{stepId}")
    fun get(@Path("tripId") tripId: Long, @Path("stepId") stepId: String): Observable<TripStep>

    /**
     * The path has no step id; the server's reply is parsed as the resulting step.
     */
    @POST("trip/{tripId}/step")
    fun post(@Path("tripId") tripId: Long, @Body tripStep: TripStep): Observable<TripStep>

    @PUT("trip/{tripId}/step/{stepId}")
    fun put(@Path("tripId") tripId: Long, @Path("stepId") stepId: String, @Body tripStep: TripStep): Observable<TripStep>

    @DELETE("trip/{tripId}/step/{stepId}")
    fun delete(@Path("tripId") tripId: Long, @Path("stepId") stepId: String): Observable<Void>
}
