/*
 * Puts a string into the wrapped TextView and colors it with the app's colorPrimary color state
 * list.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.widget.TextView
import io.dravitra.u470584465854a929095.R

internal class ProfileTextBinder(private val textView: TextView) : (String) -> Unit {
    override fun invoke(text: String) {
        textView.text = text
        textView.setTextColor(textView.resources.getColorStateList(R.color.colorPrimary))
    }
}
