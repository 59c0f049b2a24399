/*
 * Puts a resolved address string into the edit text held by the callback's click listener.
 */
package io.dravitra.u470584465854a929095.rest.models

class LocationAddressUpdater(private val callback: LocationPickCallback) : (String) -> Unit {
    override fun invoke(text: String) {
        callback.listener.editText.setText(text)
    }
}
