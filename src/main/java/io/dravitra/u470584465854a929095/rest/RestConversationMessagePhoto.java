/*
 * Retrofit multipart upload of a photo into a conversation, offered as three overloads of the same
 * POST, each sending more parts.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.ConversationMessage;

import okhttp3.RequestBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

import rx.Observable;

/**
 * A photo posted as a conversation message; message and tag_entities are optional parts.
 */
public interface RestConversationMessagePhoto {

    @Multipart
    @POST("conversation/{id}/message/photo")
    Observable<ConversationMessage> post(@Path("id") Long conversationId, @Part("file\"; filename=\"image\"") RequestBody photo);

    /**
     * Adds a message part to the same POST; Retrofit reads each method's own annotations, so the
     * overloads build separate requests.
     */
    @Multipart
    @POST("conversation/{id}/message/photo")
    Observable<ConversationMessage> post(@Path("id") Long conversationId, @Part("file\"; filename=\"image\"") RequestBody photo,
                                         @Part("message") RequestBody message);

    /**
     * Tags can only be sent with a message, since no overload sends the photo and tag_entities
     * without message.
     */
    @Multipart
    @POST("conversation/{id}/message/photo")
    Observable<ConversationMessage> post(@Path("id") Long conversationId, @Part("file\"; filename=\"image\"") RequestBody photo,
                                         @Part("message") RequestBody message,
                                         @Part("tag_entities") RequestBody tagWho);
}
