/*
 * Models a text status on the wall and sends its likes, comments, edits and deletion to the
 * Backend's status endpoints. Each remote call parses getIdStr() as a long and runs the request on
 * the io scheduler. Results are delivered on the Android main thread. A failed request is turned
 * into an empty completion, so subscribers get no item and no onError. Methods that return an
 * Observable do nothing until the caller subscribes, whereas delete and deleteLike subscribe
 * themselves. onEditClick ties the text dialog to update, which sends this whole object back to
 * the server.
 */
package io.dravitra.u470584465854a929095.rest.models;

import android.support.v4.app.FragmentManager;

import io.dravitra.u470584465854a929095.dialogs.fragments.TextEditDialogFragment;
import io.dravitra.u470584465854a929095.rest.Backend;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class Status extends BaseWall implements Editeable {

    /**
     * Null means the body text is held in BaseWall's displayed name, not here; setBodyMessage and
     * getBodyMessage both branch on this.
     */
    private String message;

    public Status(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void setBodyMessage(String message) {
        // Keeps the body text in whichever field already holds it, so getBodyMessage returns the
        // new text in both cases.
        if (this.message != null) {
            this.message = message;
        } else {
            setDisplayedName(message);
        }
    }

    @Override
    public String getBodyMessage() {
        return message != null ? message : getDisplayedName();
    }

    @Override
    public Observable<List<Like>> getLikes(Backend backend) {
        // Long.parseLong runs when this method is called, so a non-numeric id throws
        // NumberFormatException here rather than reaching the Observable.
        return backend.getStatusLike().list(Long.parseLong(getIdStr()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.empty())
                .doOnError(Throwable::printStackTrace);
    }

    @Override
    public Observable<Like> postLike(Backend backend) {
        return backend.getStatusLike().post(Long.parseLong(getIdStr()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.empty())
                .doOnError(Throwable::printStackTrace);
    }

    @Override
    public void deleteLike(Backend backend) {
        // Fire-and-forget: the method subscribes itself, the caller gets no result, and any error
        // is printed and then swallowed.
        backend.getStatusLike().delete(Long.parseLong(getIdStr()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(Throwable::printStackTrace)
                .onErrorResumeNext(Observable.empty())
                .subscribe();

    }


    @Override
    public Observable<List<Comment>> getComments(Backend backend) {
        return backend.getStatusComment().list(Long.parseLong(getIdStr()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.empty())
                .doOnError(Throwable::printStackTrace);
    }

    @Override
    public Observable<Comment> postComment(Backend backend, Comment comment) {
        return backend.getStatusComment().post(Long.parseLong(getIdStr()), comment)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.empty())
                .doOnError(Throwable::printStackTrace);
    }

    @Override
    public void delete(Backend backend) {
        backend.getStatus().delete(Long.parseLong(getIdStr()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.empty())
                .doOnError(Throwable::printStackTrace)
                .subscribe();
    }

    @Override
    public Observable update(Backend backend) {
        // Sends this whole Status as the request body, so the current message and inherited fields
        // all go to the server.
        return backend.getStatus().update(Long.parseLong(getIdStr()), this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.empty())
                .doOnError(Throwable::printStackTrace);
    }

    @Override
    public Observable<Comment> postComment(Backend backend, PhotoComment comment) {
        Observable<Comment> obs;
        // Chooses the overload from what is present. Message and tags use the four-argument post,
        // a message alone uses three, and anything else sends only the photo. For example, tags
        // without a message fall to the photo-only call and the tags are dropped.
        if (comment.getMessage() != null && comment.getTagEntities() != null) {
            obs = backend.getStatusComment().post(Long.parseLong(getIdStr()),
                    comment.getPhoto(),
                    comment.getMessage(),
                    comment.getTagEntities());
        } else if (comment.getMessage() != null) {
            obs = backend.getStatusComment().post(Long.parseLong(getIdStr()),
                    comment.getPhoto(),
                    comment.getMessage());
        } else {
            obs = backend.getStatusComment().post(Long.parseLong(getIdStr()),
                    comment.getPhoto());
        }
        return obs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.empty())
                .doOnError(Throwable::printStackTrace);
    }

    @Override
    public Observable<Comment> putComment(Backend backend, Comment comment) {
        // Addresses the comment by both the status id and the comment's own id, and also sends the
        // comment as the body.
        return backend.getStatusComment()
                .put(Long.parseLong(getIdStr()), comment.getId(), comment)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.empty())
                .doOnError(Throwable::printStackTrace);
    }


    @Override
    public void onEditClick(FragmentManager fm, final Backend backend, final EditCallback editCallback) {
        // Prefills the dialog with getDisplayedName(), not with message. The tagEntities the
        // dialog returns are not used.
        TextEditDialogFragment.newInstance(getDisplayedName(), true, (editedMessage, tagEntities) -> {
            // Assigning message directly makes it non-null, so later getBodyMessage and
            // setBodyMessage calls use this field.
            message = editedMessage;
            update(backend).subscribe();
            // Notifies the callback right away, without waiting for the update request to finish
            // or succeed.
            editCallback.onTextEdit(editedMessage);
        }).show(fm, "dialog");
    }
}
