/*
 * Reports one feed entry with a bodiless POST; Retrofit reads a Void reply as no data.
 */
package io.dravitra.u470584465854a929095.rest;

import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

/**
 * Reports a feed entry as abusive.
 */
public interface RestFeedAbuse {

    @POST("feed/{id}/abuse")
    Observable<Void> post(@Path("id") Long feedId);
}
