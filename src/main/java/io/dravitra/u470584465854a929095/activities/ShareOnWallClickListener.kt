/*
 * Hides the sheet, then opens the publish screen so the track's share text can be posted to a
 * wall. The intent extras set up that screen before it starts.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.view.View

import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.services.ImageUploaderIntentService

class ShareOnWallClickListener(private val ownerHandler: RideOwnerHandler, private val user:User): View.OnClickListener {
    override fun onClick(view: View?) {
        ownerHandler.activity.materialSheetFab?.hideSheet()
        val intent = Intent(ownerHandler.activity, PublishActivity::class.java)
        // The wall target is the handler's own user, not the user passed in; that user only shapes
        // the share text.
        intent.putExtra(PublishActivity.WALL_TEXTABLE, ownerHandler.myUser)
        intent.putExtra(PublishActivity.SHOW_CLUB_SELECTION, true)
        // An id of 0 goes under the uploader's id key, alongside the photo-select mode.
        intent.putExtra(ImageUploaderIntentService.ID, 0)
        intent.putExtra(ImageUploaderIntentService.UPLOAD_SELECTOR, ImageUploaderIntentService.UPLOAD_SELECT_PHOTO)
        intent.putExtra(PublishActivity.TEXT, ownerHandler.track?.getShareText(ownerHandler.activity, user, ownerHandler.activity.sharedApp))
        ownerHandler.activity.startActivity(intent)
    }

}
