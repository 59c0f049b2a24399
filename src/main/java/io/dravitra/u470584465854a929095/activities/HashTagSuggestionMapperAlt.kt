/*
 * Builds hashtag search suggestions from displayed names, keeping input order and skipping tags
 * whose displayed name is null.
 */
package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.activities.SearchActivity.HashTagSuggestion
import io.dravitra.u470584465854a929095.rest.models.HashTag
import rx.functions.Func1

internal object HashTagSuggestionMapperAlt : Func1<List<HashTag>, List<HashTagSuggestion>> {

    override fun call(tags: List<HashTag>): List<HashTagSuggestion> = tags.map {
        // A null name maps to null here and filterNotNull removes it; three tags with one unnamed
        // give two suggestions.
        it.displayedName?.let { HashTagSuggestion(it) }
    }.filterNotNull()
}
