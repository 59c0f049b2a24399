/*
 * Reads and replaces a group's profile cover photo. The upload is multipart, with the image as a
 * file part plus a tag_entities part, and both calls emit a Photo.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Photo;

import okhttp3.RequestBody;

import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

import rx.Observable;

public interface RestGroupProfileCoverPhoto {

    @GET("group/{id}/profile/cover/photo")
    Observable<Photo> get(@Path("id") Long groupId);

    @Multipart
    @POST("group/{id}/profile/cover/photo")
    Observable<Photo> post(@Path("id") Long groupId, @Part("file\"; filename=\"image\"") RequestBody photo,
                           @Part("tag_entities") RequestBody tagWho);

}
