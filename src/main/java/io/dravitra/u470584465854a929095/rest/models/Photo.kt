/*
 * Holds an uploaded photo in its sizes with a caption and tags. The wall body reads and writes the
 * caption, and the body image is the high-size URL. Clicks, deletion, likes and comments all go to
 * the photo endpoints keyed by the numeric id. Methods returning Observables leave subscribing to
 * the caller, while delete and deleteLike hand their calls to subscribeAsync.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import android.content.Intent
import com.google.gson.annotations.SerializedName
import io.dravitra.u470584465854a929095.activities.PhotoShowActivity
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.Backend
import rx.Observable

/**
 * An uploaded photo in its sizes; url is the original. Likes and comments use the photo endpoints.
 */
class Photo : BaseWall(), Taggable {
    override var tagEntities: TagEntities? = null
    var url: String? = null
    @SerializedName("small_url")
    var smallURL: String? = null
    @SerializedName("medium_url")
    var mediumURL: String? = null
    @SerializedName("high_url")
    var highURL: String? = null
    // The caption sent with the photo.
    var message: String? = null

    /**
     * Maps the wall body onto the caption, so Feed.setBodyMessage on a photo changes message.
     */
    override var bodyMessage: String?
        get() = message
        set(value) {
            message = value
        }

    override val bodyImageURL: String?
        get() = highURL

    override fun onClick(context: Context) {
        val intent = Intent(context, PhotoShowActivity::class.java)
        // idStr must be numeric, or toLong throws NumberFormatException; every backend call below
        // depends on the same rule.
        intent.putExtra(PhotoShowActivity.PHOTO_ID, idStr.toLong())
        // The viewer gets the high-size URL to show and the original url as its high-resolution
        // version.
        intent.putExtra(PhotoShowActivity.PHOTO_URL, highURL)
        intent.putExtra(PhotoShowActivity.PHOTO_URL_HIGH_RESOLUTION, url)
        context.startActivity(intent)
    }

    override fun delete(backend: Backend) {
        backend.photo.delete(idStr.toLong()).subscribeAsync()
    }

    override fun getLikes(backend: Backend): Observable<List<Like>> {
        return backend.photoLike.list(idStr.toLong()).prepareAsync()
    }

    override fun postLike(backend: Backend): Observable<Like> {
        return backend.photoLike.post(idStr.toLong()).prepareAsync()
    }

    override fun deleteLike(backend: Backend) {
        backend.photoLike.delete(idStr.toLong()).subscribeAsync()
    }

    override fun getComments(backend: Backend): Observable<List<Comment>> {
        return backend.photoComment.list(idStr.toLong()).prepareAsync()
    }

    override fun postComment(backend: Backend, comment: Comment): Observable<Comment> {
        return backend.photoComment.post(idStr.toLong(), comment).prepareAsync()
    }

    override fun putComment(backend: Backend, comment: Comment): Observable<Comment> {
        // The comment's own id picks which comment on this photo is replaced.
        return backend.photoComment.put(idStr.toLong(), comment.id, comment).prepareAsync()
    }

    override fun postComment(backend: Backend, photoComment: PhotoComment): Observable<Comment> {
        // The overload depends on which fields are present: message with tags, message alone, or
        // neither. Tag entities are sent only together with a message.
        return if (photoComment.message != null && photoComment.tagEntities != null) {
            backend.photoComment.post(idStr.toLong(), photoComment.photo, photoComment.message!!, photoComment.tagEntities!!).prepareAsync()
        } else if (photoComment.message != null) {
            backend.photoComment.post(idStr.toLong(), photoComment.photo, photoComment.message!!).prepareAsync()
        } else {
            backend.photoComment.post(idStr.toLong(), photoComment.photo).prepareAsync()
        }
    }
}
