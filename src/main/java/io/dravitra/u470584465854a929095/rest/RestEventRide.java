/*
 * Links rides to an event. list reads one page, post links a ride and delete unlinks it; post and
 * delete address the ride by the two ids in the path and send no body.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Ride;

import java.util.List;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Roadbooks (rides) linked to an event.
 */
public interface RestEventRide {

    @GET("event/{eventId}/ride")
    Observable<List<Ride>> list(@Path("eventId") Long eventId, @Query("page") int page);

    @POST("event/{eventId}/ride/{rideId}")
    Observable<Ride> post(@Path("eventId") Long eventId, @Path("rideId") Long rideId);

    /**
     * The reply is Void, so only completion or an error reports the outcome.
     */
    @DELETE("event/{eventId}/ride/{rideId}")
    Observable<Void> delete(@Path("eventId") Long eventId, @Path("rideId") Long rideId);
}
