/*
 * Describes a shared ride as a serializable record and offers two actions on it. Both derive a
 * tracking id through Track.encode over deviceId, userId and rideId. onClick opens
 * RideShareActivity for that id, with the ride name as title. exportToRoadbook fetches the ride's
 * shared data from the backend, turns it into locations and opens EditRideActivity to build a new
 * ride from them.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import android.content.Intent
import android.widget.Toast
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.EditRideActivity
import io.dravitra.u470584465854a929095.activities.RideShareActivity
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toRideLocations
import io.dravitra.u470584465854a929095.models.Track
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.utils.ProgressDialogUtils
import java.io.Serializable
import java.util.Date

data class RideShareRide(var rideId: String? = null,
                         var lastUpdate: Date? = null,
                         var userId: Long? = null,
                         var deviceId: String? = null,
                         var name: String? = null,
                         var favorite: Boolean? = null,
                         var distance: Int? = null) : Serializable {
    /**
     * Not stored: each read calls Track.encode again over the current field values.
     */
    val track: Track?
        get() = Track.encode(deviceId, userId, rideId)

    fun onClick(context: Context) {
        val intent = Intent(context, RideShareActivity::class.java)
        // When no tracking id can be derived, a null id extra is still passed and the activity
        // still starts.
        intent.putExtra(RideShareActivity.ID, track?.trackingId)
        intent.putExtra(RideShareActivity.TITLE, name)
        context.startActivity(intent)
    }

    fun exportToRoadbook(context: Context, backend: Backend) {
        // Without a tracking id nothing happens: no dialog, no request and no feedback to the
        // user.
        track?.trackingId?.apply {
            val progressDialog = ProgressDialogUtils.getSimpleIndeterminate(context, R.string.loading, R.string.ride_share_loading_in_progress, true)
            progressDialog.show()
            // Inside apply, this is the tracking id string, which is why the ride name below needs
            // this@RideShareRide. The dialog is cancelled on both paths. On error, a long toast is
            // shown. On success, the fetched data becomes the locations of a new Ride, sent with
            // mode newRide and the SHORT_FASTEST road type.
            subscribeAsync(backend.rideShareData.get(this),
                    onError = {
                        it.printStackTrace()
                        progressDialog.cancel()
                        Toast.makeText(context, R.string.an_error_occured, Toast.LENGTH_LONG).show()
                    },
                    onSuccess = {
                        progressDialog.cancel()
                        val intent = Intent(context, EditRideActivity::class.java)
                        intent.putExtra("mode", "newRide")
                        intent.putExtra("road_type", RideRoadType.SHORT_FASTEST)
                        val ride = Ride()
                        ride.name = this@RideShareRide.name
                        ride.locations = it.toRideLocations().toMutableList()
                        intent.putExtra("ride", ride)
                        context.startActivity(intent)
                    })
        }
    }

}
