/*
 * Lists a photo's comments without paging, adds or edits a text comment sent as a Comment body,
 * and posts image comments. Image comments go through the separate comment/photo multipart
 * endpoint. Its three overloads add message and then tag_entities parts alongside the file, and
 * every call emits a Comment.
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

public interface RestPhotoComment {

    @GET("photo/{id}/comment")
    Observable<List<Comment>> list(@Path("id") Long photoId);

    @POST("photo/{id}/comment")
    Observable<Comment> post(@Path("id") Long photoId, @Body Comment comment);

    @PUT("photo/{id}/comment/{commentId}")
    Observable<Comment> put(@Path("id") Long photoId, @Path("commentId") Long commentId, @Body Comment comment);


    /**
     * This posts to comment/photo rather than comment, so the server receives multipart form data
     * instead of a serialized Comment.
     */
    @Multipart
    @POST("photo/{id}/comment/photo")
    Observable<Comment> post(@Path("id") Long photoId, @Part("file\"; filename=\"image\"") RequestBody file);

    @Multipart
    @POST("photo/{id}/comment/photo")
    Observable<Comment> post(@Path("id") Long photoId,
                             @Part("file\"; filename=\"image\"") RequestBody file,
                             @Part("message") RequestBody message);

    @Multipart
    @POST("photo/{id}/comment/photo")
    Observable<Comment> post(@Path("id") Long photoId,
                             @Part("file\"; filename=\"image\"") RequestBody file,
                             @Part("message") RequestBody message,
                             @Part("tag_entities") RequestBody tagWho);
}
