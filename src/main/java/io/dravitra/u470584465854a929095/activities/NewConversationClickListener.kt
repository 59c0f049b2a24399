/*
 * Hides the sheet, then opens the new-conversation screen with the track's share text, built for
 * the given user, as the message.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.view.View

import io.dravitra.u470584465854a929095.rest.models.User

class NewConversationClickListener(private val ownerHandler: RideOwnerHandler, private val user:User): View.OnClickListener {
    override fun onClick(view: View?) {
        ownerHandler.activity.materialSheetFab?.hideSheet()
        val intent = Intent(ownerHandler.activity, NewConversationActivity::class.java)
        // When the handler has no track, the extra is stored as null, so messageToSend carries no
        // text.
        intent.putExtra("messageToSend", ownerHandler.track?.getShareText(ownerHandler.activity, user, ownerHandler.activity.sharedApp))
        ownerHandler.activity.startActivity(intent)
    }

}
