/*
 * Retrofit service fetching the unpaged list of users currently riding.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.User
import retrofit2.http.GET
import rx.Observable

interface RestUserRiding {

    @GET("user/riding")
    fun list(): Observable<List<User>>
}
