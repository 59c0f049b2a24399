/*
 * Retrofit service for the single search endpoint, sending the text as q with page and size. The
 * typed variants carry a default QueryMap whose type entry asks for users, groups or events and
 * parse the list as that model, while the untyped ones return the shared Base type.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.Base
import io.dravitra.u470584465854a929095.rest.models.Event
import io.dravitra.u470584465854a929095.rest.models.Group
import io.dravitra.u470584465854a929095.rest.models.User
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.QueryMap
import rx.Observable

interface RestSearch {

    @GET("search")
    fun list(@Query("q") query: String, @Query("page") page: Int, @Query("size") size: Int = 10): Observable<List<Base>>

    /**
     * Because size sits before params, passing a map without a size needs the named argument
     * params =.
     */
    @GET("search")
    fun list(@Query("q") query: String, @Query("page") page: Int, @Query("size") size: Int = 10, @QueryMap params: Map<String, String>): Observable<List<Base>>

    /**
     * Supplying params replaces the default map entirely, so a caller adding filters must put the
     * type entry in the map itself.
     */
    @GET("search")
    fun listUser(@Query("q") query: String, @Query("page") page: Int, @Query("size") size: Int = 10, @QueryMap params: Map<String, String> = mapOf("type" to "User")): Observable<List<User>>

    @GET("search")
    fun listGroup(@Query("q") query: String, @Query("page") page: Int, @Query("size") size: Int = 10, @QueryMap params: Map<String, String> = mapOf("type" to "Group")): Observable<List<Group>>

    @GET("search")
    fun listEvent(@Query("q") query: String, @Query("page") page: Int, @Query("size") size: Int = 10, @QueryMap params: Map<String, String> = mapOf("type" to "Event")): Observable<List<Event>>
}
