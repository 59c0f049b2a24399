/*
 * Immutable value holding a nullable message and version plus a required userNotificationAllowed
 * flag.
 */
package io.dravitra.u470584465854a929095.models

data class UpdateAck(
    val message: String?,
    val version: Int?,
    val userNotificationAllowed: Boolean
)
