/*
 * Gives tag entities a BaseWall base while stubbing out the like and comment operations. Every
 * Observable-returning method here returns null, not an empty Observable, so a caller must check
 * for null before subscribing. deleteLike does nothing. The TagEntity methods are left for
 * subclasses to implement.
 */
package io.dravitra.u470584465854a929095.rest.models;

import io.dravitra.u470584465854a929095.rest.Backend;

import java.util.List;

import rx.Observable;

public abstract class TagEntityAbstract extends BaseWall implements TagEntity {

    @Override
    public Observable<List<Like>> getLikes(Backend backend) {
        return null;
    }

    @Override
    public Observable<Like> postLike(Backend backend) {
        return null;
    }

    @Override
    public void deleteLike(Backend backend) {

    }

    @Override
    public Observable<List<Comment>> getComments(Backend backend) {
        return null;
    }

    @Override
    public Observable<Comment> postComment(Backend backend, Comment comment) {
        return null;
    }

    @Override
    public Observable<Comment> postComment(Backend backend, PhotoComment comment) {
        return null;
    }

    @Override
    public Observable<Comment> putComment(Backend backend, Comment comment) {
        return null;
    }

}
