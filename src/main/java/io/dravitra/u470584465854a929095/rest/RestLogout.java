/*
 * Posts an empty request to logout; with no response body, subscribers act only on completion or
 * error.
 */
package io.dravitra.u470584465854a929095.rest;

import retrofit2.http.POST;

import rx.Observable;

public interface RestLogout {

    @POST("logout")
    Observable<Void> post();

}
