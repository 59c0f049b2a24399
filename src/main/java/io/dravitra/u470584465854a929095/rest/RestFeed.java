/*
 * Reads one feed entry by id, or a page of entries whose length is set by size. The two list forms
 * differ only by the filters map, whose entries become extra query parameters; Retrofit rejects a
 * null map, key or value.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.Feed;

import java.util.List;
import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import rx.Observable;

/**
 * The feed: public or personal pages, filtered by the query map.
 */
public interface RestFeed {

    @GET("feed/{id}")
    Observable<Feed> get(@Path("id") Long feedId);

    @GET("feed")
    Observable<List<Feed>> list(@Query("page") int page, @Query("size") int size);

    @GET("feed")
    Observable<List<Feed>> list(@Query("page") int page, @Query("size") int size,
                                @QueryMap Map<String, String> filters);
}
