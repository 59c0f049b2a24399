/*
 * Reads and saves the RideShareFuzz setting; post sends it as a body and answers with the object
 * read from the reply.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.RideShareFuzz
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import rx.Observable

interface RestRideShareFuzz {

    @GET("rideshare/fuzz")
    fun get(): Observable<RideShareFuzz>

    @POST("rideshare/fuzz")
    fun post(@Body fuzz: RideShareFuzz): Observable<RideShareFuzz>
}
