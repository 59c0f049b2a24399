/*
 * Hides the sheet, then lets the activity open a private conversation with the user bound at
 * construction.
 */
package io.dravitra.u470584465854a929095.activities

import android.view.View

import io.dravitra.u470584465854a929095.rest.models.User

class PrivateConversationClickListener(private val ownerHandler: RideOwnerHandler, private val user:User): View.OnClickListener {
    override fun onClick(view: View?) {
        ownerHandler.activity.materialSheetFab?.hideSheet()
        ownerHandler.activity.goToPrivateConversation(user)
    }

}
