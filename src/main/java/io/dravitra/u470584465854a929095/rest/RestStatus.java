/*
 * Retrofit endpoints for status resources: a paged list, plus creating, reading, replacing and
 * deleting one status by id. Each call returns an Observable of the parsed response.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Status;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface RestStatus {

    /**
     * The page number goes in the query string, so list(3) requests status?page=3.
     */
    @GET("status")
    Observable<List<Status>> list(@Query("page") int page);

    @POST("status")
    Observable<Status> post(@Body Status status);

    @DELETE("status/{id}")
    Observable<Void> delete(@Path("id") Long statusId);

    @GET("status/{id}")
    Observable<Status> get(@Path("id") Long statusId);

    @PUT("status/{id}")
    Observable<Status> update(@Path("id") Long statusId, @Body Status status);

}
