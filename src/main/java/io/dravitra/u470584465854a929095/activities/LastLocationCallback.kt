package io.dravitra.u470584465854a929095.activities

import android.location.Location

import io.dravitra.u470584465854a929095.rest.models.RideShareData

/**
 * Given the viewer's location, shows how far the ride's latest point is and whether it comes
 * closer.
 */
internal class LastLocationCallback(activity: RideShareActivity, locations: List<RideShareData>) :
    (Location) -> Unit by DistanceLabelUpdater(RideLocationsDistanceHandler(activity), locations)
