/*
 * Adds a single optional callback to a text preference's dialog.
 */
package io.dravitra.u470584465854a929095.views

import android.content.Context
import android.preference.EditTextPreference
import android.util.AttributeSet

/**
 * EditTextPreference that also tells a listener when its dialog is closed with the positive
 * button, after the text was stored.
 */
class MyEditTextPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        EditTextPreference(context, attrs) {

    /**
     * Only one listener is held; setting another replaces it.
     */
    private var onButtonPositiveListener: (() -> Unit)? = null

    fun setOnButtonPositiveListener(listener: () -> Unit) {
        onButtonPositiveListener = listener
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        // Calling super before the listener is what gives the stored-first order.
        super.onDialogClosed(positiveResult)
        // Cancelling or pressing the negative button calls nothing.
        if (positiveResult) {
            onButtonPositiveListener?.invoke()
        }
    }
}
