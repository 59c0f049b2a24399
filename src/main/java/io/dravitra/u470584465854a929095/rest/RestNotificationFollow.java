/*
 * Follows or unfollows notifications for a user id: POST emits a Feed item, while DELETE on the
 * same URL returns no body.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Feed;

import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

public interface RestNotificationFollow {

    @POST("notification/follow/{id}")
    Observable<Feed> post(@Path("id") Long userId);

    @DELETE("notification/follow/{id}")
    Observable<Void> delete(@Path("id") Long userId);

}
