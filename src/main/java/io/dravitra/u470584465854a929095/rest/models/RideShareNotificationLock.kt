/*
 * A read-only lock flag with its date and the notification type it applies to.
 */
package io.dravitra.u470584465854a929095.rest.models

import java.util.Date

data class RideShareNotificationLock(val lock: Boolean?,
                                     val date: Date?,
                                     val lockType: RideShareNotificationType?)
