/*
 * Fetches one point of interest from its detail path and returns the same RideSharePointOfInterest
 * type as the plain get.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.RideSharePointOfInterest
import retrofit2.http.GET
import retrofit2.http.Path
import rx.Observable

/**
 * The full point of interest, with its owner and location filled in.
 */
interface RestPointOfInterestDetail {

    @GET("poi/{id}/detail")
    fun get(@Path("id") id: String): Observable<RideSharePointOfInterest>
}
