/*
 * Sends url to staticmaps/staticmap as a query parameter, which Retrofit URL-encodes, and emits a
 * StaticMaps result.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.StaticMaps;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface RestStaticMaps {

    @GET("staticmaps/staticmap")
    Observable<StaticMaps> get(@Query("url") String url);
}
