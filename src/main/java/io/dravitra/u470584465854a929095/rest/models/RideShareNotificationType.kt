/*
 * Separates the two notification kinds, MEET and RIDE, that RideShareNotificationLock refers to.
 */
package io.dravitra.u470584465854a929095.rest.models

enum class RideShareNotificationType {
    MEET, RIDE
}
