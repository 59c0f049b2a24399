/*
 * Declares the Retrofit endpoints for a group's photos: a paged GET listing and four multipart
 * POST overloads to the same URL. Each POST overload uploads an image with progressively more form
 * parts. The group id fills the {id} path segment, and each returned Observable sends its request
 * only when subscribed.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Feed;
import io.dravitra.u470584465854a929095.rest.models.Photo;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface RestGroupPhoto {

    @GET("group/{id}/photo")
    Observable<List<Photo>> list(@Path("id") Long groupId, @Query("page") int page);

    /**
     * The part name closes the quoted name and appends a filename, so the Content-Disposition
     * header Retrofit writes reads name="file"; filename="image", which marks the part as a file
     * upload.
     */
    @Multipart
    @POST("group/{id}/photo")
    Observable<Feed> post(@Path("id") Long groupId, @Part("file\"; filename=\"image\"") RequestBody photo);

    @Multipart
    @POST("group/{id}/photo")
    Observable<Feed> post(@Path("id") Long groupId, @Part("file\"; filename=\"image\"") RequestBody photo,
                          @Part("album") RequestBody album);

    @Multipart
    @POST("group/{id}/photo")
    Observable<Feed> post(@Path("id") Long groupId, @Part("file\"; filename=\"image\"") RequestBody photo,
                          @Part("album") RequestBody album, @Part("access_control") RequestBody accessControl,
                          @Part("tag_entities") RequestBody tagWho);

    @Multipart
    @POST("group/{id}/photo")
    Observable<Feed> post(@Path("id") Long groupId, @Part("file\"; filename=\"image\"") RequestBody photo,
                          @Part("album") RequestBody album, @Part("message") RequestBody message,
                          @Part("access_control") RequestBody accessControl,
                          @Part("tag_entities") RequestBody tagWho);

}
