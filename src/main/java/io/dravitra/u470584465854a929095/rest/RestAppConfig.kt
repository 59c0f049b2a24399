/*
 * Retrofit interface fetching an App configuration, either the default one or one chosen by
 * configId.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.App
import retrofit2.http.GET
import retrofit2.http.Path
import rx.Observable

interface RestAppConfig {

    @GET("config/default")
    fun getDefault(): Observable<App>

    @GET("config/{configId}")
    fun get(@Path("configId") configId: String): Observable<App>

}
