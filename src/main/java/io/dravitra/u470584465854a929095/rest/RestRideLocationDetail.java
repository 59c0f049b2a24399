/*
 * Fetches a ride's points from the location/detail endpoint, using the same RideLocation type as
 * the plain location list, without paging.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.RideLocation;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;

public interface RestRideLocationDetail {

    @GET("ride/{id}/location/detail")
    Observable<List<RideLocation>> list(@Path("id") Long rideId);


}
