/*
 * Event membership by event id: list reads every member, while post and delete send no body and
 * each answer with one EventMember rather than Void.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.EventMember;

import java.util.List;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

/**
 * Members of an event; post joins and delete quits as the signed-in user.
 */
public interface RestEventMember {

    @GET("event/{id}/member")
    Observable<List<EventMember>> list(@Path("id") Long eventId);

    @POST("event/{id}/member")
    Observable<EventMember> post(@Path("id") Long eventId);

    @DELETE("event/{id}/member")
    Observable<EventMember> delete(@Path("id") Long eventId);
}
