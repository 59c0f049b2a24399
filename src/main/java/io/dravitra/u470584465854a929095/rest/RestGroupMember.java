/*
 * Group membership by group id: list reads every member, while post and delete send no body and
 * each answer with one GroupMember rather than Void.
 */
package io.dravitra.u470584465854a929095.rest;

import io.dravitra.u470584465854a929095.rest.models.GroupMember;

import java.util.List;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

/**
 * Members of a group; post joins (or asks to) and delete quits as the signed-in user.
 */
public interface RestGroupMember {

    @GET("group/{id}/member")
    Observable<List<GroupMember>> list(@Path("id") Long groupId);

    @POST("group/{id}/member")
    Observable<GroupMember> post(@Path("id") Long groupId);

    @DELETE("group/{id}/member")
    Observable<GroupMember> delete(@Path("id") Long groupId);
}
