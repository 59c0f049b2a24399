/*
 * A text post on a user wall that can be edited, tagged, liked and commented on through the
 * backend. Each backend call parses idStr as a Long, so an idStr that is not a number throws
 * NumberFormatException before any request is built. Methods that return an Observable pass it
 * through prepareAsync and do not subscribe to it. delete and deleteLike call subscribeAsync
 * themselves and return nothing. onEditClick writes the dialog's result into message and
 * tagEntities before update sends this object.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.support.v4.app.FragmentManager

import io.dravitra.u470584465854a929095.dialogs.fragments.TextEditCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.TextEditDialogFragment
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.Backend

import rx.Observable

class TextWallMessage() : BaseWall(), Editeable, Taggable {
    override var tagEntities: TagEntities? = null
    var message: String? = null

    override fun delete(backend: Backend) {
        backend.userWallMessage.delete(0, idStr.toLong()).subscribeAsync()
    }

    override fun update(backend: Backend): Observable<*> {
        return backend.userWallMessage.update(0, idStr.toLong(), this).prepareAsync()
    }


    /**
     * Reads and writes the same storage as message, so editing one changes the other.
     */
    override var bodyMessage: String?
        get() = message
        set(value) {
            message = value
        }

    /**
     * Leaves accessControl at whatever BaseWall sets.
     */
    constructor(message: String) : this() {
        this.message = message
    }

    /**
     * A false isPublic limits the post to friends.
     */
    constructor(message: String, isPublic: Boolean) : this() {
        this.message = message
        accessControl = if (isPublic) AccessControl.PUBLIC else AccessControl.FRIEND
    }

    override fun onEditClick(fragmentManager: FragmentManager, backend: Backend, callback: EditCallback) {
        // A message without tag entities opens the editor with no mentions.
        TextEditDialogFragment.newInstance(
                displayedName,
            this.tagEntities?.allTagEntities,
            TextEditCallback { photoName, tagEntities ->
                this.message = photoName
                this.tagEntities = tagEntities
                // The callback fires right away, without waiting for the update to succeed or
                // fail; a failed update is logged.
                update(backend).subscribeAsync()
                callback.onTextEdit(photoName)
            }
        ).show(fragmentManager, "dialog")
    }


    override fun getLikes(backend: Backend): Observable<List<Like>> {
        return backend.feedLike.list(idStr.toLong()).prepareAsync()
    }

    override fun postLike(backend: Backend): Observable<Like> {
        return backend.feedLike.post(idStr.toLong()).prepareAsync()
    }

    override fun deleteLike(backend: Backend) {
        backend.feedLike.delete(idStr.toLong()).subscribeAsync()
    }

    override fun getComments(backend: Backend): Observable<List<Comment>> {
        return backend.feedComment.list(idStr.toLong()).prepareAsync()
    }

    override fun postComment(backend: Backend, comment: Comment): Observable<Comment> {
        return backend.feedComment.post(idStr.toLong(), comment).prepareAsync()
    }

    override fun putComment(backend: Backend, comment: Comment): Observable<Comment> {
        return backend.feedComment.put(idStr.toLong(), comment.id, comment).prepareAsync()
    }

    /**
     * Picks the call by which fields are set. Tags are sent only together with a message: a
     * comment with tags but a null message goes out with the photo alone.
     */
    override fun postComment(backend: Backend, photoComment: PhotoComment): Observable<Comment> {
        return if (photoComment.message != null && photoComment.tagEntities != null) {
            backend.feedComment.post(idStr.toLong(), photoComment.photo, photoComment.message!!, photoComment.tagEntities!!).prepareAsync()
        } else if (photoComment.message != null) {
            backend.feedComment.post(idStr.toLong(), photoComment.photo, photoComment.message!!).prepareAsync()
        } else {
            backend.feedComment.post(idStr.toLong(), photoComment.photo).prepareAsync()
        }
    }
}
