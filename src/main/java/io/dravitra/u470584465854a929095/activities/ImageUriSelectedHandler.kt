package io.dravitra.u470584465854a929095.activities

import android.net.Uri
import io.dravitra.u470584465854a929095.dialogs.fragments.ImageUploadCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.ImageUploadDialogFragment
import io.dravitra.u470584465854a929095.rest.models.TagEntities

/**
 * Image URI selected handler class
 * Handle the selected image URI by showing the upload dialog
 *
 * @param activity PoI activity class
 */
internal class ImageUriSelectedHandler(
    private val activity: RideSharePointOfInterestActivity
) : (Uri?) -> Unit {

    override fun invoke(path: Uri?) {
        // A null URI shows no dialog.
        if (path == null)
            return
        // Show fragment dialog to upload image
        val imageUrl = path.toString()
        ImageUploadDialogFragment.newInstance(imageUrl, object : ImageUploadCallback {

            override fun doUploadImage(imageUrl: String?, tagEntities: TagEntities?, uri: Uri) {
                // Without an mId nothing is sent, and the image is not added to mImages either.
                if (activity.mId == null)
                    return

                activity.sendPhoto(activity.mId!!, uri, imageUrl, tagEntities)
                // The URI is added and the adapter notified so the pager shows the new image
                // without reloading the list.
                activity.mImages.add(uri)
                activity.mPagerAdapter?.notifyDataSetChanged()
            }
        }).show(activity.supportFragmentManager, "dialog")
    }
}
