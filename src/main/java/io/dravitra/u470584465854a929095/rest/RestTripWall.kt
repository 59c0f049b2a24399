/*
 * Retrofit service paging through the feed entries on one trip's wall, addressed by trip id.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.Feed
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

interface RestTripWall {

    @GET("trip/{id}/wall")
    fun list(@Path("id") id: Long?, @Query("page") page: Int): Observable<List<Feed>>
}
