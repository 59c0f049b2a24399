/*
 * Converts hashtags into search suggestions built from their displayed names; tags without a
 * displayed name are dropped, so the output keeps input order but may be shorter.
 */
package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.activities.SearchActivity.HashTagSuggestion
import io.dravitra.u470584465854a929095.rest.models.HashTag
import rx.functions.Func1

internal object HashTagSuggestionMapper : Func1<List<HashTag>, List<HashTagSuggestion>> {

    override fun call(tags: List<HashTag>): List<HashTagSuggestion> = tags.map {
        (it.displayedName?.let { HashTagSuggestion(it) })
    }.filterNotNull()
}
