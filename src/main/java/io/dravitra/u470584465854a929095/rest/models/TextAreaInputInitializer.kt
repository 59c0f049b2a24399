/*
 * Turns an edit text into a six-line text area that accepts multi-line input, with the
 * auto-complete and auto-correct flags set.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.text.InputType
import android.view.Gravity
import android.widget.EditText

object TextAreaInputInitializer: (EditText) -> Unit {
    override fun invoke(editText: EditText) {
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE or
                InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
        editText.gravity = Gravity.CLIP_VERTICAL
        // Single-line mode is turned off so that the text can wrap over the six lines.
        editText.isSingleLine = false
        editText.setLines(6)
    }
}
