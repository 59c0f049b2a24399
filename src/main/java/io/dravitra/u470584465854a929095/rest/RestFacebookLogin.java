/*
 * Posts a Login body to the login/facebook path and reads the reply back as a Login.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Login;

import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

/**
 * Login with a Facebook access token; the reply carries the session token like RestLogin.
 */
public interface RestFacebookLogin {

    @POST("login/facebook")
    Observable<Login> post(@Body Login login);
}
