/*
 * Calls for text messages on a user's wall: paged listing, posting and editing with a
 * TextWallMessage body, and deleting. Post and update return the resulting Feed entry.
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

public interface RestUserWallMessage {

    @GET("user/{userId}/wall/message")
    Observable<List<Feed>> list(@Path("userId") Long userId, @Query("page") int page);

    @POST("user/{userId}/wall/message")
    Observable<Feed> post(@Path("userId") Long userId, @Body TextWallMessage wallMessage);

    /**
     * Update and delete address one message by both the wall owner's userId and the messageId.
     * Delete yields no body.
     */
    @PUT("user/{userId}/wall/message/{messageId}")
    Observable<Feed> update(@Path("userId") Long userId, @Path("messageId") Long messageId, @Body TextWallMessage wallMessage);

    @DELETE("user/{userId}/wall/message/{messageId}")
    Observable<Void> delete(@Path("userId") Long userId, @Path("messageId") Long messageId);

}
