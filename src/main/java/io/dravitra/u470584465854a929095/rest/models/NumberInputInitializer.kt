/*
 * Configures an edit text for numeric entry by setting its input type to number.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.text.InputType
import android.widget.EditText

object NumberInputInitializer: (EditText) -> Unit {
    override fun invoke(editText: EditText) {
        editText.inputType = InputType.TYPE_CLASS_NUMBER
    }
}
