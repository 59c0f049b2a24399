/*
 * Exposes the TextView highlightText extension as a plain function on a singleton object.
 */
package io.dravitra.u470584465854a929095.utils

import android.widget.TextView
import io.dravitra.u470584465854a929095.extensions.highlightText

object TextViewUtils {

    fun highlightText(textView: TextView, highlightText: String) {
        textView.highlightText(highlightText)
    }
}
