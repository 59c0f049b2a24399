/*
 * Sets an EditText to accept email-address text, so the keyboard suits typing addresses.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.text.InputType
import android.widget.EditText

object EmailSetup : (EditText) -> Unit {

    override fun invoke(editText: EditText) {
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    }
}
