/*
 * Likes a photo with POST, which emits the Like, removes it with DELETE on the same URL, and lists
 * every Like on the photo without paging.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Like;

import java.util.List;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

public interface RestPhotoLike {

    @POST("photo/{id}/like")
    Observable<Like> post(@Path("id") Long photoId);

    @DELETE("photo/{id}/like")
    Observable<Void> delete(@Path("id") Long photoId);

    @GET("photo/{id}/like")
    Observable<List<Like>> list(@Path("id") Long photoId);
}
