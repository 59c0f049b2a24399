/*
 * Uses the same shape as the cover photo endpoints but for the group's profile photo: a GET of the
 * current Photo, and a multipart upload with a tag_entities part that emits a Photo.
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

public interface RestGroupProfilePhoto {

    @GET("group/{id}/profile/photo")
    Observable<Photo> get(@Path("id") Long groupId);

    @Multipart
    @POST("group/{id}/profile/photo")
    Observable<Photo> post(@Path("id") Long groupId, @Part("file\"; filename=\"image\"") RequestBody photo,
                           @Part("tag_entities") RequestBody tagWho);

}
