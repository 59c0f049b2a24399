/*
 * A single call that fetches the UserStat of the user given by id.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.UserStat;

import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;

public interface RestUserStat {

    @GET("user/{id}/stat")
    Observable<UserStat> get(@Path("id") Long userId);

}
