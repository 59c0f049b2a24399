/*
 * Acknowledges one notification with a bodiless POST; the key is a path segment and status travels
 * as a query parameter.
 */
package io.dravitra.u470584465854a929095.rest;

import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Acknowledges a push notification by its key, with a status such as RECEIVED or OPENED.
 */
public interface RestNotificationAck {

    @POST("notification/{key}/ack")
    Observable<Void> post(@Path("key") String notificationKey, @Query("status") String status);
}
