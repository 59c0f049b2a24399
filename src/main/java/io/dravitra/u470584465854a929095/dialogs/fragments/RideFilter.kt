/*
 * Turns optional ride search criteria into string query parameters through the QueryFilter
 * contract. Each criterion that is set adds its own keys to queryMap, and unset ones add nothing.
 * Distances are sent in meters and times in seconds.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments

import io.dravitra.u470584465854a929095.rest.models.BaseLocation
import io.dravitra.u470584465854a929095.rest.models.User

data class RideFilter(
        var active: Boolean = false,
        var startLocation: BaseLocation? = null,
        var endLocation: BaseLocation? = null,
        var minEstimatedTimeInSeconds: Int? = null,
        var maxEstimatedTimeInSeconds: Int? = null,
        var minDistanceInKilometers: Int? = null,
        var maxDistanceInKilometers: Int? = null,
        var owner: User? = null
) : QueryFilter {

    /**
     * A null argument counts as zero kilometers, so the result is 0; for example, 3 gives 3000.
     */
    fun fromKilometersToMeters(km: Int?): Int {
        return (km ?: 0) * 1000
    }

    @Suppress("UNCHECKED_CAST")
    override val queryMap: Map<String, String> get() {
        // The value type is nullable here because the owner id may be null.
        val map = mutableMapOf<String, String?>()

        if (startLocation != null) {

            // Latitude and longitude go into separate keys, each formatted by string
            // interpolation.
            map["start_location_latitude"] = "${startLocation?.latitude}"
            map["start_location_longitude"] = "${startLocation?.longitude}"
        }
        if (endLocation != null) {
            map["end_location_latitude"] = "${endLocation?.latitude}"
            map["end_location_longitude"] = "${endLocation?.longitude}"
        }

        // Times are passed on unchanged, in seconds.
        if (minEstimatedTimeInSeconds != null) {
            map["minimum_estimated_ride_time"] = "${minEstimatedTimeInSeconds}"
        }
        if (maxEstimatedTimeInSeconds != null) {
            map["maximum_estimated_ride_time"] = "${maxEstimatedTimeInSeconds}"
        }
        if (minDistanceInKilometers != null) {
            // For example, a minimum of 5 kilometers is sent as "5000".
            map["minimum_total_distance"] = "${fromKilometersToMeters(minDistanceInKilometers)}"
        }
        if (maxDistanceInKilometers != null) {
            map["maximum_total_distance"] = "${fromKilometersToMeters(maxDistanceInKilometers)}"
        }
        if (owner != null) {
            // the value stays null when the owner has no id
            map["owner_id"] = owner?.id?.toString()
        }
        return map as Map<String, String>
    }

}
