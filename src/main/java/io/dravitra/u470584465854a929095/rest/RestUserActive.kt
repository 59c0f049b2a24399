/*
 * Retrofit service fetching the whole, unpaged list of active users.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.User
import retrofit2.http.GET
import rx.Observable

interface RestUserActive {

    @GET("user/active")
    fun list(): Observable<List<User>>
}
