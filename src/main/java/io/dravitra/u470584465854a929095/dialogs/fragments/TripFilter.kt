/*
 * Builds optional query parameters that filter trips by start and end coordinates.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments

import io.dravitra.u470584465854a929095.rest.models.BaseLocation

data class TripFilter(
        val startLocation: BaseLocation? = null,
        val endLocation: BaseLocation? = null
) : QueryFilter {
    /**
     * Rebuilt on each access. A null location adds no keys, so an empty filter gives an empty map,
     * and each location that is set adds its latitude and longitude as decimal strings.
     */
    override val queryMap: Map<String, String>
        get() {
            val queryMap = mutableMapOf<String, String>()
            startLocation?.let {
                queryMap.put("start_location_latitude", it.latitude.toString())
                queryMap.put("start_location_longitude", it.longitude.toString())
            }
            endLocation?.let {
                queryMap.put("end_location_latitude", it.latitude.toString())
                queryMap.put("end_location_longitude", it.longitude.toString())
            }
            return queryMap
        }
}
