/*
 * Gets, creates, replaces and deletes rides by id, and searches them through seven list overloads
 * on GET ride. The overloads combine paging, an optional page size, a free-form filter map, and
 * either a bounding box or a single point. Java chooses the overload from the argument types, so
 * the same URL serves paged lists, box searches and point searches.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Ride;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface RestRide {

    @GET("ride/{id}")
    Observable<Ride> get(@Path("id") Long rideId);

    @GET("ride")
    Observable<List<Ride>> list(@Query("page") int page);

    /**
     * Retrofit appends the filter entries as extra query parameters rather than replacing existing
     * ones, so a filter key named page would send page twice.
     */
    @GET("ride")
    Observable<List<Ride>> list(@Query("page") int page, @QueryMap Map<String, String> filter);

    @GET("ride")
    Observable<List<Ride>> list(@Query("page") int page, @Query("size") int pageSize,
                                @QueryMap Map<String, String> filter);

    @GET("ride")
    Observable<List<Ride>> list(@QueryMap Map<String, String> filter);

    /**
     * The four doubles give the lower and upper corners of a box. Each is written with
     * Double.toString, so 0.0001 goes out as 1.0E-4.
     */
    @GET("ride")
    Observable<List<Ride>> list(@Query("lower_latitude") double lowerLatitude,
                                @Query("lower_longitude") double lowerLongitude,
                                @Query("upper_latitude") double upperLatitude,
                                @Query("upper_longitude") double upperLongitude);

    @GET("ride")
    Observable<List<Ride>> list(@Query("lower_latitude") double lowerLatitude,
                                @Query("lower_longitude") double lowerLongitude,
                                @Query("upper_latitude") double upperLatitude,
                                @Query("upper_longitude") double upperLongitude,
                                @QueryMap Map<String, String> filter);

    @GET("ride")
    Observable<List<Ride>> list(@Query("latitude") double latitude,
                                @Query("longitude") double longitude, @Query("page") int page,
                                @QueryMap Map<String, String> filter);

    @POST("ride")
    Observable<Ride> post(@Body Ride ride);

    @PUT("ride/{id}")
    Observable<Ride> put(@Path("id") Long rideId, @Body Ride ride);

    @DELETE("ride/{id}")
    Observable<Void> delete(@Path("id") Long rideId);

}
