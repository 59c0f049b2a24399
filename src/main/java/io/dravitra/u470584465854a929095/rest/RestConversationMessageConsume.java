/*
 * Retrofit interface with one paged GET on a conversation's consume path, replying with a list of
 * messages.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.ConversationMessage;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Same pages as RestConversationMessage, but the server marks the returned messages as read.
 */
public interface RestConversationMessageConsume {

    /**
     * page and size are sent as query parameters, as in the plain message list.
     */
    @GET("conversation/{id}/message/consume")
    Observable<List<ConversationMessage>> list(@Path("id") Long conversationId, @Query("page") int page,
                                               @Query("size") int size);
}
