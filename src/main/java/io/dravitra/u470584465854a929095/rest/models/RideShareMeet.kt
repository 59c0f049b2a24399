/*
 * A record of a meet with read-only properties: date, user id, distance, location, new flag and
 * owner.
 */
package io.dravitra.u470584465854a929095.rest.models

import java.util.Date

data class RideShareMeet(
    val date: Date?,
    val userId: Long?,
    val distance: Double?,
    val location: SimpleLocation?,
    val new: Boolean?,
    val owner: User?
)
