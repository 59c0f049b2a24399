/*
 * Called with each new viewer location, it asks the activity behind the handler how the ride moves
 * relative to the viewer. It then writes the distance to the ride's last point into the activity's
 * distance label. Each visible case builds the at string, the distance and a phrase for the
 * direction. The points are those given at construction, so a newer point needs a new updater.
 */
package io.dravitra.u470584465854a929095.activities

import android.location.Location
import android.view.View

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.getDistance
import io.dravitra.u470584465854a929095.rest.models.RideShareData

/**
 * Updates the distance label from the viewer's location relative to the ride's latest point.
 */
internal class DistanceLabelUpdater(private val distanceHandler: RideLocationsDistanceHandler, private val mLocs: List<RideShareData>) :
    Function1<Location, Unit> {

  override fun invoke(location: Location) {

    // mLocs.last() is used in every visible branch, so mLocs must be non-empty unless
    // getVectorOrientation returns UNKNOWN for an empty list.
    when (distanceHandler.activity.getVectorOrientation(mLocs, location.latitude, location.longitude)) {
      // The ride is heading toward the viewer: the label reads the at string, then the distance
      // from getDistance, then the move-closer phrase.
      RideShareActivity.VectorOrientation.MOVE_CLOSER -> {
        distanceHandler.activity.distanceTextView?.visibility = View.VISIBLE
        distanceHandler.activity.distanceTextView?.text =
            "${distanceHandler.activity.getString(R.string._at)} ${location.getDistance(
                mLocs.last().latitude,
                mLocs.last().longitude)} ${distanceHandler.activity.getString(
                R.string.and_move_closer_from_you)}"
      }

      // Same text as above, but with the move-away phrase.
      RideShareActivity.VectorOrientation.MOVE_AWAY -> {
        distanceHandler.activity.distanceTextView?.visibility = View.VISIBLE
        distanceHandler.activity.distanceTextView?.text =
            "${distanceHandler.activity.getString(R.string._at)} ${location.getDistance(
                mLocs.last().latitude,
                mLocs.last().longitude)} ${distanceHandler.activity.getString(
                R.string.and_move_away_from_you)}"
      }

      // A finished ride and a lost signal both show plain distance from the last known point, with
      // no direction.
      RideShareActivity.VectorOrientation.END, RideShareActivity.VectorOrientation.SIGNAL_LOST -> {
        distanceHandler.activity.distanceTextView?.visibility = View.VISIBLE
        distanceHandler.activity.distanceTextView?.text =
            "${distanceHandler.activity.getString(R.string._at)} ${location.getDistance(
                mLocs.last().latitude,
                mLocs.last().longitude)} ${distanceHandler.activity.getString(
                R.string.from_you)}"
      }

      // Without a known direction the label is hidden rather than showing stale text.
      RideShareActivity.VectorOrientation.UNKNOWN -> {
        distanceHandler.activity.distanceTextView?.visibility = View.GONE
      }
    }

  }
}
