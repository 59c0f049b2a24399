/*
 * Lists, creates, edits and deletes text messages on a ride wall. Create and update send a
 * TextWallMessage and emit a Feed item, while delete returns no body.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Feed;
import io.dravitra.u470584465854a929095.rest.models.TextWallMessage;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface RestRideWallMessage {

    @GET("ride/{rideId}/wall/message")
    Observable<List<Feed>> list(@Path("rideId") Long rideId, @Query("page") int page);

    @POST("ride/{rideId}/wall/message")
    Observable<Feed> post(@Path("rideId") Long rideId, @Body TextWallMessage textWallMessage);

    /**
     * Here messageId is a boxed Long, so it can be null, and a null value makes Retrofit throw
     * while building the path.
     */
    @DELETE("ride/{rideId}/wall/message/{messageId}")
    Observable<Void> delete(@Path("rideId") Long rideId, @Path("messageId") Long messageId);

    @PUT("ride/{rideId}/wall/message/{messageId}")
    Observable<Feed> update(@Path("rideId") Long rideId, @Path("messageId") Long messageId,
                            @Body TextWallMessage textWallMessage);

}
