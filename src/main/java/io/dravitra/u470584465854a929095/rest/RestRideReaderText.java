/*
 * Posts one RideFile as the body and answers with the RideLocation list read from it.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.RideFile;
import io.dravitra.u470584465854a929095.rest.models.RideLocation;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

/**
 * Parses an imported ride file (its text content) into ride locations.
 */
public interface RestRideReaderText {

    @POST("ride/reader/text")
    Observable<List<RideLocation>> post(@Body RideFile rideFile);
}
