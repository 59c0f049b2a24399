/*
 * Pairs a nullable phone number with a nullable integer position.
 */
package io.dravitra.u470584465854a929095.rest.models

data class RideSharePhone(
    var phoneNumber: String?,
    var position: Int?
)
