/*
 * Reads one page of an event's wall as Feed entries; the page number travels as the page query
 * parameter.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Feed;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Combined wall feed of an event, read page by page.
 */
public interface RestEventWall {

    @GET("event/{id}/wall")
    Observable<List<Feed>> list(@Path("id") Long eventId, @Query("page") int page);
}
