/*
 * Wraps a single nullable radius distance, stored as a Long.
 */
package io.dravitra.u470584465854a929095.rest.models

data class RideShareFuzz(
    var radiusDistance: Long?
)
