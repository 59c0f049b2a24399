/*
 * Lists a ride's photos a page at a time, with an optional page size, and uploads through four
 * multipart overloads to ride/{id}/photo. Each upload overload adds parts in turn: album, then
 * access_control and tag_entities, then message, and every upload emits a Feed item.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Feed;
import io.dravitra.u470584465854a929095.rest.models.Photo;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface RestRidePhoto {

    @GET("ride/{id}/photo")
    Observable<List<Photo>> list(@Path("id") Long rideId, @Query("page") int page);

    /**
     * page and size are primitive ints, so both are always sent; the only way to leave size out is
     * the two-argument overload.
     */
    @GET("ride/{id}/photo")
    Observable<List<Photo>> list(@Path("id") Long rideId, @Query("page") int page, @Query("size") int pageSize);

    @Multipart
    @POST("ride/{id}/photo")
    Observable<Feed> post(@Path("id") Long rideId, @Part("file\"; filename=\"image\"") RequestBody photo);

    @Multipart
    @POST("ride/{id}/photo")
    Observable<Feed> post(@Path("id") Long rideId, @Part("file\"; filename=\"image\"") RequestBody photo,
                          @Part("album") RequestBody album);

    @Multipart
    @POST("ride/{id}/photo")
    Observable<Feed> post(@Path("id") Long rideId, @Part("file\"; filename=\"image\"") RequestBody photo,
                          @Part("album") RequestBody album, @Part("access_control") RequestBody accessControl,
                          @Part("tag_entities") RequestBody tagWho);

    @Multipart
    @POST("ride/{id}/photo")
    Observable<Feed> post(@Path("id") Long rideId, @Part("file\"; filename=\"image\"") RequestBody photo,
                          @Part("album") RequestBody album, @Part("message") RequestBody message,
                          @Part("access_control") RequestBody accessControl,
                          @Part("tag_entities") RequestBody tagWho);

}
