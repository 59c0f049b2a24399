/*
 * Lists a group's photo albums page by page and creates an album in the group. The new album is
 * serialized as the request body by the Retrofit instance's converter, and the album returned by
 * the server is emitted.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.PhotoAlbum;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface RestGroupPhotoAlbum {

    @GET("group/{id}/photo/album")
    Observable<List<PhotoAlbum>> list(@Path("id") Long groupId, @Query("page") int page);

    @POST("group/{id}/photo/album")
    Observable<PhotoAlbum> post(@Path("id") Long groupId, @Body PhotoAlbum photoAlbum);

}
