/*
 * Searches places by the text in the q query parameter, which Retrofit URL-encodes before sending.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.Place
import retrofit2.http.GET
import retrofit2.http.Query
import rx.Observable

/**
 * Place (address) search; the server decides how many places come back.
 */
interface RestPlace {

    @GET("place")
    fun list(@Query("q") query: String): Observable<List<Place>>
}
