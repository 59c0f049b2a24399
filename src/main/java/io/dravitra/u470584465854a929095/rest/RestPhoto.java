/*
 * Handles photos that are not scoped to a group or ride: fetch one by id, list a page, delete by
 * id, and upload. The four multipart overloads of POST photo add album and tag_entities, then
 * message, then access_control parts in turn. Uploads emit a Feed item rather than the Photo
 * itself.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Feed;
import io.dravitra.u470584465854a929095.rest.models.Photo;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface RestPhoto {

    @GET("photo/{id}")
    Observable<Photo> get(@Path("id") Long photoId);

    @GET("photo")
    Observable<List<Photo>> list(@Query("page") int page);

    @DELETE("photo/{id}")
    Observable<Void> delete(@Path("id") Long photoId);

    @Multipart
    @POST("photo")
    Observable<Feed> post(@Part("file\"; filename=\"image\"") RequestBody photo);

    /**
     * Retrofit leaves parts with null values out of the multipart body, so a caller can pass null
     * for album or tagWho instead of choosing a shorter overload.
     */
    @Multipart
    @POST("photo")
    Observable<Feed> post(@Part("file\"; filename=\"image\"") RequestBody photo,
                          @Part("album") RequestBody album, @Part("tag_entities") RequestBody tagWho);

    @Multipart
    @POST("photo")
    Observable<Feed> post(@Part("file\"; filename=\"image\"") RequestBody photo,
                          @Part("album") RequestBody album, @Part("message") RequestBody message,
                          @Part("tag_entities") RequestBody tagWho);

    @Multipart
    @POST("photo")
    Observable<Feed> post(@Part("file\"; filename=\"image\"") RequestBody photo,
                          @Part("album") RequestBody album, @Part("message") RequestBody message,
                          @Part("access_control") RequestBody accessControl,
                          @Part("tag_entities") RequestBody tagWho);

}
