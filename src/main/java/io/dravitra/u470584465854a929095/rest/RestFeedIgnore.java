/*
 * Hides one feed entry with a bodiless POST to its ignore path.
 */
package io.dravitra.u470584465854a929095.rest;

import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

/**
 * Hides a feed entry from the signed-in user's feed.
 */
public interface RestFeedIgnore {

    @POST("feed/{id}/ignore")
    Observable<Void> post(@Path("id") Long feedId);
}
