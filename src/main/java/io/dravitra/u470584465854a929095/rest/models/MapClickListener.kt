/*
 * Shows a map dialog for the given location when the view is tapped.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.view.View
import io.dravitra.u470584465854a929095.dialogs.fragments.MapDialogFragment
import java.text.SimpleDateFormat

internal class MapClickListener(private val loc: SimpleLocation,
                           private val customField: CustomField,
                           private val context: Context,
                           private val sdf: SimpleDateFormat,
                           private val userLanguage: UserSettings.InterfaceLanguage) : View.OnClickListener {
    override fun onClick(v: View?) {
        // newInstance gets true and the location; what the flag means is decided by
        // MapDialogFragment.
        val dialog = MapDialogFragment.newInstance(true, loc)
        // The context must be a FragmentActivity or the cast throws; the dialog is added under the
        // tag dialog.
        dialog.show((context as FragmentActivity).supportFragmentManager, "dialog")
    }
}
