/*
 * Passes a tap straight to the bound user's onClick with the activity. Unlike the sheet listeners,
 * it does not hide the sheet.
 */
package io.dravitra.u470584465854a929095.activities

import android.view.View

import io.dravitra.u470584465854a929095.rest.models.User

class UserClickListener(private val ownerHandler: RideOwnerHandler, private val user:User): View.OnClickListener {
    override fun onClick(view: View?) {
        user.onClick(ownerHandler.activity)
    }

}
