/*
 * Retrofit service paging through the events of one user, addressed by numeric id.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.Event
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import rx.Observable

interface RestUserEvent {

    @GET("user/{id}/event")
    fun list(@Path("id") id: Long?, @Query("page") page: Int): Observable<List<Event>>

    /**
     * The params entries are appended as extra query parameters beside page.
     */
    @GET("user/{id}/event")
    fun list(@Path("id") id: Long?, @Query("page") page: Int, @QueryMap params: Map<String, String>): Observable<List<Event>>
}
