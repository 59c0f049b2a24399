/*
 * Comment calls for one feed entry; BaseWall sends all its comment actions through these. Text
 * comments go as a JSON body and photo comments as multipart uploads to the photo sub-path. put
 * edits one comment, addressed by both ids.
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
 * Comments on a feed entry, with the same forms as status comments.
 */
public interface RestFeedComment {

    @GET("feed/{id}/comment")
    Observable<List<Comment>> list(@Path("id") Long feedId);

    @POST("feed/{id}/comment")
    Observable<Comment> post(@Path("id") Long feedId, @Body Comment comment);

    /**
     * The quoted part name adds filename="image", so the header of the file part reads
     * name="file"; filename="image".
     */
    @Multipart
    @POST("feed/{id}/comment/photo")
    Observable<Comment> post(@Path("id") Long feedId, @Part("file\"; filename=\"image\"") RequestBody file);

    @Multipart
    @POST("feed/{id}/comment/photo")
    Observable<Comment> post(@Path("id") Long feedId, @Part("file\"; filename=\"image\"") RequestBody file, @Part("name") RequestBody name);

    /**
     * BaseWall uses this form only when both a message and tags exist, and it sends the message as
     * the name part.
     */
    @Multipart
    @POST("feed/{id}/comment/photo")
    Observable<Comment> post(@Path("id") Long feedId, @Part("file\"; filename=\"image\"") RequestBody file, @Part("name") RequestBody name,
                             @Part("tag_entities") RequestBody tags);

    @PUT("feed/{id}/comment/{commentId}")
    Observable<Comment> put(@Path("id") Long feedId, @Path("commentId") Long commentId, @Body Comment comment);
}
