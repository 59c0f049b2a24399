/*
 * Sets an edit text's input type to plain text and changes nothing else.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.text.InputType
import android.widget.EditText

object TextInputInitializer: (EditText) -> Unit {
    override fun invoke(editText: EditText) {
        editText.inputType = InputType.TYPE_CLASS_TEXT
    }
}
