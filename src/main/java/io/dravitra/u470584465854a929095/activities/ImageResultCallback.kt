package io.dravitra.u470584465854a929095.activities

import android.net.Uri

/**
 * Receives the picked or cropped image and offers its upload, as ImageUriSelectedHandler does.
 */
internal class ImageResultCallback(activity: RideSharePointOfInterestActivity) :
    (Uri?) -> Unit by ImageUriSelectedHandler(activity)
