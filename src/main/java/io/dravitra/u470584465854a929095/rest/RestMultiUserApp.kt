/*
 * Lists the app memberships of one user, addressed by a String config id and a Long user id, both
 * in the path.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.MultiAppUser
import retrofit2.http.GET
import retrofit2.http.Path
import rx.Observable

/**
 * Served by the app backend: the apps that one user account belongs to.
 */
interface RestMultiUserApp {

    @GET("config/{configId}/user/{userId}/apps")
    fun list(@Path("configId") configId: String, @Path("userId") userId: Long): Observable<List<MultiAppUser>>
}
