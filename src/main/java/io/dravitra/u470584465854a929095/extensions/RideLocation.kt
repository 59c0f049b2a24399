package io.dravitra.u470584465854a929095.extensions

import io.dravitra.u470584465854a929095.rest.models.RideLocation

/**
 * Find all location that have a location type or a note
 */
fun List<RideLocation>.findValuables() = filter {
    (it.locationType!=null || (it.note?.let(String::isNotBlank)==true))
}
