package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.rest.models.RideShareData

import java.util.Comparator

/**
 * Ride data oldest first, by timestamp.
 */
class RideShareDataComparator : Comparator<RideShareData> by RideShareDataTimestampComparator<RideShareData>()
