/*
 * Unwraps the user list from a Users response, giving an empty list instead of null when it is
 * absent.
 */
package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.rest.models.Users
import rx.functions.Func1

internal object UsersToUserList : Func1<Users, List<User>> {
    override fun call(users: Users): List<User> = users.users ?: emptyList()
}
