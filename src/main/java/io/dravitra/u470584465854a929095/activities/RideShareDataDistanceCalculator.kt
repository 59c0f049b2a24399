/*
 * Maps each RideShareData it receives to its distance from the point given at construction,
 * computed with HaversineDistance.
 */
package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.rest.models.RideShareData
import io.dravitra.u470584465854a929095.utils.HaversineDistance

/**
 * Distance from a fixed point to a ride share point, in metres.
 */
class RideShareDataDistanceCalculator(private val latitude:Double?, private val longitude:Double?): (RideShareData) -> Double {
    override fun invoke(rsd: RideShareData): Double {
        // The result of getDistance is multiplied by 1000, so 1.5 becomes 1500.0. Throws if either
        // point lacks a coordinate.
        return HaversineDistance.getDistance(latitude!!, longitude!!, rsd.latitude!!, rsd.longitude!!) * 1000.0
    }
}
