/*
 * Writes a resolved address string directly into the given edit text.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.widget.EditText

class LocationTextUpdater(private val editText: EditText) : (String) -> Unit {
    override fun invoke(text: String) {
        editText.setText(text)
    }
}
