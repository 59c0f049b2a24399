/*
 * Retrofit service paging through the rides of one user, addressed by numeric id.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.Ride
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import rx.Observable

interface RestUserRide {

    @GET("user/{id}/ride")
    fun list(@Path("id") id: Long?, @Query("page") page: Int): Observable<List<Ride>>

    /**
     * The params entries are appended as extra query parameters beside page.
     */
    @GET("user/{id}/ride")
    fun list(@Path("id") id: Long?, @Query("page") page: Int, @QueryMap params: Map<String, String>): Observable<List<Ride>>
}
