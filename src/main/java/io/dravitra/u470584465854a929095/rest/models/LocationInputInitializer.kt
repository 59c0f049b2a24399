/*
 * Sets up an edit text as a location picker that the user cannot type into. It reads a stored
 * latitude and longitude map from the field data, fills the text with the resolved address
 * asynchronously, and installs a click listener that opens the map with that location.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import android.text.InputType
import android.widget.EditText

import io.dravitra.u470584465854a929095.extensions.getCompleteAddressObservable
import io.dravitra.u470584465854a929095.extensions.subscribeAsync

class LocationInputInitializer(
    val customField: CustomField,
    val context: Context,
    val userLanguage: UserSettings.InterfaceLanguage
) : (EditText) -> Unit {

    override fun invoke(editText: EditText) {
        editText.inputType = InputType.TYPE_CLASS_TEXT
        // Because the view is not focusable, no keyboard opens and taps go only to the click
        // listener.
        editText.isFocusable = false
        val value = customField.data?.value

        var location: SimpleLocation? = null
        // Both keys must hold Doubles. A missing key or an integer coordinate leaves location
        // null.
        if (value is Map<*, *>
            && value["latitude"] != null
            && value["latitude"] is Double
            && value["longitude"] != null
            && value["longitude"] is Double
        ) {
            location = SimpleLocation(value["latitude"] as Double, value["longitude"] as Double)
        }
        // Runs even when location is null. If the extension returns no observable, no address is
        // shown.
        location.getCompleteAddressObservable(context)?.subscribeAsync(LocationTextUpdater(editText))
        editText.setOnClickListener(
            LocationClickListener(
                this,
                editText,
                location
            )
        )
    }
}
