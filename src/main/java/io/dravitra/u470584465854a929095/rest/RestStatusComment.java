/*
 * Retrofit calls for comments on one status, with every path rooted at status/{id} filled from
 * statusId. Text comments are sent as a serialized Comment body. Photo comments are sent as
 * multipart forms, with optional name and tag_entities parts. put replaces one comment addressed
 * by both ids.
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

public interface RestStatusComment {

    @GET("status/{id}/comment")
    Observable<List<Comment>> list(@Path("id") Long statusId);

    @POST("status/{id}/comment")
    Observable<Comment> post(@Path("id") Long statusId, @Body Comment comment);

    /**
     * The escaped quotes in the part name close the name and append filename="image" to the part's
     * Content-Disposition header. The upload therefore goes as a file part named file.
     */
    @Multipart
    @POST("status/{id}/comment/photo")
    Observable<Comment> post(@Path("id") Long statusId, @Part("file\"; filename=\"image\"") RequestBody file);

    @Multipart
    @POST("status/{id}/comment/photo")
    Observable<Comment> post(@Path("id") Long statusId, @Part("file\"; filename=\"image\"") RequestBody file, @Part("name") RequestBody name);

    /**
     * Tags travel as a separate tag_entities part next to the file and name parts.
     */
    @Multipart
    @POST("status/{id}/comment/photo")
    Observable<Comment> post(@Path("id") Long statusId, @Part("file\"; filename=\"image\"") RequestBody file, @Part("name") RequestBody name, @Part("tag_entities") RequestBody tags);

    @PUT("status/{id}/comment/{commentId}")
    Observable<Comment> put(@Path("id") Long statusId, @Path("commentId") Long commentId, @Body Comment comment);

}
