/*
 * Retrofit interface for the account resource: GET reads the User, PUT sends an edited User and
 * returns one, and account/delete posts Login credentials and expects an empty body back.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.Login
import io.dravitra.u470584465854a929095.rest.models.User
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import rx.Observable

interface RestAccount {

    @GET("account")
    fun get(): Observable<User>

    @PUT("account")
    fun put(@Body user: User): Observable<User>

    @POST("account/delete")
    fun delete(@Body login: Login): Observable<Void?>

}
