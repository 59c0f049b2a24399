/*
 * Shows likers by handing UserAdapter a read-only list view that maps each like to its owner at
 * read time, instead of copying the owners.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context

import io.dravitra.u470584465854a929095.rest.models.Like
import io.dravitra.u470584465854a929095.rest.models.User

/**
 * The users who liked something, one user row per like. It reads the likes list as it is now, so
 * adding to it and calling notifyDataSetChanged is enough; a like without owner shows an empty row.
 * The context is the dialog's activity and must be attached.
 */
class LikeAdapter(ctx: Context?, likes: List<Like>) : UserAdapter(ctx!!, Likers(likes), false) {

    private class Likers(private val likes: List<Like>) : AbstractList<User>() {
        override val size: Int get() = likes.size
        /**
         * An ownerless like becomes a blank User, which keeps every position aligned with its
         * like.
         */
        override fun get(index: Int): User = likes[index].owner ?: User()
    }
}
