/*
 * Handles a tap that downloads the current track as a KML file. It hides the sheet, shows a long
 * toast, builds a download URL and hands it to any app that opens ACTION_VIEW links.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.rest.models.User

import java.util.Date

class KmlDownloadClickListener(private val ownerHandler: RideOwnerHandler, private val user:User): View.OnClickListener {
    override fun onClick(view: View?) {
        ownerHandler.activity.materialSheetFab?.hideSheet()
        Toast.makeText(ownerHandler.activity, R.string.download_kml_file_in_progress, Toast.LENGTH_LONG).show()
        // The URL joins the API base string, "rideshare/data/", the track id, and a file name made
        // of first name, track id and the current epoch milliseconds, so repeated downloads get
        // distinct names. For example, track id 42 gives
        // .../rideshare/data/42/kml/<firstName>_42_<millis>.kml.
        val url = Uri.parse(ownerHandler.activity.getString(R.string.setting_social_api) + "rideshare/data/" + ownerHandler.trackIdStr + "/kml/" + user.firstName + "_" + ownerHandler.trackIdStr + "_" + Date().time + ".kml")
        ownerHandler.activity.startActivity(Intent(Intent.ACTION_VIEW, url))
    }

}
