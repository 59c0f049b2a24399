package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.view.View

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.rest.models.User

/**
 * Offers the share intent for this user and track through a system chooser titled with the share
 * string.
 */
class ShareChooserClickListener(private val outer: RideOwnerHandler, private val user: User) : View.OnClickListener {
    override fun onClick(view: View?) {
        outer.activity.materialSheetFab?.hideSheet()
        outer.activity.startActivity(Intent.createChooser(outer.activity.getShareIntent(user, outer.track), outer.activity.getString(R.string.share)))
    }

}
