/*
 * Maps the yes/no spinner's position onto the custom field's boolean.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.view.View
import android.widget.AdapterView

/**
 * Writes the yes/no spinner's pick into the custom field: position 0 is yes.
 */
internal class YesNoItemSelectedListener(private val setup: YesNoSpinnerSetup) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Any position other than 0 stores false; nothing is written while the field's data is
        // null.
        setup.customField.data?.value = position == 0
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
