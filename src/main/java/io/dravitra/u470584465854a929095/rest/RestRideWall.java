/*
 * Fetches one page of a ride's wall as Feed items, with the ride id in the path.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Feed;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface RestRideWall {

    @GET("ride/{id}/wall")
    Observable<List<Feed>> list(@Path("id") Long rideId, @Query("page") int page);

}
