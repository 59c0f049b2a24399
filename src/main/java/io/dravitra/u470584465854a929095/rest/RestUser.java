/*
 * Retrofit queries on the user collection and on one user by id. Every list overload sends GET
 * user and differs only in the query parameters it adds: page, size, a point, a bounding box, the
 * limited flag or a free filter map. listSync returns a Call rather than an Observable, so it can
 * be executed directly.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.User;
import io.dravitra.u470584465854a929095.rest.models.Users;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface RestUser {

    /**
     * Each map entry becomes its own query parameter.
     */
    @GET("user")
    Observable<Users> list(@QueryMap Map<String, String> filters);

    @GET("user")
    Observable<Users> list(@Query("page") int page,
                           @QueryMap Map<String, String> filters);

    /**
     * list(48.1, 11.5, 2, true) requests user?latitude=48.1&longitude=11.5&page=2&limited=true.
     */
    @GET("user")
    Observable<Users> list(@Query("latitude") double latitude,
                           @Query("longitude") double longitude,
                           @Query("page") int page,
                           @Query("limited") boolean limit);

    @GET("user")
    Observable<Users> list(@Query("latitude") double latitude,
                           @Query("longitude") double longitude,
                           @Query("page") int page,
                           @Query("size") int size,
                           @QueryMap Map<String, String> filters);

    /**
     * The lower values come from the lower-left corner and the upper ones from the upper-right
     * corner. The filter entries are appended after the four coordinates.
     */
    @GET("user")
    Observable<Users> list(@Query("lower_latitude") double latitudeLowerLeftCorner,
                           @Query("lower_longitude") double longitudeLowerLeftCorner,
                           @Query("upper_latitude") double latitudeUpperRightCorner,
                           @Query("upper_longitude") double longitudeUpperRightCorner,
                           @QueryMap Map<String, String> filter);

    @GET("user")
    Call<Users> listSync(@QueryMap Map<String, String> filter);

    @GET("user/{id}")
    Observable<User> get(@Path("id") Long userId);

    @GET("user")
    Observable<Users> list(@Query("page") int page, @Query("limited") boolean limit);

    @GET("user")
    Observable<Users> list(@Query("page") int page, @Query("size") int size, @QueryMap Map<String, String> filters);
}
