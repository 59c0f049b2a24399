/*
 * Orders search suggestions by body text, with a null body sorting before any text.
 */
package io.dravitra.u470584465854a929095.activities

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion

internal class SuggestionBodyComparator<T> : Comparator<T> {

    /**
     * Both elements must be SearchSuggestion; any other type fails the cast with
     * ClassCastException.
     */
    override fun compare(first: T, second: T): Int = compareValues((first as SearchSuggestion).body, (second as SearchSuggestion).body)
}
