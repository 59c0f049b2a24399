package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Feed;
import io.dravitra.u470584465854a929095.rest.models.TextWallMessage;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

/**
 * Text messages on an event wall.
 */
public interface RestEventWallMessage {

    /**
     * Replies with the resulting feed entry.
     */
    @POST("event/{id}/wall/message")
    Observable<Feed> post(@Path("id") Long eventId, @Body TextWallMessage wallMessage);
}
