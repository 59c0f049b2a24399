/*
 * Calls for a user's photo albums: a paged list, and a single album addressed by both the user id
 * and the album id.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.PhotoAlbum;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface RestUserPhotoAlbum {

    @GET("user/{userId}/photo/album")
    Observable<List<PhotoAlbum>> list(@Path("userId") Long userId, @Query("page") int page);

    @GET("user/{userId}/photo/album/{id}")
    Observable<PhotoAlbum> get(@Path("userId") Long userId, @Path("id") Long id);

}
