/*
 * Joins user and group results into one untyped list, users first then groups, with no duplicate
 * removal.
 */
package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.rest.models.Group
import io.dravitra.u470584465854a929095.rest.models.User
import rx.functions.Func2

internal object SuggestionsMerger : Func2<List<User>, List<Group>, List<Any>> {
    override fun call(users: List<User>, groups: List<Group>): List<Any> = users + groups
}
