/*
 * Turns two latitude/longitude pairs in degrees into the great-circle distance in kilometres,
 * using the haversine formula on a sphere of radius 6371 km.
 */
package io.dravitra.u470584465854a929095.utils

object HaversineDistance {

    private const val EARTH_RADIUS_KM = 6371.0

    /**
     * Great-circle distance between two points given in degrees, in kilometres.
     */
    @JvmStatic
    fun getDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2)
        // Two points one degree of latitude apart on one meridian give about 111.2 km, and equal
        // points give 0.
        return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }
}
