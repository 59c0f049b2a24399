/*
 * Manages a ride's location points under ride/{id}/location. GET lists them, POST and PUT each
 * send a whole List<RideLocation> as the body and emit a list back, and DELETE has no body in its
 * reply.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.RideLocation;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface RestRideLocation {

    @GET("ride/{id}/location")
    Observable<List<RideLocation>> list(@Path("id") Long rideId);

    @POST("ride/{id}/location")
    Observable<List<RideLocation>> post(@Path("id") Long rideId, @Body List<RideLocation> locations);

    /**
     * Sends the same request as the plain POST, with the filter map's entries added to the URL as
     * query parameters.
     */
    @POST("ride/{id}/location")
    Observable<List<RideLocation>> post(@Path("id") Long rideId, @Body List<RideLocation> locations, @QueryMap
    Map<String, String> filter);

    @PUT("ride/{id}/location")
    Observable<List<RideLocation>> put(@Path("id") Long rideId, @Body List<RideLocation> locations);

    @DELETE("ride/{id}/location")
    Observable<Void> delete(@Path("id") Long rideId);

}
