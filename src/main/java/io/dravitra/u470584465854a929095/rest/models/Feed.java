/*
 * Wraps one wall entry and hands almost everything to the object it is about. Body text, images,
 * tags, likes, comments and editing all come from the object, while the id used for clicks,
 * reports and hides is the feed's own. The title names the wall it was posted on when that differs
 * from its owner. Owner falls back to the actor when the base class has none.
 */
package io.dravitra.u470584465854a929095.rest.models;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.activities.FeedActivity;
import io.dravitra.u470584465854a929095.extensions.BaseWallKtKt;
import io.dravitra.u470584465854a929095.rest.Backend;

import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * One wall entry: actor did something (type, e.g. HasStatus) with object, posted on target's wall.
 * Display, likes and comments are those of the object.
 */
public class Feed extends Base implements Wallable {

    private User actor;

    private BaseWall object;

    private BaseWall target;

    private SimpleLocation location;

    private WallActivity.Badge badge;

    public User getActor() {
        return actor;
    }

    @Override
    public BaseWall getObject() {
        return object;
    }

    @Override
    public BaseWall getTarget() {
        return target;
    }

    @Override
    public BaseLocation getLocation() {
        return location;
    }

    @Override
    public WallActivity.Badge getBadge() {
        return badge;
    }

    /**
     * Opens the object; a status or wall message has no page of its own, so it opens this feed.
     */
    @Override
    public void onClick(Context context) {
        // Any other non-null object opens its own page through its onClick; a null object makes
        // the click do nothing.
        if (object instanceof Status || object instanceof TextWallMessage) {
            Intent intent = new Intent(context, FeedActivity.class);
            intent.putExtra(FeedActivity.Companion.getID(), Long.parseLong(getIdStr()));
            context.startActivity(intent);
        } else if (object != null) {
            object.onClick(context);
        }
    }

    @Override
    public void onItemLoaded(Backend backend) {
        // Forwards the load hook to the object so it can fetch its own extra data; a null object
        // skips it.
        if (object != null) {
            object.onItemLoaded(backend);
        }
    }

    @Override
    public URLTag getFirstURLTagEntity() {
        TagEntities tagEntities = getBodyMessageTagEntities();
        List<URLTag> urlTags = tagEntities != null ? tagEntities.getUrlTags() : null;
        // Returns the first URL tag in the object's tags, or null when there are none.
        return urlTags != null && !urlTags.isEmpty() ? urlTags.get(0) : null;
    }

    @Override
    public String getBodyImageURL() {
        return object != null ? object.getBodyImageURL() : null;
    }

    @Override
    public String getBodyImageText() {
        return object != null ? object.getBodyImageText() : null;
    }

    @Override
    public boolean isPublic() {
        // Public when either the feed entry or the object it wraps is public.
        return getAccessControl() == AccessControl.PUBLIC
                || (object != null && object.getAccessControl() == AccessControl.PUBLIC);
    }

    @Override
    public String getBodyMessage() {
        return object != null ? object.getBodyMessage() : null;
    }

    @Override
    public void setBodyMessage(String message) {
        if (object != null) {
            object.setBodyMessage(message);
        }
    }

    @Override
    public TagEntities getBodyMessageTagEntities() {
        // A null object or one that is not Taggable, or a Taggable with null tags, yields a new
        // empty TagEntities, so callers get a non-null result.
        TagEntities tagEntities = object instanceof Taggable ? ((Taggable) object).getTagEntities() : null;
        return tagEntities != null ? tagEntities : new TagEntities();
    }

    /**
     * Others' items can be reported or hidden from one's feed; one's own edited or deleted.
     */
    @Override
    public int getPopupMenuResource() {
        return R.menu.feed_item;
    }

    @Override
    public void onClickOnPopupMenuResource(Backend backend, int id) {
        // Requires a numeric id string; Long.parseLong throws otherwise.
        Long feedId = Long.parseLong(getIdStr());
        // report goes to the abuse endpoint and hide to the ignore endpoint; any other menu id
        // yields null and sends nothing.
        Observable<Void> call = id == R.id.report ? backend.getFeedAbuse().post(feedId)
                : id == R.id.hide ? backend.getFeedIgnore().post(feedId) : null;
        if (call != null) {
            // Runs on the IO scheduler with no result handling; an error only prints its stack
            // trace.
            call.subscribeOn(Schedulers.io()).subscribe(v -> { }, Throwable::printStackTrace);
        }
    }

    @Override
    public int getPopupMenuOwnerResource() {
        return R.menu.feed_item_owner;
    }

    /**
     * Edit goes to the object's own editor when it has one; delete removes the object.
     */
    @Override
    public void onClickOnPopupMenuOwnerResource(Backend backend, FragmentManager fm, EditCallback editCallback, int id) {
        if (object == null) {
            return;
        }
        // Edit needs an Editeable object and a non-null FragmentManager; otherwise the edit id
        // does nothing, since it never equals delete.
        if (id == R.id.edit && object instanceof Editeable && fm != null) {
            ((Editeable) object).onEditClick(fm, backend, editCallback);
        } else if (id == R.id.delete) {
            object.delete(backend);
        }
    }

    @Override
    public User getOwner() {
        // Falls back to the actor when the base class has no owner.
        User owner = super.getOwner();
        return owner != null ? owner : actor;
    }

    /**
     * The wall it was posted on when that is someone else's; the adapter writes the poster's name before it.
     */
    @Override
    public SpannableString getTitle(Context ctx) {
        User owner = getOwner();
        SpannableStringBuilder title = new SpannableStringBuilder();
        // The target is shown when its id differs from the owner's, or when the owner or the
        // target id is unknown. For example, owner id "5" and target id "5" give an empty title.
        if (target != null && (owner == null || target.getIdStr() == null || !target.getIdStr().equals(owner.getIdStr()))) {
            // The " >" suffix is passed only when an owner exists.
            title.append(BaseWallKtKt.getClickableSpannableString(target, ctx, owner != null ? " >" : null));
        }
        return new SpannableString(title);
    }

    @Override
    public Observable<List<Like>> getLikes(Backend backend) {
        // Likes and comments go straight to the object, so these calls need object to be non-null.
        return object.getLikes(backend);
    }

    @Override
    public Observable<Like> postLike(Backend backend) {
        return object.postLike(backend);
    }

    @Override
    public void deleteLike(Backend backend) {
        object.deleteLike(backend);
    }

    @Override
    public Observable<List<Comment>> getComments(Backend backend) {
        return object.getComments(backend);
    }

    @Override
    public Observable<Comment> postComment(Backend backend, Comment comment) {
        return object.postComment(backend, comment);
    }

    @Override
    public Observable<Comment> postComment(Backend backend, PhotoComment comment) {
        return object.postComment(backend, comment);
    }

    @Override
    public Observable<Comment> putComment(Backend backend, Comment comment) {
        return object.putComment(backend, comment);
    }
}
