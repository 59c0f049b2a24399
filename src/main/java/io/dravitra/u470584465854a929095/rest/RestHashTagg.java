/*
 * Searches hashtags by the q text with paging, optionally with a page size, and fetches a single
 * hashtag by its name in the path.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.HashTag;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface RestHashTagg {

    /**
     * The return type is a plain List, so the installed call adapter must produce the result
     * directly rather than wrapping it in an Observable.
     */
    @GET("hashtag")
    List<HashTag> listSync(@Query("q") String q, @Query("page") int page);

    @GET("hashtag")
    Observable<List<HashTag>> list(@Query("q") String q, @Query("page") int page);

    @GET("hashtag")
    Observable<List<HashTag>> list(@Query("q") String q, @Query("page") int page, @Query("size") int size);

    @GET("hashtag/{hashtag}")
    Observable<HashTag> get(@Path("hashtag") String hashTag);

}
