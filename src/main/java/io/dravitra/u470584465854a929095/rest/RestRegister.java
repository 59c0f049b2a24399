/*
 * Posts a User body to register and emits the User returned by the server.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.User;

import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

public interface RestRegister {

    @POST("register")
    Observable<User> post(@Body User registerUser);

}
