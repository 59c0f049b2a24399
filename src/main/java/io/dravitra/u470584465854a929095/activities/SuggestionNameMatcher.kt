/*
 * Predicate that passes a Base when its displayed name, lowercased and run through removeAccents,
 * contains the query.
 */
package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.extensions.removeAccents
import io.dravitra.u470584465854a929095.rest.models.Base
import rx.functions.Func1

internal class SuggestionNameMatcher(private val query: String) : Func1<Base, Boolean> {
    override fun call(base: Base): Boolean {
        // Only the name is normalised, so the query must already be in that form to match; a null
        // name gives false.
        return base.displayedName?.toLowerCase()?.removeAccents()?.contains(query)
            ?: false
    }
}
