/*
 * Holds non-null settings: whether meets are active and an integer maximum distance.
 */
package io.dravitra.u470584465854a929095.rest.models

data class RideShareMeetSetting(
    var active: Boolean,
    var maximumDistance: Int
)
