/*
 * Fetches one page from the notification/read endpoint as PreviewNotification items, with page
 * always sent.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.PreviewNotification;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface RestNotificationRead {

    @GET("notification/read")
    Observable<List<PreviewNotification>> list(@Query("page") int page);
}
