/*
 * Calls for likes on one URL tag: listing, a bodiless POST to add a like and a DELETE on the same
 * path to remove it.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Like;

import java.util.List;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

public interface RestURLTagLike {

    @GET("urltag/{id}/like")
    Observable<List<Like>> list(@Path("id") Long urlTagId);

    @POST("urltag/{id}/like")
    Observable<Like> post(@Path("id") Long urlTagId);

    @DELETE("urltag/{id}/like")
    Observable<Void> delete(@Path("id") Long urlTagId);

}
