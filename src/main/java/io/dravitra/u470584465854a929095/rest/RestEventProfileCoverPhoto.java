/*
 * Uploads the cover photo of an event as a multipart POST with the file and tag_entities parts,
 * and answers with the stored Photo; Retrofit leaves out a part whose value is null.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Photo;

import okhttp3.RequestBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

import rx.Observable;

/**
 * Cover photo of an event profile.
 */
public interface RestEventProfileCoverPhoto {

    @Multipart
    @POST("event/{id}/profile/cover/photo")
    Observable<Photo> post(@Path("id") Long eventId, @Part("file\"; filename=\"image\"") RequestBody photo,
                           @Part("tag_entities") RequestBody tagWho);
}
