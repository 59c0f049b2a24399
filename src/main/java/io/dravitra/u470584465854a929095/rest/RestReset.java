/*
 * Posts a Reset body to the reset endpoint and emits the Reset the server returns.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Reset;

import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

public interface RestReset {

    @POST("reset")
    Observable<Reset> post(@Body Reset reset);
}
