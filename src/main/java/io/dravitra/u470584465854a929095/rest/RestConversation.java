/*
 * Retrofit interface for listing, reading, creating, updating and deleting conversations; each
 * call is an Observable that sends its request on subscription.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Conversation;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.List;

import rx.Observable;

/**
 * Private conversations of the signed-in account.
 */
public interface RestConversation {

    /**
     * The conversations the account takes part in.
     */
    @GET("conversation")
    Observable<List<Conversation>> list(@Query("page") int page, @Query("size") int size);

    @GET("conversation/{id}")
    Observable<Conversation> get(@Path("id") Long conversationId);

    /**
     * Creates a conversation with the given name and members; the reply carries its id.
     */
    @POST("conversation")
    Observable<Conversation> post(@Body Conversation conversation);

    /**
     * PUT sends the whole conversation as the body, addressed by the id in the path, and replies
     * with a Conversation.
     */
    @PUT("conversation/{id}")
    Observable<Conversation> update(@Path("id") Long conversationId, @Body Conversation conversation);

    /**
     * Observable<Void> carries no body, so completion or an error is the whole outcome.
     */
    @DELETE("conversation/{id}")
    Observable<Void> delete(@Path("id") Long conversationId);
}
