/*
 * Retrofit service fetching ride-share distance data for one user, addressed by a numeric user id
 * in the path.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.RideShareUserDistance
import retrofit2.http.GET
import retrofit2.http.Path
import rx.Observable

interface RestRideShareUserDistance {

    @GET("rideshare/user/{userId}/distance")
    fun get(@Path("userId") userId: Long): Observable<RideShareUserDistance>
}
