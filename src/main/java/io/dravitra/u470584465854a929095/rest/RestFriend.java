/*
 * Reads one page of friends as User objects, with page and size sent as query parameters.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.User;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Friends of the signed-in account.
 */
public interface RestFriend {

    @GET("friend")
    Observable<List<User>> list(@Query("page") int page, @Query("size") int size);
}
