/*
 * Retrofit calls for comments attached to a URL tag, rooted at urltag/{id} filled from urlTagId.
 * Plain comments are sent as a Comment body. Photo comments are sent as multipart uploads that may
 * add name and tag_entities parts. put replaces one comment addressed by both ids.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Comment;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

import rx.Observable;

public interface RestURLTagComment {

    @GET("urltag/{id}/comment")
    Observable<List<Comment>> list(@Path("id") Long urlTagId);

    @POST("urltag/{id}/comment")
    Observable<Comment> post(@Path("id") Long urlTagId, @Body Comment comment);

    /**
     * The escaped quotes make the part header read name="file"; filename="image", so the server
     * sees a file upload.
     */
    @Multipart
    @POST("urltag/{id}/comment/photo")
    Observable<Comment> post(@Path("id") Long urlTagId, @Part("file\"; filename=\"image\"") RequestBody file);


    @Multipart
    @POST("urltag/{id}/comment/photo")
    Observable<Comment> post(@Path("id") Long urlTagId, @Part("file\"; filename=\"image\"") RequestBody file,
                             @Part("name") RequestBody name);


    /**
     * tags become a separate tag_entities part after file and name.
     */
    @Multipart
    @POST("urltag/{id}/comment/photo")
    Observable<Comment> post(@Path("id") Long urlTagId, @Part("file\"; filename=\"image\"") RequestBody file,
                             @Part("name") RequestBody name, @Part("tag_entities") RequestBody tags);

    @PUT("urltag/{id}/comment/{commentId}")
    Observable<Comment> put(@Path("id") Long urlTagId, @Path("commentId") Long commentId, @Body Comment comment);

}
