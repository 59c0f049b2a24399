/*
 * Retrofit service paging through a user's points of interest, parsed as ride-share
 * point-of-interest models.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.RideSharePointOfInterest
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

interface RestUserPointOfInterest {

    @GET("user/{userId}/poi")
    fun list(@Path("userId") userId: Long?, @Query("page") page: Int): Observable<List<RideSharePointOfInterest>>
}
