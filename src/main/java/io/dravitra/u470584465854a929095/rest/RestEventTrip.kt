/*
 * Reads one page of an event's trips, with the event id in the path and the page number as a query
 * parameter.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.Trip
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

interface RestEventTrip {
    @GET("event/{eventId}/trip")
    fun list(@Path("eventId") eventId: Long?, @Query("page") page: Int): Observable<List<Trip>>
}
