/*
 * Reads and saves the RideShareMeetSetting; post sends it as a body and answers with the setting
 * read from the reply.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.RideShareMeetSetting
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import rx.Observable

interface RestRideShareMeetSetting {

    @GET("rideshare/meet/setting")
    fun get(): Observable<RideShareMeetSetting>

    @POST("rideshare/meet/setting")
    fun post(@Body setting: RideShareMeetSetting): Observable<RideShareMeetSetting>
}
