/*
 * The leading slash makes Retrofit resolve static/url against the host root, dropping any path in
 * the base URL.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.StaticURL;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface RestStaticURLs {

    @GET("/static/url")
    Observable<StaticURL> get(@Query("url") String seedUrl);

}
