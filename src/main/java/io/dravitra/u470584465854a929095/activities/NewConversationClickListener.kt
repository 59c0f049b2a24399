package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.view.View

import io.dravitra.u470584465854a929095.rest.models.User

/**
 * Opens a new conversation with the track's share text prefilled. The extra is null when there is
 * no track.
 */
class NewConversationClickListener(private val outer: RideOwnerHandler, private val user:User): View.OnClickListener {
    override fun onClick(view: View?) {
        outer.activity.materialSheetFab?.hideSheet()
        val intent = Intent(outer.activity, NewConversationActivity::class.java)
        intent.putExtra("messageToSend", outer.track?.getShareText(outer.activity, user, outer.activity.sharedApp))
        outer.activity.startActivity(intent)
    }

}
