/*
 * Fetches, searches, creates and updates points of interest, all carried as
 * RideSharePointOfInterest with String ids in the path. post creates from the body alone, while
 * put sends the body to an existing id. For example, lower 45.0/5.0 and upper 46.0/6.0 search a
 * square one degree on each side.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.rest.models.RideSharePointOfInterest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

/**
 * Points of interest not tied to a ride share; their ids are Strings.
 */
interface RestPointOfInterest {

    @GET("poi/{id}")
    fun get(@Path("id") id: String?): Observable<RideSharePointOfInterest>

    /**
     * Bounding-box search: lower holds the south-west corner and upper the north-east one.
     */
    @GET("poi")
    fun list(@Query("lower_latitude") lowerLatitude: Double,
             @Query("lower_longitude") lowerLongitude: Double,
             @Query("upper_latitude") upperLatitude: Double,
             @Query("upper_longitude") upperLongitude: Double): Observable<List<RideSharePointOfInterest>>

    @POST("poi")
    fun post(@Body pointOfInterest: RideSharePointOfInterest): Observable<RideSharePointOfInterest>

    @PUT("poi/{id}")
    fun put(@Path("id") id: String, @Body pointOfInterest: RideSharePointOfInterest): Observable<RideSharePointOfInterest>
}
