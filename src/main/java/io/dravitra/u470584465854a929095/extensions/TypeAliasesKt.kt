/*
 * Declares the callback type used when a friend request needs an action on a user.
 */
package io.dravitra.u470584465854a929095.extensions

import io.dravitra.u470584465854a929095.rest.models.User

typealias FriendRequestAction = (user: User) -> Unit
