/*
 * Rx action that writes each emitted list of User into FriendsPersistence, replacing the cached
 * friends JSON.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.persistence.FriendsPersistence
import io.dravitra.u470584465854a929095.rest.models.User
import rx.functions.Action1

internal class FriendsCacheSaver(private val friendsPersistence: FriendsPersistence) : Action1<List<User>> {

    override fun call(t: List<User>) {
        friendsPersistence.save(t)
    }

}
