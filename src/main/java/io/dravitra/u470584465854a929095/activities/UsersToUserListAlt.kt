/*
 * Extracts the users list from a Users wrapper; a missing list becomes empty, so callers never
 * receive null.
 */
package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.rest.models.Users
import rx.functions.Func1

internal object UsersToUserListAlt : Func1<Users, List<User>> {

    override fun call(users: Users): List<User> = users.users ?: emptyList()
}
