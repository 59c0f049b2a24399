/*
 * Given the ride's data points, it asks LocationUtils for the viewer's location and hands that
 * location, with the same points, to a new DistanceLabelUpdater.
 */
package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.rest.models.RideShareData
import io.dravitra.u470584465854a929095.utils.LocationUtils

/**
 * With each batch of ride locations, finds the viewer's location and updates the distance label
 * (DistanceLabelUpdater).
 */
internal class RideLocationsDistanceHandler(val activity: RideShareActivity) : (List<RideShareData>) -> Unit {

    override fun invoke(locs: List<RideShareData>) {
        LocationUtils.getLastKnownOrCurrentLocation(activity, DistanceLabelUpdater(this, locs))
    }
}
