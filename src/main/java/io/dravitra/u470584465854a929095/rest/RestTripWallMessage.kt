/*
 * Retrofit service for text messages on a trip's wall: paged listing, posting, editing and
 * deleting. Messages go up as TextWallMessage bodies but come back parsed as Feed entries.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.Feed
import io.dravitra.u470584465854a929095.rest.models.TextWallMessage
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

interface RestTripWallMessage {

    @GET("trip/{tripId}/wall/message")
    fun list(@Path("tripId") tripId: Long?, @Query("page") page: Int): Observable<List<Feed>>

    @POST("trip/{tripId}/wall/message")
    fun post(@Path("tripId") tripId: Long?, @Body message: TextWallMessage): Observable<Feed>

    /**
     * PUT sends the whole message as the new body; both ids are nullable in Kotlin, yet Retrofit
     * fails to build the request when either is null.
     */
    @PUT("trip/{tripId}/wall/message/{messageId}")
    fun update(@Path("tripId") tripId: Long?, @Path("messageId") messageId: Long?, @Body message: TextWallMessage): Observable<Feed>

    @DELETE("trip/{tripId}/wall/message/{messageId}")
    fun delete(@Path("tripId") tripId: Long?, @Path("messageId") messageId: Long?): Observable<Void>
}
