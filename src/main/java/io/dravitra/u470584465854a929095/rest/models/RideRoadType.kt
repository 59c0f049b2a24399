/*
 * Lists the road-preference options a ride route can be built with.
 */
package io.dravitra.u470584465854a929095.rest.models

enum class RideRoadType {
    CURVATURE, SHORTEST, SHORT_FASTEST, FASTEST, STRAIGHT, ROUND_TRIP
}
