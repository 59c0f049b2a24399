/*
 * Likes on one feed entry; BaseWall calls these with its parsed idStr. post and delete send no
 * body, and delete answers Void.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Like;

import java.util.List;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

/**
 * Likes on a feed entry.
 */
public interface RestFeedLike {

    @GET("feed/{id}/like")
    Observable<List<Like>> list(@Path("id") Long feedId);

    @POST("feed/{id}/like")
    Observable<Like> post(@Path("id") Long feedId);

    @DELETE("feed/{id}/like")
    Observable<Void> delete(@Path("id") Long feedId);
}
