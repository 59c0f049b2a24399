/*
 * Calls for a user's friends under user/{userId}/friend. Listing is paged, with an optional size
 * and filter map. POST and DELETE on the same path take only the user id.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.User;

import java.util.List;
import java.util.Map;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface RestUserFriend {

    @GET("user/{userId}/friend")
    Observable<List<User>> list(@Path("userId") Long userId, @Query("page") int page);

    @GET("user/{userId}/friend")
    Observable<List<User>> list(@Path("userId") Long userId, @Query("page") int page, @Query("size") int size, @QueryMap Map<String, String> filters);

    @GET("user/{userId}/friend")
    Observable<List<User>> list(@Path("userId") Long userId, @Query("page") int page, @Query("size") int size);

    /**
     * No body is sent; the target is given only by userId in the path.
     */
    @POST("user/{userId}/friend")
    Observable<User> post(@Path("userId") Long userId);

    @DELETE("user/{userId}/friend")
    Observable<Void> delete(@Path("userId") Long userId);
}
