/*
 * Returns the users held in a Users object, or an empty list when that field is null.
 */
package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.rest.models.Users
import rx.functions.Func1

internal object UsersToUserListAltTwo : Func1<Users, List<User>> {

    override fun call(users: Users): List<User> = users.users ?: emptyList()
}
