/*
 * Holds one location sample of a ride; every field is a nullable, mutable property.
 */
package io.dravitra.u470584465854a929095.rest.models

data class RideShareData(
    var timestamp: Long?,
    var rideId: String?,
    var latitude: Double?,
    var longitude: Double?,
    var altitude: Double?,
    var accuracy: Float?,
    var moving: Boolean?,
    var batteryLevel: Int?,
    var flag: RideShareFlag?
)
