/*
 * Defines an item shown on the wall. It covers what is displayed (body text and image, badge,
 * owner, date, location, title), popup menu resource ids with their click handlers, and like and
 * comment operations made through a Backend that return Observables. The body message can be read
 * and set, which lets an edit replace the shown text.
 */
package io.dravitra.u470584465854a929095.rest.models;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;

import io.dravitra.u470584465854a929095.rest.Backend;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import rx.Observable;

public interface Wallable extends Serializable {

    void onClick(Context context);

    void onItemLoaded(Backend backend);

    URLTag getFirstURLTagEntity();

    String getBodyImageURL();

    String getBodyImageText();

    boolean isPublic();

    WallActivity.Badge getBadge();

    String getBodyMessage();

    void setBodyMessage(String message);

    TagEntities getBodyMessageTagEntities();

    int getPopupMenuResource();

    void onClickOnPopupMenuResource(Backend backend, int id);

    int getPopupMenuOwnerResource();

    /**
     * Unlike the general popup handler, this one also gets a FragmentManager and an EditCallback,
     * so it can show a dialog and report edited text back.
     */
    void onClickOnPopupMenuOwnerResource(Backend backend, FragmentManager fm, EditCallback editCallback, int id);

    Date getCreatedDate();

    User getOwner();

    BaseWall getObject();

    BaseWall getTarget();

    BaseLocation getLocation();

    SpannableString getTitle(Context ctx);

    Observable<List<Like>> getLikes(Backend backend);

    Observable<Like> postLike(Backend backend);

    void deleteLike(Backend backend);

    Observable<List<Comment>> getComments(Backend backend);

    Observable<Comment> postComment(Backend backend, Comment comment);

    /**
     * This overload takes a PhotoComment, while the one above takes a plain Comment.
     */
    Observable<Comment> postComment(Backend backend, PhotoComment comment);

    Observable<Comment> putComment(Backend backend, Comment comment);
}
