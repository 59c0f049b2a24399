/*
 * Calls the unread/consume endpoints with GET, either for a single notification by id or for the
 * whole list with no paging.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.PreviewNotification;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;

public interface RestNotificationUnreadConsume {

    @GET("notification/{id}/unread/consume")
    Observable<PreviewNotification> get(@Path("id") Long id);

    @GET("notification/unread/consume")
    Observable<List<PreviewNotification>> list();

}
