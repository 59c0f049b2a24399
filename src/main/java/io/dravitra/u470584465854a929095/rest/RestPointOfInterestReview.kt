/*
 * Lists the reviews of a point of interest and posts one as a JSON body, answering with the stored
 * review.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.RideShareReview
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import rx.Observable

interface RestPointOfInterestReview {

    @GET("poi/{id}/review")
    fun list(@Path("id") id: String): Observable<List<RideShareReview>>

    @POST("poi/{id}/review")
    fun post(@Path("id") id: String, @Body review: RideShareReview): Observable<RideShareReview>
}
