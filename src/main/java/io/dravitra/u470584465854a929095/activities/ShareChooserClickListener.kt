/*
 * Hides the sheet, then wraps the activity's share intent for this user and track in a system
 * chooser titled with the share string.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.view.View

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.rest.models.User

class ShareChooserClickListener(private val ownerHandler: RideOwnerHandler, private val user: User) : View.OnClickListener {
    override fun onClick(view: View?) {
        ownerHandler.activity.materialSheetFab?.hideSheet()
        // The track is passed through as-is, even when it is null.
        ownerHandler.activity.startActivity(Intent.createChooser(ownerHandler.activity.getShareIntent(user, ownerHandler.track), ownerHandler.activity.getString(R.string.share)))
    }

}
