/*
 * Calls for likes on one status: listing them, adding a like with a bodiless POST, and removing it
 * with a DELETE on the same path, which carries no like id.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Like;

import java.util.List;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

public interface RestStatusLike {

    @GET("status/{id}/like")
    Observable<List<Like>> list(@Path("id") Long statusId);

    @POST("status/{id}/like")
    Observable<Like> post(@Path("id") Long statusId);

    @DELETE("status/{id}/like")
    Observable<Void> delete(@Path("id") Long statusId);

}
