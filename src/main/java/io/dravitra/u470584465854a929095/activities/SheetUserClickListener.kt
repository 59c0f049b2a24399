/*
 * Hides the sheet, then lets the bound user handle the click, with the activity as context.
 */
package io.dravitra.u470584465854a929095.activities

import android.view.View

import io.dravitra.u470584465854a929095.rest.models.User

class SheetUserClickListener(private val ownerHandler: RideOwnerHandler, private val user:User): View.OnClickListener {
    override fun onClick(view: View?) {
        ownerHandler.activity.materialSheetFab?.hideSheet()
        user.onClick(ownerHandler.activity)
    }

}
