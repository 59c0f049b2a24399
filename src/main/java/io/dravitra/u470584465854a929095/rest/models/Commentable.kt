/*
 * The contract for commentable entities: a total and a sample list held locally, plus Backend
 * calls that fetch, post or update comments as Observables.
 */
package io.dravitra.u470584465854a929095.rest.models

import io.dravitra.u470584465854a929095.rest.Backend
import rx.Observable

interface Commentable : BaseImpl {
    var commentsTotal: Int
    val commentsSamples: MutableList<Comment>
    fun getComments(backend: Backend): Observable<List<Comment>>
    fun postComment(backend: Backend, comment: Comment): Observable<Comment>
    /**
     * Photo comments use this separate overload but still yield a Comment.
     */
    fun postComment(backend: Backend, photoComment: PhotoComment): Observable<Comment>
    fun putComment(backend: Backend, comment: Comment): Observable<Comment>
}
