/*
 * Retrofit interface for one GET returning the account's event counters as a single AccountEvent;
 * the request runs when the Observable is subscribed.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.AccountEvent;

import retrofit2.http.GET;

import rx.Observable;

/**
 * Counters of the signed-in account (unread notifications and conversations, friend requests).
 */
public interface RestAccountEvent {

    @GET("account/event")
    Observable<AccountEvent> get();
}
