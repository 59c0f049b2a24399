/*
 * Gets, creates, replaces and deletes photo albums addressed by id under photo/album, and lists
 * albums a page at a time. The second get overload adds arbitrary query parameters from the
 * relations map, one key=value per entry, so {a: b} yields ?a=b.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.PhotoAlbum;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface RestPhotoAlbum {

    @GET("photo/album/{id}")
    Observable<PhotoAlbum> get(@Path("id") Long photoAlbumId);

    /**
     * Retrofit throws for a null map or a null key or value inside it, so pass an empty map when
     * there are no extra parameters.
     */
    @GET("photo/album/{id}")
    Observable<PhotoAlbum> get(@Path("id") Long photoAlbumId, @QueryMap Map<String, String> relations);

    @GET("photo/album")
    Observable<List<PhotoAlbum>> list(@Query("page") int page);

    @POST("photo/album")
    Observable<PhotoAlbum> post(@Body PhotoAlbum photoAlbum);

    @PUT("photo/album/{id}")
    Observable<PhotoAlbum> update(@Path("id") Long photoAlbumId, @Body PhotoAlbum photoAlbum);

    @DELETE("photo/album/{id}")
    Observable<Void> delete(@Path("id") Long photoAlbumId);

}
