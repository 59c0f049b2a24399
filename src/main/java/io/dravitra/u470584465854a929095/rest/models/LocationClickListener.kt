/*
 * Opens a map dialog when the location field is tapped. The dialog title is the field's label in
 * the user's language, or else the first label. The map starts at the stored location, or else at
 * the fallback from LocationUtils. The pick callback wraps this listener so that the chosen place
 * reaches the edit text.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.EditText

import io.dravitra.u470584465854a929095.dialogs.fragments.MapDialogFragment
import io.dravitra.u470584465854a929095.utils.LocationUtils

class LocationClickListener(
    val initializer: LocationInputInitializer,
    val editText: EditText,
    val location: SimpleLocation?
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val mapFragment = MapDialogFragment.newInstance(
            initializer.customField.field.labels?.get(initializer.userLanguage)
                ?: initializer.customField.field.labels?.values?.firstOrNull(),
            LocationPickCallback(this),
            location ?: LocationUtils.getLastKnownLocationOrMyLivingLocation(initializer.context)
        )
        // The context must be a FragmentActivity, because the cast throws otherwise.
        mapFragment.show((initializer.context as FragmentActivity).supportFragmentManager, "dialog")
    }
}
