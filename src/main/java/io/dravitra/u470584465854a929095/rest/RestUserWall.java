/*
 * A single call that fetches one page of a user's wall as a list of Feed entries.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Feed;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface RestUserWall {

    @GET("user/{id}/wall")
    Observable<List<Feed>> list(@Path("id") Long userId, @Query("page") int page);

}
