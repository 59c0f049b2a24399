/*
 * Fills a spinner with a field's choices in the user's language and selects the stored value. It
 * then attaches a listener that writes the picked entry back into the field's data.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Spinner

internal class LanguageSpinnerSetup(val customField: CustomField,
                           val userLanguage: UserSettings.InterfaceLanguage,
                           private val context: Context) : (Spinner) -> Unit {
    override fun invoke(spinner: Spinner) {
        // falls back to the first available language when the user's one has no values
        val list: List<String> = this.customField.field.values?.get(userLanguage)
                ?: customField.field.values?.values?.firstOrNull() ?: emptyList()
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, list)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        // Searches each language's list for the stored text and uses the first index found. For
        // example, a value at index 2 in any list selects position 2; if none is found,
        // defaultValue is used, then 0.
        spinner.setSelection(customField.field.values?.values
                ?.map {
                    it.indexOf(customField.data?.value?.toString())
                }
                ?.firstOrNull { it > -1 }
                ?: customField.field.defaultValue
                ?: 0)
        // The listener reads the list the same way, so positions match the items shown.
        spinner.onItemSelectedListener = LanguageItemSelectedListener(this)
    }
}
