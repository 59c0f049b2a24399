/*
 * Reads, lists, creates and updates groups. Unlike events, list has only the paged form with a
 * filters map, so a caller without filters passes an empty map, because Retrofit rejects a null
 * one.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Group;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import rx.Observable;

/**
 * Groups; the map forms send each entry as an extra query parameter (e.g. limited=false).
 */
public interface RestGroup {

    @GET("group/{id}")
    Observable<Group> get(@Path("id") Long groupId);

    /**
     * The entries of params are appended to the id path as query parameters.
     */
    @GET("group/{id}")
    Observable<Group> get(@Path("id") Long groupId, @QueryMap Map<String, String> params);

    @GET("group")
    Observable<List<Group>> list(@Query("page") int page, @Query("size") int size,
                                 @QueryMap Map<String, String> filters);

    @POST("group")
    Observable<Group> post(@Body Group group);

    @PUT("group/{id}")
    Observable<Group> put(@Path("id") Long groupId, @Body Group group);
}
