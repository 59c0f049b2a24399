/*
 * Overloads that each GET user/{userId}/group, the groups of one user. They differ in whether
 * page, size and a filter map are added to the query string.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Group;

import java.util.List;
import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface RestUserGroup {

    @GET("user/{userId}/group")
    Observable<List<Group>> list(@Path("userId") Long userId);

    /**
     * Each filter map entry becomes its own query parameter after page.
     */
    @GET("user/{userId}/group")
    Observable<List<Group>> list(@Path("userId") Long userId, @Query("page") int page, @QueryMap Map<String, String> filters);

    @GET("user/{userId}/group")
    Observable<List<Group>> list(@Path("userId") Long userId, @QueryMap Map<String, String> filters);

    @GET("user/{userId}/group")
    Observable<List<Group>> list(@Path("userId") Long userId, @Query("page") int page, @Query("size") int size);
}
