/*
 * Wraps any Base model in a DataSuggestion, so it can be passed wherever a (Base) ->
 * DataSuggestion function is expected.
 */
package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.activities.SearchActivity.DataSuggestion
import io.dravitra.u470584465854a929095.rest.models.Base

internal object DataSuggestionFactory : (Base) -> DataSuggestion {
    override fun invoke(base: Base): DataSuggestion = DataSuggestion(base)
}
