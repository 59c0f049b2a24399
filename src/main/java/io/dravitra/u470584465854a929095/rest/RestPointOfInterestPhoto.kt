/*
 * Lists the photos of a point of interest and uploads one as a multipart POST that answers with
 * the stored Photo. The file part must be non-null, while the parts sent as message and
 * tag_entities accept null.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.Photo
import okhttp3.RequestBody
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import rx.Observable

interface RestPointOfInterestPhoto {

    @GET("poi/{id}/photo")
    fun list(@Path("id") id: String): Observable<List<Photo>>

    /**
     * The title and tag_entities parts are optional: a null part is not sent.
     */
    @Multipart
    @POST("poi/{id}/photo")
    fun post(@Path("id") id: String, @Part("file\"; filename=\"image\"") photo: RequestBody,
             @Part("message") message: RequestBody?, @Part("tag_entities") tagWho: RequestBody?): Observable<Photo>
}
