/*
 * Base for entities that appear on a wall. It holds the like and comment counts and sample
 * comments that Gson reads, and it routes like and comment actions to the feed like and comment
 * services. Each action first parses idStr into the Long path id, so a bad id throws from the
 * method call itself, not through an Observable. Subclasses can override these actions, or
 * onItemLoaded, to use their own endpoints.
 */
package io.dravitra.u470584465854a929095.rest.models

import com.google.gson.annotations.SerializedName
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.Backend
import rx.Observable

/**
 * An entity that can sit on a wall (as a feed object or target): likes and comments go through the
 * feed endpoints keyed by the object id unless a subclass has its own. idStr must hold a decimal
 * long for those calls.
 */
abstract class BaseWall : Base(), Likable, Commentable {
    /**
     * Only assignment changes this count; adding to commentsSamples leaves it as it is.
     */
    override var commentsTotal: Int = 0
    // Gson may leave the field null (absent key, or a class built without its constructor).
    @SerializedName("comments_samples")
    private var samples: MutableList<Comment>? = null
    /**
     * Creates the list on first read and stores it in samples, so additions to the returned list
     * are still there on later reads.
     */
    override val commentsSamples: MutableList<Comment>
        get() = samples ?: mutableListOf<Comment>().also { samples = it }

    // Kotlin callers read and write these as properties; Likable's accessors keep their JVM names.
    @get:JvmName("likersTotalValue") @set:JvmName("likersTotalValue")
    var likersTotal: Int = 0
    @get:JvmName("likedValue") @set:JvmName("likedValue")
    var isLiked: Boolean = false

    // Map selection state only, never sent.
    @Transient
    open var isSelected: Boolean = false

    override val bodyImageURL: String?
        get() = displayedPhoto?.highURL

    /**
     * Called once the item is shown in a list; Display records the view.
     */
    open fun onItemLoaded(backend: Backend) {

    }

    /**
     * These overrides implement Likable on top of the likersTotal and isLiked properties above.
     */
    override fun getLikersTotal(): Int = likersTotal

    override fun isLiked(): Boolean = isLiked

    override fun setLiked(liked: Boolean) {
        isLiked = liked
    }

    override fun setLikersTotal(total: Int) {
        likersTotal = total
    }

    /**
     * A null total counts as zero; for example, setLikersTotal(null) stores 0.
     */
    override fun setLikersTotal(total: Int?) {
        likersTotal = total ?: 0
    }

    override fun getLikes(backend: Backend): Observable<List<Like>> {
        // All like calls address the like path of the feed entry whose id idStr holds; the parse
        // runs before Retrofit builds any request.
        return backend.feedLike.list(idStr.toLong()).prepareAsync()
    }

    override fun postLike(backend: Backend): Observable<Like> {
        return backend.feedLike.post(idStr.toLong()).prepareAsync()
    }

    override fun deleteLike(backend: Backend) {
        // The Void reply is not handed back, so callers get neither completion nor error from this
        // method.
        backend.feedLike.delete(idStr.toLong()).subscribeAsync()
    }

    override fun getComments(backend: Backend): Observable<List<Comment>> {
        return backend.feedComment.list(idStr.toLong()).prepareAsync()
    }

    override fun postComment(backend: Backend, comment: Comment): Observable<Comment> {
        return backend.feedComment.post(idStr.toLong(), comment).prepareAsync()
    }

    override fun postComment(backend: Backend, photoComment: PhotoComment): Observable<Comment> {
        return if (photoComment.message != null && photoComment.tagEntities != null) {
            // Both optional parts are present: the message goes as the name part and the tags as
            // tag_entities.
            backend.feedComment.post(idStr.toLong(), photoComment.photo, photoComment.message!!, photoComment.tagEntities!!).prepareAsync()
        } else if (photoComment.message != null) {
            // A message without tags.
            backend.feedComment.post(idStr.toLong(), photoComment.photo, photoComment.message!!).prepareAsync()
        } else {
            // Every other case, including tags with no message, uploads only the photo, so those
            // tags are not sent.
            backend.feedComment.post(idStr.toLong(), photoComment.photo).prepareAsync()
        }
    }

    override fun putComment(backend: Backend, comment: Comment): Observable<Comment> {
        // comment.id fills the commentId path segment next to the id of this entity.
        return backend.feedComment.put(idStr.toLong(), comment.id, comment).prepareAsync()
    }

}

/**
 * Reads a wall id the way the Java models do (Long.parseLong): a null or non-numeric id throws
 * NumberFormatException, so idStr can be parsed without a null check.
 */
internal fun String?.toLong(): Long = java.lang.Long.parseLong(this)
