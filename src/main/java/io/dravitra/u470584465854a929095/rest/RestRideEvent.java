/*
 * Links events to a ride, the reverse of the event-to-ride calls. list reads a page, post links an
 * event and delete unlinks it, with both ids in the path and no body.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Event;

import java.util.List;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Events linked to a ride.
 */
public interface RestRideEvent {

    @GET("ride/{rideId}/event")
    Observable<List<Event>> list(@Path("rideId") Long rideId, @Query("page") int page);

    @POST("ride/{rideId}/event/{eventId}")
    Observable<Event> post(@Path("rideId") Long rideId, @Path("eventId") Long eventId);

    @DELETE("ride/{rideId}/event/{eventId}")
    Observable<Void> delete(@Path("rideId") Long rideId, @Path("eventId") Long eventId);
}
