/*
 * Cancels one event with a bodiless POST to its cancel path.
 */
package io.dravitra.u470584465854a929095.rest;

import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

/**
 * Cancels an event; completion is the only signal.
 */
public interface RestEventCancel {

    @POST("event/{id}/cancel")
    Observable<Void> post(@Path("id") Long eventId);
}
