package io.dravitra.u470584465854a929095.activities

import android.view.View

/**
 * Does nothing past closing the sheet when there is no track.
 */
class CopyLinkClickListener(private val outer: RideOwnerHandler): View.OnClickListener {
    override fun onClick(view: View?) {
        outer.activity.materialSheetFab?.hideSheet()
        outer.track?.copyLinkToClipboard(outer.activity, outer.activity.sharedApp)
    }

}
