/*
 * A GET to the consume path of one display resource, with user_id and uid as query parameters;
 * Retrofit leaves out any query whose value is null.
 */
package io.dravitra.u470584465854a929095.rest;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Records that a user has seen a display resource; completion is the only signal.
 */
public interface RestDisplayConsume {

    @GET("display/{resourceId}/consume")
    Observable<Void> get(@Path("resourceId") String resourceId, @Query("user_id") Long userId,
                         @Query("uid") String uid);
}
