/*
 * Posts the list of RideLocation as the body and answers with one RideDirection. Every params
 * entry becomes a query parameter, and a null map, key or value fails the call.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.RideDirection;
import io.dravitra.u470584465854a929095.rest.models.RideLocation;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import rx.Observable;

/**
 * Computes the route through the given locations; the map carries the routing options.
 */
public interface RestPublicRideDirection {

    @POST("public/ride/direction")
    Observable<RideDirection> post(@Body List<RideLocation> locations, @QueryMap Map<String, String> params);
}
