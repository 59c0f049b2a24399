/*
 * Hides the floating sheet if there is one, then asks the handler's track to copy its link to the
 * clipboard.
 */
package io.dravitra.u470584465854a929095.activities

import android.view.View

class CopyLinkClickListener(private val ownerHandler: RideOwnerHandler): View.OnClickListener {
    override fun onClick(view: View?) {
        ownerHandler.activity.materialSheetFab?.hideSheet()
        // The ?. call skips the copy when the handler has no track.
        ownerHandler.track?.copyLinkToClipboard(ownerHandler.activity, ownerHandler.activity.sharedApp)
    }

}
