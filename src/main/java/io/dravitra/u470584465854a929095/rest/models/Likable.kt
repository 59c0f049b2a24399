/*
 * Declares like operations that go through a Backend, returning Observables for posting and
 * listing, plus a locally held liked flag and likers total with plain and nullable setters.
 */
package io.dravitra.u470584465854a929095.rest.models

import io.dravitra.u470584465854a929095.rest.Backend
import rx.Observable

interface Likable : BaseImpl {
    fun postLike(backend: Backend): Observable<Like>

    fun deleteLike(backend: Backend)

    fun getLikes(backend: Backend): Observable<List<Like>>

    fun getLikersTotal(): Int

    fun isLiked(): Boolean

    fun setLiked(liked: Boolean)

    fun setLikersTotal(total: Int)

    fun setLikersTotal(total: Int?)
}
