/*
 * Turns a spinner into a yes or no choice for a field and selects the stored boolean or the field
 * default. It then hands later picks to YesNoItemSelectedListener.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Spinner
import io.dravitra.u470584465854a929095.R

internal class YesNoSpinnerSetup(val customField: CustomField,
                    val context: Context) : (Spinner) -> Unit {

    override fun invoke(spinner: Spinner) {
        val yesNos = arrayOf(context.getString(R.string.yes), context.getString(R.string.no))
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, yesNos)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        // "yes" is at index 0, "no" at index 1; without a stored value the field default is used
        val index = if (customField.data?.value?.toString()?.toBoolean() == true) 0
        else if (customField.data?.value?.toString()?.toBoolean() == false) 1
        else customField.field.defaultValue ?: 0
        // toBoolean is true only for the text true, ignoring case, so any other stored text, such
        // as 1, selects index 1. defaultValue is used only when there is no value.
        spinner.setSelection(index)
        spinner.onItemSelectedListener = YesNoItemSelectedListener(this)
    }
}
