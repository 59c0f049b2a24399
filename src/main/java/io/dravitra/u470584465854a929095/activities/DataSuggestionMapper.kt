/*
 * Converts a list of users into search suggestions, one DataSuggestion per user in the same order;
 * an empty list gives an empty list.
 */
package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.activities.SearchActivity.DataSuggestion
import io.dravitra.u470584465854a929095.rest.models.User
import rx.functions.Func1

internal object DataSuggestionMapper : Func1<List<User>, List<DataSuggestion>> {
    override fun call(users: List<User>): List<DataSuggestion> = users.map { DataSuggestion(it) }
}
