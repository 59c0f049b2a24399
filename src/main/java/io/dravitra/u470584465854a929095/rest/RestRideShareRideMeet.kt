/*
 * Retrofit service listing the meet records attached to one ride-share ride, addressed by its
 * string ride id.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.RideShareMeet
import retrofit2.http.GET
import retrofit2.http.Path
import rx.Observable

interface RestRideShareRideMeet {

    @GET("rideshare/ride/{rideId}/meet")
    fun list(@Path("rideId") rideId: String): Observable<List<RideShareMeet>>
}
