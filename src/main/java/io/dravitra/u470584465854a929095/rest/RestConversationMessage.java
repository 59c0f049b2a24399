/*
 * Retrofit interface to page through a conversation's messages and to post a new one to it.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.ConversationMessage;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Messages of a conversation; listing here leaves them unread.
 */
public interface RestConversationMessage {

    @GET("conversation/{id}/message")
    Observable<List<ConversationMessage>> list(@Path("id") Long conversationId, @Query("page") int page,
                                               @Query("size") int size);

    /**
     * The conversation id in the path picks where the message goes, and the reply is the message
     * as the server returns it.
     */
    @POST("conversation/{id}/message")
    Observable<ConversationMessage> post(@Path("id") Long conversationId, @Body ConversationMessage message);
}
