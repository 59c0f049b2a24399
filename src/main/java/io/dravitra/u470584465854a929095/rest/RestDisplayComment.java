/*
 * Comment calls for one display, each addressed by the display's Long id in the path and returning
 * a cold Observable that sends nothing until it is subscribed. Text comments travel as a JSON body
 * and photo comments as multipart uploads to the photo sub-path. put edits one comment, addressed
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

/**
 * Comments on a display (shared link preview), with the same forms as status comments.
 */
public interface RestDisplayComment {

    @GET("display/{id}/comment")
    Observable<List<Comment>> list(@Path("id") Long displayId);

    @POST("display/{id}/comment")
    Observable<Comment> post(@Path("id") Long displayId, @Body Comment comment);

    /**
     * The part name closes the quoted name and appends filename="image", so Retrofit writes the
     * part header as form-data; name="file"; filename="image".
     */
    @Multipart
    @POST("display/{id}/comment/photo")
    Observable<Comment> post(@Path("id") Long displayId, @Part("file\"; filename=\"image\"") RequestBody file);

    @Multipart
    @POST("display/{id}/comment/photo")
    Observable<Comment> post(@Path("id") Long displayId, @Part("file\"; filename=\"image\"") RequestBody file, @Part("name") RequestBody name);

    @Multipart
    @POST("display/{id}/comment/photo")
    Observable<Comment> post(@Path("id") Long displayId, @Part("file\"; filename=\"image\"") RequestBody file, @Part("name") RequestBody name,
                             @Part("tag_entities") RequestBody tags);

    @PUT("display/{id}/comment/{commentId}")
    Observable<Comment> put(@Path("id") Long displayId, @Path("commentId") Long commentId, @Body Comment comment);
}
