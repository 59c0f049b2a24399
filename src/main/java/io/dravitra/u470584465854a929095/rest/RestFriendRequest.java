/*
 * Fetches the pending friend requests as a single FriendRequest object; the call takes no id and
 * no paging.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.FriendRequest;

import retrofit2.http.GET;

import rx.Observable;

/**
 * Pending friend requests of the signed-in account, incoming and outgoing in one reply.
 */
public interface RestFriendRequest {

    @GET("friend/request")
    Observable<FriendRequest> list();
}
