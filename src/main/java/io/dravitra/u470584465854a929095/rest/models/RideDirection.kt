/*
 * Holds a route's distance, duration and ordered points as an immutable value.
 */
package io.dravitra.u470584465854a929095.rest.models

data class RideDirection(val distanceInMeters : Long,
                         val durationInSeconds : Long,
                         val locations : List<RideLocation>)
