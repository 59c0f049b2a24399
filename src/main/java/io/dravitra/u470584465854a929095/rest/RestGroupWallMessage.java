/*
 * Lists, creates, edits and deletes text messages on a group wall, keyed by group id and, for edit
 * and delete, also by message id. Create and update send a TextWallMessage body and emit a Feed
 * item.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Feed;
import io.dravitra.u470584465854a929095.rest.models.TextWallMessage;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface RestGroupWallMessage {

    @GET("group/{groupId}/wall/message")
    Observable<List<Feed>> list(@Path("groupId") Long groupId, @Query("page") int page);

    @POST("group/{groupId}/wall/message")
    Observable<Feed> post(@Path("groupId") Long groupId, @Body TextWallMessage textWallMessage);

    /**
     * messageId is a primitive long and can never be null, while a null groupId makes Retrofit
     * reject the path when building the request.
     */
    @DELETE("group/{groupId}/wall/message/{messageId}")
    Observable<Void> delete(@Path("groupId") Long groupId, @Path("messageId") long messageId);


    @PUT("group/{groupId}/wall/message/{messageId}")
    Observable<Feed> update(@Path("groupId") Long groupId,
                            @Path("messageId") long messageId, @Body TextWallMessage textWallMessage);

}
