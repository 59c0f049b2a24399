/*
 * Sends a Login body to the login endpoint and emits the Login the server returns.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Login;

import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

public interface RestLogin {

    @POST("login")
    Observable<Login> post(@Body Login login);
}
