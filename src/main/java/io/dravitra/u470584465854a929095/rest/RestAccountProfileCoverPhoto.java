/*
 * Retrofit multipart upload of the account's cover photo, replying with a Photo.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Photo;

import okhttp3.RequestBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import rx.Observable;

/**
 * Cover photo of the signed-in account, uploaded like the profile photo.
 */
public interface RestAccountProfileCoverPhoto {

    /**
     * The part name closes its quote early, so the header reads name="file"; filename="image";
     * tags go in the tag_entities part.
     */
    @Multipart
    @POST("account/profile/cover/photo")
    Observable<Photo> post(@Part("file\"; filename=\"image\"") RequestBody photo, @Part("tag_entities") RequestBody tagWho);
}
