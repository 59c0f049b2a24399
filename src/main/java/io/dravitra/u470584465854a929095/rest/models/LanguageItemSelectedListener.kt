package io.dravitra.u470584465854a929095.rest.models

import android.view.View
import android.widget.AdapterView

/**
 * Writes the chosen label from the spinner list into the field's stored value.
 */
internal class LanguageItemSelectedListener(private val setup: LanguageSpinnerSetup) : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // same list the spinner shows: the user's language, else the first available one
        val values = setup.customField.field.values
        // Position matches the list LanguageSpinnerSetup built; no values leaves null stored.
        setup.customField.data?.value = (values?.get(setup.userLanguage)
                ?: values?.values?.firstOrNull())?.get(position)
    }

}
