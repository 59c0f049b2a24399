/*
 * Holds a distance with ranking data; kilometres are distance divided by 1000, so 12500 gives 12.5
 * and null stays null.
 */
package io.dravitra.u470584465854a929095.rest.models

data class RideShareUserDistance(
        var distance: Long? = null,
        var ranking: Int? = null,
        var totalRanked: Int? = null
) {
    fun getDistanceInKilometers(): Double? = distance?.let { it.toDouble() / 1000 }
}
