/*
 * Writes a boolean into the custom field's data whenever the spinner selection changes: position 0
 * stores true and any other position stores false.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.view.View
import android.widget.AdapterView

class BooleanSelectionListener(private val setup: BooleanInputSetup) :
    AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        setup.customField.data?.value = when (position) {
            0 -> true
            else -> false
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

}
