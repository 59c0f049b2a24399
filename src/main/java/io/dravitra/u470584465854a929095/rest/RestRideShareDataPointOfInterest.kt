/*
 * Attaches a point of interest to a ride share. The object goes as the body under the String
 * tracking id, and the reply is read back as a RideSharePointOfInterest.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.RideSharePointOfInterest
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path
import rx.Observable

interface RestRideShareDataPointOfInterest {

    @POST("rideshare/data/{trackingId}/poi")
    fun post(@Path("trackingId") trackingId: String, @Body pointOfInterest: RideSharePointOfInterest): Observable<RideSharePointOfInterest>
}
