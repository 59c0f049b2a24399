/*
 * Uploads one photo to an event as a multipart POST and answers with the Feed entry it produced.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Feed;

import okhttp3.RequestBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

import rx.Observable;

/**
 * Event photo endpoints, with the same parts as group photos.
 */
public interface RestEventPhoto {

    /**
     * Every part is a RequestBody that the caller builds; the quoted part name adds
     * filename="image" to the header of the file part.
     */
    @Multipart
    @POST("event/{id}/photo")
    Observable<Feed> post(@Path("id") Long eventId, @Part("file\"; filename=\"image\"") RequestBody photo,
                          @Part("album") RequestBody album, @Part("message") RequestBody message,
                          @Part("access_control") RequestBody accessControl,
                          @Part("tag_entities") RequestBody tagWho);
}
