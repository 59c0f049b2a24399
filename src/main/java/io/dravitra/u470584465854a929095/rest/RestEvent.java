/*
 * Reads, lists, creates and updates events. Each read and list has a plain form and a map form
 * whose entries become extra query parameters; Retrofit rejects a null map, key or value. Lists
 * are paged by page, and size is given only in the map form.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Event;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import rx.Observable;

/**
 * Events; the map forms send each entry as an extra query parameter (e.g. limited=false).
 */
public interface RestEvent {

    @GET("event/{id}")
    Observable<Event> get(@Path("id") Long eventId);

    @GET("event/{id}")
    Observable<Event> get(@Path("id") Long eventId, @QueryMap Map<String, String> params);

    @GET("event")
    Observable<List<Event>> list(@Query("page") int page);

    /**
     * Query parameters follow the argument order: page, then size, then the entries of filters.
     */
    @GET("event")
    Observable<List<Event>> list(@Query("page") int page, @Query("size") int size,
                                 @QueryMap Map<String, String> filters);

    @POST("event")
    Observable<Event> post(@Body Event event);

    @PUT("event/{id}")
    Observable<Event> put(@Path("id") Long eventId, @Body Event event);
}
