/*
 * Pairs each option with its checkbox flag and stores the checked options as a list, so [a,b,c]
 * with [true,false,true] gives [a,c].
 */
package io.dravitra.u470584465854a929095.rest.models

import com.ixrerix.widget.MultiSpinner

class MultiSpinnerSelectionListener(
    private val initializer: MultiSpinnerInitializer,
    private val fieldValues: List<String>
) : MultiSpinner.MultiSpinnerListener {

    override fun onItemsSelected(selectedCheckbox: BooleanArray) {
        initializer.customField.data?.value =
            fieldValues.zip(selectedCheckbox.toList())
                .filter { it.second }
                .map { it.first }
    }
}
