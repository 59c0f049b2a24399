/*
 * Fills a multi-select spinner with the field's options in the user's language, falling back to
 * the first language and then to an empty list. It attaches a listener that saves new selections,
 * then pre-checks the options that match the stored values.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import android.widget.ArrayAdapter

import com.ixrerix.widget.MultiSpinner

class MultiSpinnerInitializer(
    val customField: CustomField,
    val userLanguage: UserSettings.InterfaceLanguage,
    val context: Context
) : (MultiSpinner) -> Unit {
    override fun invoke(multispinnerInput: MultiSpinner) {
        val fieldValues = customField.field.values?.get(userLanguage)
            ?: customField.field.values?.values?.firstOrNull() ?: emptyList()
        val spinnerAdapter = ArrayAdapter(
            context,
            android.R.layout.simple_spinner_item,
            fieldValues
        )
        val currentValue = when {
            // A stored value that is not a List becomes null here, so no option is pre-checked.
            customField.data?.value != null -> customField.data?.value as? List<String?>
            else -> emptyList()
        }

        multispinnerInput.setAdapter(
            spinnerAdapter,
            false,
            MultiSpinnerSelectionListener(this, fieldValues)
        )

        // Stored values may be in any language; use the first list that contains them
        val selectedIndexes = currentValue?.mapNotNull { value ->
            customField.field.values?.values?.map { it.indexOf(value) }?.firstOrNull { it > -1 }
        } ?: emptyList()

        // Indexes found in another language's list are applied by position, so all language lists
        // are expected to share one order. For example, with options [a,b,c] and a stored value
        // found at index 2, the result is [false,false,true].
        val selectionArray = fieldValues.mapIndexed { index: Int, value: String ->
            selectedIndexes.contains(index)
        }.toBooleanArray()
        multispinnerInput.setSelected(selectionArray)
    }
}
