/*
 * Retrofit service listing the users who contribute to a trip; Retrofit refuses a null tripId when
 * building the path.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.User
import retrofit2.http.GET
import retrofit2.http.Path
import rx.Observable

interface RestTripContributor {

    @GET("trip/{tripId}/contributor")
    fun list(@Path("tripId") tripId: Long?): Observable<List<User>>
}
